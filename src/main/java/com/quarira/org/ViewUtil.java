package com.quarira.org;

import android.view.View;
import android.view.ViewParent;

public class ViewUtil {
    /**
     * Calculate the scale and coordinates of a view, including the offsets
     * and scroll positions of its ancestors.
     *
     * @param descendant The view whose coordinates to find.
     * @param coord The coordinate of a corner whose coordinates to find.
     * @return the scale in x-direction.
     * @see View#getLocationInWindow
     * <p/>
     * 获取某个View在其窗口中的位置
     */
    public float getDescendantCoordRelativeToSelf( View descendant, int[] coord ) {
        // Works in floats so the matrix mapping keeps fractions until the final rounding.
        float[] dc = {coord[0], coord[1]};
        descendant.getMatrix().mapPoints(dc);
        float scale = descendant.getScaleX();
        dc[0] += descendant.getLeft();
        dc[1] += descendant.getTop();
        // Stops at the first parent that is not a View. The matrix is applied before the offset at
        // each level, and only X scale is multiplied in.
        for (ViewParent p = descendant.getParent(); p instanceof View;
             p = p.getParent()) {
            final View pv = (View) p;
            pv.getMatrix().mapPoints(dc);
            scale *= pv.getScaleX();
            dc[0] += pv.getLeft() - pv.getScrollX();
            dc[1] += pv.getTop() - pv.getScrollY();
        }
        // coord is overwritten in place with the rounded result.
        coord[0] = Math.round(dc[0]);
        coord[1] = Math.round(dc[1]);
        return scale;
    }
}
