/*
 * Shows live quantity and flow for one device. The address and the initial data come from the
 * "address" and "data" intent extras. While the screen is resumed, a BLE scan runs, and each
 * advertisement whose address matches the current device data is parsed into a new data object and
 * written to the four text views. Scanning is started in onResume and stopped in onPause, so
 * updates stop while the screen is hidden.
 */
package uk.co.gardaza.btlescan.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.BLEUtils;

public class MeterMode extends AppCompatActivity {
    private static final String TAG =MeterMode.class.getSimpleName();

    /**
     * Replaced in onCreate by data built from the intent extras; the scan callback replaces it
     * again on each matching advertisement.
     */
    private NiskoDeviceGeneralData generalData = new NiskoDeviceGeneralData();
	private TextView tvQ, tvF, tvRp, tvFp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_mode);
	    Intent intent= getIntent();
	    generalData=new NiskoDeviceGeneralData(intent.getStringExtra("address"), intent.getByteArrayExtra("data"));
	    ((TextView)findViewById(R.id.idDev)).setText(String.valueOf(generalData.getmDeviceID()));
	    this.tvQ= (TextView)findViewById(R.id.quantity);
	    this.tvF= (TextView)findViewById(R.id.flow);
	    this.tvRp= (TextView)findViewById(R.id.reading_param);
	    this.tvFp= (TextView)findViewById(R.id.flow_param);
	    this.tvQ.setText(String.valueOf(generalData.getFactoredAccumulator()));
	    this.tvF.setText(String.valueOf(generalData.getFlow()));
	    this.tvRp.setText(generalData.getCountUnits());
	    this.tvFp.setText(generalData.getFlowUnits());

    }

    @Override
    public void onResume() {
        super.onResume();

        BLEUtils.startLeScan(this, leScanCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();

        BLEUtils.stopLeScan(this, leScanCallback);
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback =
		    new BluetoothAdapter.LeScanCallback() {

			    @Override
			    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
				    // Scan results from other devices are ignored; only a matching address
				    // rebuilds the data from its scan record.
				    if(device.getAddress().equals(generalData.getMak())){
					    generalData= new NiskoDeviceGeneralData(device.getAddress(),scanRecord);
					    // Views may only be touched on the UI thread, so the text updates are
					    // posted there.
					    runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
							    tvQ.setText(String.valueOf(generalData.getFactoredAccumulator()));
							    tvF.setText(String.valueOf(generalData.getFlow()));
							    tvRp.setText(String.valueOf(generalData.getCountUnits()));
							    tvFp.setText(String.valueOf(generalData.getFlowUnits()));
						    }
					    });

				    }

			    }
		    };
}
