package uk.co.gardaza.btlescan.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

/**
 * Rejects an edit whose resulting number falls outside [min, max]. An empty field and partial
 * input (a sign, a point, a value below a positive minimum that more digits may reach) pass.
 */
public class CustomRangeInputFilter implements InputFilter {
    private static final String TAG = CustomRangeInputFilter.class.getSimpleName();
    private final double min;
    private final double max;

    public CustomRangeInputFilter(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty() || result.equals(".") || min < 0 && (result.equals("-") || result.equals("-.")))
            return null;
        try {
            double value = Double.parseDouble(result);
            if (value <= max && (value >= min || value >= 0))
                return null;
        } catch (NumberFormatException e) {
            Log.e(TAG, "not a number: " + result);
        }
        return "";
    }
}
