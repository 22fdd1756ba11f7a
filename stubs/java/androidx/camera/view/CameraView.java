// Stand-in for androidx.camera.view.CameraView: no served camera-view version holds this class
// (camera-core/-view 1.5.3 are real for the rest). A plain view where the camera's view would be;
// the QR screen only looks it up by id.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CameraView extends View {

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
