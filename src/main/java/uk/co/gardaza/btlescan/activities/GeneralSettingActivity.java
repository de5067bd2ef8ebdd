/*
 * Screen for viewing and editing a meter's general settings through switches, spinners and text
 * fields. onCreate binds the views, fills each spinner with its choices and sets input ranges on
 * the text fields. updateUI copies the controller's current NiskoDeviceGeneralSettings into the
 * widgets. onSetClicked opens a yes/no dialog, and its yes branch rebuilds a settings object from
 * the widgets and passes its raw data to the controller. Factor, count-unit and flow-unit spinners
 * omit element 0 of their protocol arrays, so a spinner position plus one gives the code that is
 * sent.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralSettings;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.Utils;

public class GeneralSettingActivity extends DeviceActivity{

	Switch swResetStatus;
	Switch swCountDir;

	EditText edtPulseWidth;
	EditText edtcw;
	EditText edtccw;
	EditText edtMeas;
	EditText edtLogInt;
	
	Spinner sCountUnit;
	Spinner sPulseOne;
	Spinner sPulseTwo;
	Spinner sFlowUnit;
	Spinner sFactor;
	Spinner sLowDisplaySpinner;
	TextView ver;

	/**
	 * The spinner fillers must run after the findViewById calls, because each one sets an adapter
	 * on a field that starts out null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableShareItem();
		setContentView(R.layout.activity_general_setting);
		
		swResetStatus = (Switch) findViewById(R.id.swResetStatus);
		swCountDir = (Switch) findViewById(R.id.swCountDir);
		
		edtPulseWidth = (EditText) findViewById(R.id.edtPulseWidth);
		edtcw = (EditText) findViewById(R.id.edtcw);
		edtccw = (EditText) findViewById(R.id.edtccw);
		edtMeas = (EditText) findViewById(R.id.edtDeltaMeas);
		edtLogInt = (EditText) findViewById(R.id.edtLogInter);
		
		sCountUnit = (Spinner) findViewById(R.id.sCountUnit);
		sPulseOne = (Spinner) findViewById(R.id.sPulse_One);
		sPulseTwo = (Spinner) findViewById(R.id.sPulse_Tow);
		sFlowUnit = (Spinner) findViewById(R.id.sFlowUnit);
		sFactor = (Spinner) findViewById(R.id.sFactor);
		ver = (TextView)  findViewById(R.id.ver);
		sLowDisplaySpinner = (Spinner) findViewById(R.id.sLowDisplaySpinner);
		
		addItemsOnsCountUnit();
		addItemsOnsFactor();
		addItemsOnsFlowUnit();
		addItemsOnsLowDisplaySpinner();
		addItemsOnsPulseOne();
		addItemsOnsPulseTow();
		setRangesToEditText();
	}

	
	/**
	 * Scans the items in order and returns the index of the first one equal to val, so val must
	 * match an item's type as well as its value. It returns 0 when no item matches or when a null
	 * item comes first. For example, Integer 3 in a pulse spinner holding NONE and 1 to 8 gives 3.
	 */
	private <T> int findPosition(Spinner spinner, T val){
		for(int i=0; i<spinner.getAdapter().getCount(); i++){
			if(spinner.getItemAtPosition(i).equals(val)){
				return i;
			}else if (spinner.getItemAtPosition(i) == null){
				return 0;
			}
		}
		return 0;
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
		NiskoDeviceGeneralSettings generalSettings = 
				niskoDeviceController().getNiskoDeviceGeneralSettings();
		Object p1,p2;
		// Both pulse values default to the NONE string, so a value of 9 or more, such as 0xFF,
		// selects position 0. A value of 0 becomes Integer 0, which matches no item, so it also
		// falls back to position 0.
		p1 = p2 = App.getContext().getString(R.string.NONE);
		if(generalSettings.getPulse1()<9){
			p1 = Integer.valueOf(generalSettings.getPulse1());
		}
		if(generalSettings.getPulse2()<9){
			p2 = Integer.valueOf(generalSettings.getPulse2());
		}

		// The value taken from each protocol array is matched by equals against spinner items
		// built from that same array starting at element 1.
		sFactor.setSelection(findPosition(sFactor,Utils.getFromArr(NiskoDeviceBLEProtocol.FACTORS, 
				generalSettings.getFactor(),5)));
		sCountUnit.setSelection(findPosition(sCountUnit,Utils.getFromArr(NiskoDeviceBLEProtocol.COUNT_UNITS, 
				generalSettings.getCountUnits(),1)));
		sFlowUnit.setSelection(findPosition(sFlowUnit,Utils.getFromArr(NiskoDeviceBLEProtocol.FLOW_UNITS, 
				generalSettings.getFlowUnits(),1)));
		swCountDir.setChecked(generalSettings.getCountDir() != 0);
		// Cleared on every refresh, so a meter-status reset is sent only if the user turns the
		// switch on again before confirming.
		swResetStatus.setChecked(false);
		sPulseOne.setSelection(findPosition(sPulseOne,p1));
		sPulseTwo.setSelection(findPosition(sPulseTwo,p2));
		sLowDisplaySpinner.setSelection(findPosition(sLowDisplaySpinner, Integer.valueOf(generalSettings.getLowDisplay())));
		
		edtcw.setText(generalSettings.getCw()+"");
		edtccw.setText(generalSettings.getCcw()+"");
		edtMeas.setText(generalSettings.getDeltaMeasure()+"");
		edtPulseWidth.setText(generalSettings.getPulseWidth()+"");
		edtLogInt.setText(generalSettings.getLogInterval()+"");
		ver.setText(generalSettings.getSoftVerH() +"."+ generalSettings.getHWVER());
	}
	
	
	@Override
	protected void filterByAuthorization() {
		// Closes the screen at once when Consts.TECH_PERMISSION is false.
		if(!Consts.TECH_PERMISSION)finish();
	}

	/**
	 * This screen offers no sharing: onCreate disables the share item, this action does nothing
	 * and getOrganizedData returns null.
	 */
	@Override
	protected void shareAction() {}

	@Override
	public StringBuilder getOrganizedData() {return null;}

	/**
	 * Incoming data is ignored here; the widgets change only through updateUI.
	 */
	@Override
	public void onDataReceived(byte[] data) {	}
	
	public void onSetClicked(View button){
		createDialog();
	}
	
	/**
	 * show() builds and displays the dialog. Only the positive button triggers a write, and the
	 * negative listener is empty, so choosing no just closes the dialog.
	 */
	private AlertDialog createDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getString(R.string.wanna_change_settings))
		.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				sendNewGeneralSettings();
			}
		})
		.setNegativeButton(getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
			}
		});
		return builder.show();
	}
	
	/**
	 * Position 0 of a pulse spinner is NONE and is sent as 0xFF. Any other position holds an
	 * Integer from 1 to 8, which the cast unboxes.
	 */
	private void sendNewGeneralSettings() {
		int pulse1,pulse2;
		if(sPulseOne.getSelectedItemPosition() == 0){
			pulse1 = 0xFF;
		}else{
			pulse1 = (int) sPulseOne.getSelectedItem();
		}
		
		if(sPulseTwo.getSelectedItemPosition() == 0){
			pulse2 = 0xFF;
		}else{
			pulse2 = (int) sPulseTwo.getSelectedItem();
		}
		Log.e(TAG,"pulse1="+pulse1+", pulse2="+pulse2);
		// Spinner positions are shifted by one to match the protocol codes, so factor position 0
		// is sent as code 1. When the reset switch is on, the meter status is sent as 0; otherwise
		// the controller's current status is kept. The three version fields are copied unchanged
		// from the current settings. cw is parsed as a long because its allowed range goes past
		// the int maximum.
		NiskoDeviceGeneralSettings generalSettings = new NiskoDeviceGeneralSettings(
				NiskoDeviceBLEProtocol.GENERAL_SETTINGS_WRITE_op,
				sFactor.getSelectedItemPosition()+1,
				sCountUnit.getSelectedItemPosition()+1,
				sFlowUnit.getSelectedItemPosition()+1,
				pulse1,
				pulse2,
				Utils.ParseInt(edtPulseWidth.getText().toString(), 0),
				swCountDir.isChecked()?1:0,
				(int) sLowDisplaySpinner.getSelectedItem(),		
				Utils.ParseLong(edtcw.getText().toString(), 0L),			
				Utils.ParseInt(edtccw.getText().toString(), 0),			
				swResetStatus.isChecked()?0:niskoDeviceController().
				getNiskoDeviceGeneralSettings().getMeterStatus(),
				Utils.ParseInt(edtMeas.getText().toString(), 0),
				Utils.ParseInt(edtLogInt.getText().toString(), 0),		
				niskoDeviceController().getNiskoDeviceGeneralSettings().getSoftVerH(),		
				niskoDeviceController().getNiskoDeviceGeneralSettings().getSoftVerL(),		
				niskoDeviceController().getNiskoDeviceGeneralSettings().getHWVER());	
		
		// The progress message appears only when programGeneralSettings returns true.
		if (niskoDeviceController().programGeneralSettings(generalSettings.getRawData())) {
			awakeProgress(getString(R.string.msg_send_params),true);
		}
	}
	
	
	
	public void addItemsOnsPulseTow() {
		// Nine entries: NONE at position 0 and Integers 1 to 8 at positions 1 to 8, so a position
		// equals its pulse number. This layout is what updateUI and sendNewGeneralSettings rely
		// on.
		Object[] pulse = new Object[9];
		pulse[0] = App.getContext().getString(R.string.NONE);
		for(int i=1;i<9;i++){
			pulse[i] = i;
		}
		 ArrayAdapter<Object> dataAdapter = 
				 new ArrayAdapter<Object>(this,R.layout.spinner_item,pulse);
		 dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 sPulseTwo.setAdapter(dataAdapter);
	}
	
	public void addItemsOnsPulseOne() {
		// Same layout as the second pulse spinner: NONE, then 1 to 8.
		Object[] pulse = new Object[9];
		pulse[0] = App.getContext().getString(R.string.NONE);
		for(int i=1;i<9;i++){
			pulse[i] = i;
		}
		 ArrayAdapter<Object> dataAdapter = 
				 new ArrayAdapter<Object>(this,R.layout.spinner_item,pulse);
		 dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 sPulseOne.setAdapter(dataAdapter);
	}
	
	public void addItemsOnsCountUnit() {
		 // copyOfRange starting at 1 drops element 0, so spinner position p shows COUNT_UNITS
		 // element p+1.
		 ArrayAdapter<String> dataAdapter = 
				 new ArrayAdapter<String>(this,R.layout.spinner_item,
						 Arrays.copyOfRange(NiskoDeviceBLEProtocol.COUNT_UNITS, 
								 	1, NiskoDeviceBLEProtocol.COUNT_UNITS.length));
		 dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 sCountUnit.setAdapter(dataAdapter);
	}
	
	public void addItemsOnsFlowUnit() {
		 // Element 0 of FLOW_UNITS is skipped in the same way, which is why a selection is sent as
		 // its position plus one.
		 ArrayAdapter<String> dataAdapter = 
				 new ArrayAdapter<String>(this,R.layout.spinner_item,
						 Arrays.copyOfRange(NiskoDeviceBLEProtocol.FLOW_UNITS, 
								 	1, NiskoDeviceBLEProtocol.FLOW_UNITS.length));
		 dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 sFlowUnit.setAdapter(dataAdapter);
	}
	
	public void addItemsOnsFactor() {
		 // Element 0 of FACTORS is skipped in the same way, which is why a selection is sent as
		 // its position plus one.
		 ArrayAdapter<Double> dataAdapter = 
				 new ArrayAdapter<Double>(this,R.layout.spinner_item,
						 Arrays.copyOfRange(NiskoDeviceBLEProtocol.FACTORS, 
								 	1, NiskoDeviceBLEProtocol.FACTORS.length));
		 dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 sFactor.setAdapter(dataAdapter);
	}
	
	public void setRangesToEditText() {
		 // Limits passed to the filters: pulse width 1 to 65535, log interval and delta measure 0
		 // to 255, ccw 0 to 65534 and cw 0 to 4294967296.
		 edtPulseWidth.setFilters(new InputFilter[]{new CustomRangeInputFilter(1,0xFFFF)});
		 edtLogInt.setFilters(new InputFilter[]{new CustomRangeInputFilter(0, 0xFF)});
		 edtcw.setFilters(new InputFilter[]{new CustomRangeInputFilter(0, 4.294967296E09)});
		 edtccw.setFilters(new InputFilter[]{new CustomRangeInputFilter(0, 0xFFFE)});
		 edtMeas.setFilters(new InputFilter[]{new CustomRangeInputFilter(0, 0xFF)});
	}
	
	
	public void addItemsOnsLowDisplaySpinner() {
		 // The items are the integers 0 to 4, so each position equals its value, and
		 // sendNewGeneralSettings casts the selected item straight to int.
		 ArrayAdapter<Integer> dataAdapter = 
				 new ArrayAdapter<Integer>(this,R.layout.spinner_item,
						 						new Integer[]{0,1,2,3,4});
		 dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 sLowDisplaySpinner.setAdapter(dataAdapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each recognised menu item opens another configuration screen. The result from the
		// superclass is returned in every case.
		if(item.getItemId() == R.id.menu_device_params){
			startActivity(new Intent(getApplicationContext(), DeviceParamsActivity.class));
		}else if (item.getItemId() == R.id.menu_device_alerts_config){
			startActivity(new Intent(getApplicationContext(), AlertConfigActivity.class));
		} else if (item.getItemId() == R.id.apn_menu) {
			startActivity(new Intent(getApplicationContext(), ApnConfigActivity.class));
		}else if(item.getItemId() == R.id.calib_menu){
			startActivity(new Intent(getApplicationContext(), CalibConfigActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}
	
}
