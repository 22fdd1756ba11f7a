package com.dallerio.qr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.view.CameraController;
import androidx.camera.view.CameraView;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;

import com.quavomex.brid.windows.R;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

public class QRcodeAnalyzer extends AppCompatActivity {
    private CameraView cameraView;

    private PreviewView previewView = null;

    /**
     * Explicit intent for this screen with no extras, so callers only need an Activity to start
     * it.
     */
    public static Intent newIntent(Activity activity) {
        return new Intent(activity, QRcodeAnalyzer.class);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //透明状态栏
        QMUIStatusBarHelper.translucent(this,0);

        //加载布局
        setContentView(R.layout.activity_qrcode);

        //找控件
        cameraView = findViewById(R.id.camera_view);
        previewView = findViewById(R.id.preview_view);

    }

    public void initializeCamera(){
        // The controller follows this activity's lifecycle, so the camera opens and closes with
        // it. It builds its own preview, which takes the 16:9 target. Pinch-to-zoom acts on the
        // PreviewView it is attached to.
        LifecycleCameraController controller = new LifecycleCameraController(this);
        controller.setPreviewTargetSize(new CameraController.OutputSize(AspectRatio.RATIO_16_9));
        controller.setPinchToZoomEnabled(true);
        controller.bindToLifecycle(this);
        previewView.setController(controller);
    }
}
