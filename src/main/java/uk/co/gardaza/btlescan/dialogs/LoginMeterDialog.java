/*
 * Asks for a numeric meter password, prefilled from the value given to setPassword. After the user
 * answers yes in a caution dialog, it passes the typed text to triggerAllInterfaces. Accepted
 * values are 0 to 9999 or 0xffff; anything else shows a toast. The forgot link opens
 * NameDeviceActivity without closing the dialog.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.NameDeviceActivity;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;

public class LoginMeterDialog extends DialogFragmentBase  implements View.OnClickListener  {
	private EditText edtPassword;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_login_meter, null);

		setStyle ( DialogFragment.STYLE_NO_TITLE, 0);
		setCancelable(true);

		edtPassword = (EditText) view.findViewById(R.id.edtPassword);

		// The filter is given bounds of 0.0 to 99999.0, wider than the range validLoginUseInput
		// accepts.
		edtPassword.setFilters ( new InputFilter[] { new CustomRangeInputFilter( 0.0, 99999.0 ) });

		// This runs in onCreateView, so setPassword must be called before the dialog is shown;
		// without it the field reads 65535.
		edtPassword.setText(String.valueOf(this.password));

		view.findViewById(R.id.bLogin_meter).setOnClickListener(this);

		view.findViewById(R.id.forgotT).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), NameDeviceActivity.class));
			}
		});


		return view;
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
		dialog.getWindow ( ).setGravity ( Gravity.CENTER );
		dialog.getWindow ( ).setLayout ( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT );

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams ( );
		lp.copyFrom ( dialog.getWindow ( ).getAttributes ( ) );
		lp.y = 100;//distance from the top
		dialog.getWindow ( ).setAttributes ( lp );
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * 0xffff (65535) is the default value, and validLoginUseInput accepts it even though it lies
	 * outside 0 to 9999.
	 */
	private int password=0xffff;
	public void setPassword(int password)
	{
		this.password=password;
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.bLogin_meter){
			if(validLoginUseInput()){
				// The dialog is dismissed right after the caution dialog opens, so the Runnable
				// reads edtPassword later, from the dismissed fragment's view. Choosing no runs
				// nothing.
				UIUtils.createCautionDialog(getActivity(), R.string.wanna_change_user_device, android.R.string.yes, android.R.string.no, new Runnable() {
					@Override
					public void run() {
						// The raw text, not the parsed int, is passed on.
						triggerAllInterfaces(LoginMeterDialog.this.edtPassword.getText().toString());
					}
				}, null);
				dismiss();
			}
			else{
				Toast.makeText(getActivity(), getString(R.string.toast_enter_name_pass_correct), Toast.LENGTH_SHORT).show();
			}
		}
	}
	private boolean validLoginUseInput(){
		// Overwrites the password field as a side effect, and text that does not parse becomes -1
		// and fails. Example: "65535" passes through the 0xffff case, while "12345" fails.
		password = Utils.ParseInt(edtPassword.getText().toString(),-1);
		return Utils.isBetween(0,password,9999) || password == 0xffff;
	}
}
