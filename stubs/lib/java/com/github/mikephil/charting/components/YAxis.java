// Stand-in for MPAndroidChart's YAxis: only the members this app calls (the limit lines drawn
// across the chart).
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class YAxis {
    private final List<LimitLine> limitLines = new ArrayList<>();

    /** The live list: the caller clears it to drop earlier lines. */
    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }
}
