// Stand-in for MPAndroidChart's IAxisValueFormatter (MPAndroidChart is not served by any registry here): turns
// an axis position into its label; the callers pass lambdas (value, axis) -> String.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
