/*
 * Turns flow-alert enum values into localised text from the app's string resources through
 * App.getContext(). The list overload joins one label per entry with ", ", and the single overload
 * returns one label. Without a context both overloads return an empty string. With a context, null
 * input, or an empty list, gives the NONE string.
 */
package uk.co.gardaza.btlescan.util;

import android.content.Context;

import java.util.List;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.R;

public final class StatusAlert {

    public enum StatAlert{
        LEAK,OK,OVERFLOW,UNDERFLOW,OPEN_NOFLOW,CLOSE_WITH_FLOW;


        }

    /**
     * OK has no case here, so it falls to default and shows NONE, matching the single overload;
     * for example [LEAK, OK] gives the LEAK label, then ", ", then the NONE label.
     */
    public static String StatToString(List<StatAlert> stats) {
        Context c = App.getContext();
        if (c == null || stats == null || stats.size() == 0)
            return c == null ? "" : c.getString(R.string.NONE);

        StringBuilder res = new StringBuilder();
        for (StatAlert s :stats) {
            switch (s)
            {
                case LEAK:
                    res.append(c.getString (R.string.LEAK));
                    break;
                case OVERFLOW:
                    res.append(c.getString (R.string.overflow));
                    break;
                case UNDERFLOW:
                    res.append(c.getString ((R.string.underfow)));
                    break;
                case OPEN_NOFLOW:
                    res.append(c.getString (R.string.open_noflow));
                    break;
                case CLOSE_WITH_FLOW:
                    res.append(c.getString (R.string.closed_and_flowing));
                    break;
                default:
                    res.append(c.getString (R.string.NONE));
                    break;
            }
            // The separator follows every label, including the last, and the step below trims that
            // final one; the list is never empty at this point, so the trim always has two
            // characters to remove.
            res.append(", ");
        }
        // drop the trailing separator
        res.delete(res.length() - (", ".length()), res.length());
        return res.toString();

    }

    public static String StatToString(StatAlert s) {
        String text="";
        Context c = App.getContext();
        // A null value gives NONE when a context exists, just as an empty list does in the list
        // overload.
        if (c == null || s == null)
            return c == null ? "" : c.getString(R.string.NONE);

            switch (s)
            {
                case LEAK:
                    text= c.getString (R.string.LEAK);
                    break;
                case OVERFLOW:
                    text=c.getString (R.string.overflow);
                    break;
                case UNDERFLOW:
                    text=c.getString ((R.string.underfow));
                    break;
                case OPEN_NOFLOW:
                    text=c.getString (R.string.open_noflow);
                    break;
                case CLOSE_WITH_FLOW:
                    text=c.getString (R.string.closed_and_flowing);
                    break;
                case OK:
                    text=c.getString (R.string.NONE);
                    break;
                default:
                    text=c.getString (R.string.NONE);
                    break;
            }
        return text;

    }

}
