// Stand-in for MPAndroidChart's BarDataSet: only the members this app calls (entries, label,
// colours), plus getColor, which BarChart uses to paint each bar.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {
    private static final int DEFAULT_COLOR = 0xFF8CEAFF;

    private final List<BarEntry> yVals;
    private final String label;
    private int[] colors = {DEFAULT_COLOR};

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public List<BarEntry> getYVals() {
        return yVals;
    }

    /** One colour a bar, in entry order; repeats when there are fewer colours than bars. */
    public void setColors(int[] colors) {
        this.colors = colors == null || colors.length == 0 ? new int[]{DEFAULT_COLOR} : colors.clone();
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public String getLabel() {
        return label;
    }
}
