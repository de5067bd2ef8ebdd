// Stand-in for MPAndroidChart's LimitLine: only the members this app calls (value and line
// width), plus the getters BarChart draws from.
package com.github.mikephil.charting.components;

public class LimitLine {
    private final float limit;
    private float lineWidth = 1f;

    public LimitLine(float limit) {
        this.limit = limit;
    }

    /** Width in dp. */
    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public float getLimit() {
        return limit;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
