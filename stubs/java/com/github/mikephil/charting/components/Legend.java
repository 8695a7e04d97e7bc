// Stand-in for MPAndroidChart's Legend (MPAndroidChart is not served by any registry here): the series names
// under the chart; only its typeface is set by the callers.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class Legend {

    private Typeface typeface;

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
