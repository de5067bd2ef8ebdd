package uk.co.gardaza.btlescan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.activities.StopAlertActivity;

public final class UIUtils {
    private static final String TAG = UIUtils.class.getSimpleName();

    public static AlertDialog createSimpleDialog(Context context, int titleRes, int msgRes, int iconRes) {
        return createSimpleDialog(context, context.getString(titleRes), context.getString(msgRes), iconRes);
    }

    /**
     * Shows an OK dialog at once and returns it, so the caller can dismiss it later. Icon 0 means
     * none.
     */
    public static AlertDialog createSimpleDialog(Context context, String title, String msg, int iconRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null);
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        return builder.show();
    }

    /**
     * A yes/no dialog: yes runs onYes, no runs onNo when it is not null.
     */
    public static AlertDialog createCautionDialog(Context context, int msgRes, int yesRes, int noRes,
                                                  final Runnable onYes, final Runnable onNo) {
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(msgRes)
                .setPositiveButton(yesRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onYes != null) {
                            onYes.run();
                        }
                    }
                })
                .setNegativeButton(noRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onNo != null) {
                            onNo.run();
                        }
                    }
                }).show();
    }

    public static AlertDialog createNoNetDialog(Activity activity) {
        return createSimpleDialog(activity, android.R.string.dialog_alert_title, R.string.no_network,
                android.R.drawable.ic_dialog_alert);
    }

    /**
     * Asks before removing the meter from "my meters"; yes removes it and rebuilds the lists.
     * Returned already shown.
     */
    public static AlertDialog createDeleteDialog(final ScanActivity scanActivity, final String mak) {
        return createCautionDialog(scanActivity, R.string.wanna_delete_device, android.R.string.yes,
                android.R.string.no, new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "remove device " + mak);
                        MyDevices.getInstance().removeDevice(mak);
                        scanActivity.clearListAndAddOfflines();
                    }
                }, null);
    }

    /**
     * Colours the buttons of a dialog that is already shown (its buttons exist only then).
     */
    public static void ColorDialogButtons(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        int colour = dialog.getContext().getResources().getColor(R.color.ber_blue8);
        int[] whichButtons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int which : whichButtons) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(colour);
            }
        }
    }

    /**
     * What the screen does after a device status report. A success leaves the screen as it is (the
     * controller refreshes it). A failed request closes the screen and goes back one step (from
     * the meter screen, back to the scan list); the scan screen itself is never closed, nor is the
     * stop-alert screen, which brings its button back so the user can try again. Building
     * the runnable touches nothing: the work is done only when it runs, on the UI thread.
     */
    public static Runnable moveInStatOperation(final Activity activity, final boolean success) {
        return new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "status operation on " + activity.getClass().getSimpleName() + " success=" + success);
                if (!success && !(activity instanceof ScanActivity) && !(activity instanceof StopAlertActivity)
                        && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        };
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, so the list shows all its rows
     * inside a scrolling page.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        int totalHeight = 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(count - 1, 0)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }
}
