/*
 * Binds a cursor of device general data records to rows in the scan screen. Each row shows the
 * device name, publish name, factored accumulator reading, last update time, alert status and
 * availability. Unless the list shows the user's own devices, a filter checkbox reflects whether
 * the ScanActivity has that device selected. Building the adapter also tells the activity to hide
 * its save-filter button.
 */
package uk.co.gardaza.btlescan.adapters;

import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.util.StatusAlert;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.easycursor.objectcursor.EasyObjectCursor;

// Adapter for holding devices found through scanning.
public class LeDeviceListAdapter extends SimpleCursorAdapter {
    private final LayoutInflater mInflator;
    private final ScanActivity mActivity;
    private boolean isMyDevice;

    public LeDeviceListAdapter(ScanActivity activity, EasyObjectCursor<NiskoDeviceGeneralData> c, final boolean isMyDevice) {
        // The from/to arrays are empty because every field is bound by hand in getView rather than
        // by column mapping.
        super(activity, R.layout.list_item_device, c, new String[]{}, new int[]{}, 0);

        this.mInflator = activity.getLayoutInflater();
        this.mActivity = activity;
        this.mActivity.showSaveFilterButton(false);
        this.isMyDevice = isMyDevice;
    }

    @Override
    public EasyObjectCursor<NiskoDeviceGeneralData> getCursor() {
        // The cast relies on the cursor given to this adapter being an EasyObjectCursor of device
        // data.
        return (EasyObjectCursor<NiskoDeviceGeneralData>) super.getCursor();
    }

    @Override
    public NiskoDeviceGeneralData getItem(int i) {
        return getCursor().getItem(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position is used as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // General ListView optimization code.
        final NiskoDeviceGeneralData deviceGeneralData = getItem(i);
        boolean isOffline = deviceGeneralData.isOffline();

        // A recycled row keeps its ViewHolder in the tag, which saves repeating findViewById. A
        // new row is inflated with a null parent.
        final ViewHolder viewHolder;
        if (view == null) {
            view = mInflator.inflate(R.layout.list_item_device, null);
            viewHolder = new ViewHolder();
            viewHolder.MeterID = (TextView) view.findViewById(R.id.device_meterid);
            viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
            viewHolder.MeterReading = (TextView) view.findViewById(R.id.deviceClass);
            viewHolder.Alert = (TextView) view.findViewById(R.id.alert_scan_list);
            viewHolder.deviceLastUpdated = (TextView) view.findViewById(R.id.device_last_update);
            viewHolder.filter = (CheckBox) view.findViewById(R.id.filter);
            viewHolder.isAvailable = (TextView) view.findViewById(R.id.isAvailable);
            viewHolder.tvMeterId = (TextView) view.findViewById(R.id.tvMeterId);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // INVISIBLE hides the checkbox but keeps its space, so rows line up the same in both
        // modes.
        if (this.isMyDevice) {
            viewHolder.filter.setVisibility(View.INVISIBLE);
        } else {
            // The checked state is set on every bind from the activity's selection, keyed by the
            // device's getMak value. A recycled row would otherwise keep the state of the device
            // it showed before.
            viewHolder.filter.setChecked(mActivity.isSelected(deviceGeneralData.getMak()));
            viewHolder.filter.setVisibility(View.VISIBLE);
        }

        viewHolder.deviceName.setText(deviceGeneralData.getmInternNameDevice());

        // The date and time use the locale's SHORT style, prefixed with a space.
        viewHolder.deviceLastUpdated.setText(" " + Utils.getDateInFormat(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT), new Date(deviceGeneralData.getUpdatedTime())));

        viewHolder.MeterReading.setText(" " + deviceGeneralData.getFactoredAccumulator());
        viewHolder.tvMeterId.setText(view.getContext().getString(R.string.device_name) + ":");
        viewHolder.MeterID.setText(deviceGeneralData.getPublishName(" "));

        // The alert shows only when the status list is non-empty. GONE removes its space entirely.
        if (deviceGeneralData.getmMeterStatus().size() != 0) {
            if (App.getContext() != null)
                viewHolder.Alert.setText(App.getContext().getString(R.string.label_alert) + " " + StatusAlert.StatToString(deviceGeneralData.getmMeterStatus()));
            viewHolder.Alert.setTextColor(Color.RED);
            viewHolder.Alert.setVisibility(View.VISIBLE);
        } else {
            viewHolder.Alert.setVisibility(View.GONE);
        }

        // Offline devices show "not available" in red; others show "available" in a fixed blue.
        if (isOffline) {
            viewHolder.isAvailable.setText(App.getContext().getString(R.string.not_available));
            viewHolder.isAvailable.setTextColor(Color.RED);
        } else {
            viewHolder.isAvailable.setText(App.getContext().getString(R.string.available));
            viewHolder.isAvailable.setTextColor(Color.parseColor("#3AABDC"));
        }
        return view;
    }

    /**
     * Caches the row's child views so they are looked up once per inflated row.
     */
    class ViewHolder {

        TextView MeterID;
        TextView deviceName;
        TextView MeterReading;
        TextView deviceLastUpdated;
        TextView isAvailable;
        TextView Alert;
        TextView tvMeterId;
        CheckBox filter;
    }
}
