// Stand-in for MPAndroidChart's Description (MPAndroidChart is not served by any registry here): a caption in
// the chart's corner, drawn when enabled and not empty.
package com.github.mikephil.charting.components;

public class Description {

    private boolean enabled = true;
    private String text = "";

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getText() {
        return text;
    }
}
