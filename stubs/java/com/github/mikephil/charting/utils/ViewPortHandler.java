// Stand-in for MPAndroidChart's ViewPortHandler (MPAndroidChart is not served by any registry here): keeps the
// zoom limits the callers set; the stand-in LineChart does not zoom.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {

    private float maxScaleX = Float.MAX_VALUE;
    private float maxScaleY = Float.MAX_VALUE;

    public void setMaximumScaleX(float scale) {
        maxScaleX = scale;
    }

    public void setMaximumScaleY(float scale) {
        maxScaleY = scale;
    }
}
