// Stand-in for MPAndroidChart's BarEntry: only the members this app calls (value and x index),
// plus getXIndex, which BarChart uses to place the bar.
package com.github.mikephil.charting.data;

public class BarEntry {
    private final float val;
    private final int xIndex;

    public BarEntry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
