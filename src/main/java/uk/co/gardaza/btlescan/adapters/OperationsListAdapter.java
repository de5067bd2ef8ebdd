/*
 * Lists OperationData rows from an EasyObjectCursor. Each row shows a 1-based row number and
 * underlined start, duration and quantity values. Its delete button asks for confirmation, then
 * passes the row position to the Cleaner and refreshes the list.
 */
package uk.co.gardaza.btlescan.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.OperationData;
import uk.co.gardaza.btlescan.Interfaces.Cleaner;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.easycursor.objectcursor.EasyObjectCursor;

public class OperationsListAdapter extends SimpleCursorAdapter {

    private LayoutInflater inflate;
    private Cleaner cleaner;

    public OperationsListAdapter(Activity activity, Cursor c, Cleaner cleaner) {
        super(activity, R.layout.operation_list_item, c, new String[]{}, new int[]{}, 0);
        this.inflate = activity.getLayoutInflater();
        this.cleaner = cleaner;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id.
        return i;
    }

    @Override
    public EasyObjectCursor<OperationData> getCursor() {
        return (EasyObjectCursor<OperationData>) super.getCursor();
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Recycled views are reused without a holder, so the child views are looked up on every
        // bind.
        OperationData data = getCursor().getItem(i);
        if (view == null)
            view = inflate.inflate(R.layout.operation_list_item, null);

        ((TextView) view.findViewById(R.id.rowId)).setText(String.valueOf(i + 1));
        ((TextView) view.findViewById(R.id.tvStart)).setText(Utils.underLineString(data.getStartTime()));
        ((TextView) view.findViewById(R.id.tvDuration)).setText(Utils.underLineString(data.getDurationToUI()));
        ((TextView) view.findViewById(R.id.tvQuantity)).setText(Utils.underLineString(data.getQuantityToUI()));
        // The listener is replaced on each bind, so a recycled row always deletes its current
        // position.
        view.findViewById(R.id.btnDel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForDeletingDialog(i);
            }
        });
        return view;
    }


    /**
     * Uses the base adapter's mContext. "No" dismisses the dialog and changes nothing.
     */
    private AlertDialog askForDeletingDialog(final int i) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog
                .setMessage(mContext.getString(R.string.wanna_delete_op))
                .setPositiveButton(mContext.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleanup runs before the refresh so the list redraws from the changed
                        // data.
                        OperationsListAdapter.this.cleaner.cleanup(i);
                        OperationsListAdapter.this.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(mContext.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        return alertDialog.show();
    }
}
