// Stand-in for MPAndroidChart's XAxis: only the members this app calls. Nothing in this stand-in
// sets custom bounds (the axis always spans the entries), so the resets have nothing to undo.
package com.github.mikephil.charting.components;

public class XAxis {

    public void resetAxisMaxValue() {
    }

    public void resetAxisMinValue() {
    }
}
