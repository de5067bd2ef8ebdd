/*
 * Edits one program operation, made up of a start time, a duration and a quantity held in an
 * OperationData, through three sub-dialogs: a time picker, DurationDialog and FlowDialog. Each
 * sub-dialog's result is written into operationData and then shown again through that object's
 * getters. OK passes the object to triggerAllInterfaces only when
 * ProgramOperationsAdapter.isOperationValid accepts it; otherwise a toast names what is missing.
 * setOperation and setParams must be called before showing, because onCreateView reads them once.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.OperationData;
import uk.co.gardaza.btlescan.Interfaces.GenericCommunicator;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.ProgramOperationsAdapter;
import uk.co.gardaza.btlescan.util.Utils;

public class ProgramOperationDialog extends DialogFragmentBase implements View.OnClickListener  {

	private 		TextView edtStartTime,edtDuration,edtQuantity;
	private String title = "";
	private String units = "";
	/**
	 * setOperation replaces this, and the stored reference is changed in place, so a caller that
	 * passes in its own object sees every edit, even if the dialog is later cancelled.
	 */
	private OperationData operationData = new OperationData();
	/**
	 * Kept so the OK branch has a Context for its toasts.
	 */
	private View view;

	@Override
	@Nullable
	public View onCreateView ( final LayoutInflater inflater, final ViewGroup container , final Bundle savedInstanceState ) {
		View view = inflater.inflate ( R.layout.operation_program_dialog , null );
		this.view = view;
		this.setStyle ( DialogFragment.STYLE_NO_TITLE , 0 );

		edtStartTime = (TextView) view.findViewById ( R.id
				.startTime_op_dialog );
		edtDuration = (TextView) view.findViewById ( R.id
				.duration_op_dialog );
		edtQuantity = (TextView) view.findViewById ( R.id
				.quantity_op_dialog );
		view.findViewById ( R.id.btn_starttime ).setOnClickListener ( this );
		view.findViewById ( R.id.btn_duration ).setOnClickListener ( this );
		view.findViewById ( R.id
				.btn_quantity ).setOnClickListener ( this );
		view.findViewById ( R.id.ok_op_dialog ).setOnClickListener ( this );
		view.findViewById ( R.id.clear_op_dialog ).setOnClickListener ( this );
		view.findViewById ( R.id.cancel_op_dialog ).setOnClickListener ( this );

		( (TextView) view.findViewById ( R.id.units_op_dialog ) ).setText ( App.niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits ( units ) );
		( (TextView) view.findViewById ( R.id.title_op_dialog ) ).setText ( title );
		// The fields start from the current operationData, which is either fresh or set through
		// setOperation.
		edtStartTime.setText(operationData.getStartTime());
		edtDuration.setText(operationData.getDurationToUI());
		edtQuantity.setText(operationData.getQuantityToUI());




		return view;
	}

	public void setParams ( String title , String units ) {
		this.title = title;
		this.units = units;
	}

	@Override
	public Dialog onCreateDialog ( Bundle savedInstanceState ) {
		RelativeLayout root = new RelativeLayout ( getActivity ( ) );
		root.setLayoutParams ( new ViewGroup.LayoutParams ( ViewGroup.LayoutParams.MATCH_PARENT ,
				ViewGroup.LayoutParams.MATCH_PARENT ) );

		// creating the dialog
		final Dialog dialog = new Dialog ( getActivity ( ) );
		dialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
		dialog.setContentView ( root );
		dialog.getWindow ( ).setBackgroundDrawable ( new ColorDrawable ( Color.WHITE ) );
		dialog.getWindow ( ).setLayout ( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT );

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams ( );
		lp.copyFrom ( dialog.getWindow ( ).getAttributes ( ) );
		lp.y = 20;//distance from the top
		lp.x = 20;
		dialog.getWindow ( ).setAttributes ( lp );

		return dialog;
	}


	@Override
	public void onClick ( View v ) {
		switch(v.getId()) {
			case R.id.btn_starttime: {
				// The picker opens at the current hour and minute in 24-hour mode. The seconds it
				// reports are dropped, and only hour and minute are formatted into the start time.
				TimePickerDialog tpd = TimePickerDialog.newInstance(
						new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
								ProgramOperationDialog.this.operationData.setStartTime(Utils.TimeToFormat(hourOfDay, minute));
								edtStartTime.setText(operationData.getStartTime());
							}
						},
						Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
						Calendar.getInstance().get(Calendar.MINUTE),
						true
				);
				tpd.show(getFragmentManager(), "picker");
			}
			break;
			case R.id.btn_duration: {
				DurationDialog durationDialog = new DurationDialog();
				durationDialog.addCommunicator(new GenericCommunicator() {
					@Override
					public <T> void onCommunicate(T message) {
						// The message text is converted to minutes before it is stored, and the
						// field shows it again through getDurationToUI.
						operationData.setDuration(Utils.StringTimeToMinuts(message.toString()));
						edtDuration.setText(operationData.getDurationToUI());

					}
				});
				// Sub-dialogs are shown through the activity's fragment manager, so they sit
				// alongside this dialog rather than as its children.
				durationDialog.show(getActivity().getFragmentManager(), "numberDialog");
			}
				break;
			case R.id.btn_quantity:
				FlowDialog flowDialog = new FlowDialog ( );
				// Empty title, a hint, the device units, a range from 0 to the limit
				// limitFactoredCount gives for the device factor and 2, range checking on, and a
				// decimal number keyboard without the signed flag.
				flowDialog.setParams ( "" ,
						getString ( R.string.fill_max_quantity ) ,
						App.niskoDeviceController().getNiskoDeviceGeneralData ( ).addStyledUnits ( "" ) ,  0 ,
						NiskoDeviceBLEProtocol.limitFactoredCount(App.niskoDeviceController().getNiskoDeviceGeneralData().getmFactor(),2),
						true,
						InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

				flowDialog.addCommunicator ( new GenericCommunicator ( ) {
					@Override
					public <T> void onCommunicate ( T message ) {
						// The cast to Double matches the autoboxed double that FlowDialog passes
						// to triggerAllInterfaces.
						operationData.setQuantity ( ( Double ) message );
						edtQuantity.setText ( operationData.getQuantityToUI() );
					}
				} );
				flowDialog.show ( getActivity ( ).getFragmentManager ( ) , "flowDialog" );
				break;
			case R.id.cancel_op_dialog:
				dismiss ( );
				break;
			case R.id.clear_op_dialog:
				edtQuantity.setText("");
				edtStartTime.setText("");
				edtDuration.setText("");
				// cleanup resets the object itself, so an OK after Clear validates emptied data,
				// not just empty text fields.
				operationData.cleanup();
				break;
			case R.id.ok_op_dialog:
				// A valid operation is passed on and closes the dialog; an invalid one keeps it
				// open.
				if (ProgramOperationsAdapter.isOperationValid(operationData)) {
					triggerAllInterfaces(operationData);
					dismiss();
				} else {
					// A missing start time is reported first; any other failure is reported as a
					// missing stop condition, even when the start time is set.
					if (operationData.getStartTime().isEmpty()) {
						Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_program_missing_start), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_program_missing_stop_cond), Toast.LENGTH_SHORT).show();
					}
				}
				break;


		}
	}

	public void setOperation(OperationData operationData) {
		this.operationData = operationData;
	}
}
