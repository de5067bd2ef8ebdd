/*
 * Renames the connected device and sets its BLE password, after the user confirms the device ID.
 * The ID can be typed or filled from a QR scan through onActivityResult. The save click checks the
 * ID, asks for confirmation, then sendNewNamePassword validates the password, edits the BLE params
 * frame and sends it. A separate button calls a web service to recover the meter password and
 * writes the result into the local device list and the password field. updateUI fills the name and
 * password fields from the device's current BLE params.
 */
package uk.co.gardaza.btlescan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEParams;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Interfaces.Runner;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.enums.ServiceMethod;
import uk.co.gardaza.btlescan.util.AsyncWebServiceRequest;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.btlescan.util.WEBUtils;

public class NameDeviceActivity extends DeviceActivity implements View.OnClickListener {
	private EditText edtName;
	private EditText edtPassword;
    private EditText edtId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_name_device);
		findViewById(R.id.forgotB).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is made only when WEBUtils reports the device online.
				if (WEBUtils.isOnline(NameDeviceActivity.this, true)) {
					AsyncWebServiceRequest request = new AsyncWebServiceRequest(ServiceMethod.ForgotMyMeterPassword,
																																			 new Runner() {
																																				 @Override
																																				 public void run(final Object output) {
																																					 awakeProgress(getString(R.string.msg_recover_pass), false);
																																				 }
																																			 }, new Runner() {
						@Override
						public void run(final Object response) {
							final String ErrorDes = "";
							final String mac = niskoDeviceController().getNiskoDeviceGeneralData().getMak();
							String bodyResponse;
							String status;
							// A response missing "BodyResponse" or "Status", or one that is not a
							// JSONObject, lands in the catch, which shows a failure toast and
							// dismisses progress.
							try {
								bodyResponse = ((JSONObject)response).get("BodyResponse").toString();
								status = ((JSONObject)response).get("Status").toString();
								Log.e(toString(), "Error: " + ErrorDes + ", Response:" + status);
							} catch (final Exception e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), " " + getString(R.string.oops_operation_failed), Toast.LENGTH_SHORT).show();
								dismissProgress();
								return;
							}
							dismissProgress();
							// Status is compared case-insensitively with "success"; any other
							// status shows the recovery-failed toast.
							if (status.toLowerCase().equals("success")) {
                                // The body is parsed as the password, with 0 when it isn't a
                                // number. It is saved for this MAC and merged back into the
                                // controller's general data.
                                MyDevices.getInstance().changePasswordDevice(mac,Utils.ParseInt(bodyResponse,0),false);
								niskoDeviceController().getNiskoDeviceGeneralData().mergeUserDevice(MyDevices.getInstance().getDevice(mac));
								if (edtPassword != null)
                                    edtPassword.setText(bodyResponse);
								Log.e(getClass().getSimpleName(), "Request forgotMyMeterPass " + status);
							} else {

								Toast.makeText(getApplicationContext(),
									getString(R.string.recovering_pass_failed) + " " +
										ErrorDes, Toast.LENGTH_SHORT).show();
							}

						}
					}
																													 );
          // Arguments are the stored user and the device ID as text.
          request.execute(SharedPreferencesManager.getUser(NameDeviceActivity.this),String.valueOf(niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID()));
				}

			}
		});
		edtName = ((EditText) findViewById(R.id.edtName));
		edtPassword = ((EditText) findViewById(R.id.edtPassword));
        // The filter allows up to 99999 while typing, but sendNewNamePassword accepts only 0–9999
        // or 0xFFFF (65535), so other values are rejected on save.
        edtPassword.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0,99999.0)});
        edtId = ((EditText) findViewById(R.id.mId));
        // The ID field is prefilled only when the device password isn't 0xFFFF; otherwise the user
        // must type or scan it.
        if(niskoDeviceController().getNiskoDeviceGeneralData().getDevicePassword()!=0xFFFF) {
            edtId.setText(String.valueOf(niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID()));
        }
		findViewById(R.id.save).setOnClickListener(this);

		findViewById(R.id.scanB).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// create instance of IntentIntegrator for your activity
				IntentIntegrator scanIntegrator = new IntentIntegrator(NameDeviceActivity.this);
				// scan You Qr code
				scanIntegrator.initiateScan();
			}
		});
	}
    private void sendNewNamePassword() {
        // Non-numeric input parses as -1, which fails the range check.
        int pass= Utils.ParseInt(edtPassword.getText().toString(), -1);
        if(!Utils.isBetween(0,pass,9999) && pass!=0xffff){

            // On invalid input, progress is dismissed and UIUtils.moveInStatOperation is called
            // with false before the toast.
            dismissProgress();
            UIUtils.moveInStatOperation(NameDeviceActivity.this,false);
            Toast.makeText(this, getString(R.string.toast_enter_name_pass_correct), Toast.LENGTH_SHORT).show();
        } else {
            NiskoDeviceBLEParams bleParams = niskoDeviceController().getNiskoDeviceBLEParams();
            // Overwrites byte 0 of the params frame with the write opcode, so the params held by
            // the controller are sent back as a write carrying the new name and password.
            bleParams.getRawData()[0] = NiskoDeviceBLEProtocol.BLE_COMM_WRITE_op;
            bleParams.setName(edtName.getText().toString());
            bleParams.setPassword(pass);
            if (niskoDeviceController().sendData(bleParams.DataToRaw(), "Write Change BLE Params")) {
               awakeProgress(getString(R.string.msg_send_dev_params),true);
            }
        }
	}

	@Override
	protected void filterByAuthorization() {
	}

	@Override
	public StringBuilder getOrganizedData() {
		return null;
	}

	@Override
	public void onDataReceived(byte[] data) {

	}

	@Override
	protected void shareAction() {

	}

	@Override
	protected void updateUI() {
		edtName.setText(niskoDeviceController().getNiskoDeviceBLEParams().getName());
		edtPassword.setText(String.valueOf(niskoDeviceController().getNiskoDeviceBLEParams().getPassword()));
    }

	@Override
	public void onClick(View v) {
		// The typed ID must equal the device's ID as text; a mismatch only shows a hint dialog and
		// sends nothing.
		if(!edtId.getText().toString().trim().equals(String.valueOf(niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID()).trim())){
			UIUtils.createSimpleDialog(this,android.R.string.dialog_alert_title,R.string.insert_id_hint,0);
		}
		else UIUtils.createCautionDialog(this, R.string.wanna_change_user_device, android.R.string.yes, android.R.string.no, new Runnable() {
        @Override
        public void run() {
            sendNewNamePassword();
        }
    }, null);
}

	// This is the activity result method.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results that didn't come from the scanner, and
		// those are passed to super.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanningResult != null) {
			if (scanningResult.getContents() != null) {
				// The scanned text goes into the ID field, where onClick compares it with the
				// device ID.
				edtId.setText(scanningResult.getContents().trim());
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
