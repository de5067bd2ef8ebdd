/*
 * Collects one number from the user in a full-width dialog, optionally checks it against an
 * inclusive min/max range, and hands the parsed double to triggerAllInterfaces when OK is pressed.
 * A caller sets the title, hint, units, range and input type through setParams before showing it,
 * because onCreateView copies those fields into the views. While the user types, each edit is
 * mirrored into a progress label. Clear empties the field, and Cancel dismisses without passing
 * anything on.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.Utils;

public class FlowDialog extends DialogFragmentBase implements View.OnClickListener {
	EditText m_FlowNumber;
	private TextView m_FlowProgress;
	/**
	 * Both bounds are inclusive and are used only by checkInput when checkRange is true. They are
	 * read on each OK press, so they can still change after the view exists.
	 */
	private double min , max;
	private String hint = "";
	private String text = "";
	Spanned units = new SpannableString ( "" );
	private boolean checkRange;
	/**
	 * Used when setParams is never called; ProgramOperationDialog passes TYPE_CLASS_NUMBER |
	 * TYPE_NUMBER_FLAG_DECIMAL instead.
	 */
	private int inputTypeFlag = InputType.TYPE_NUMBER_FLAG_SIGNED;

	@Override
	@Nullable
	public View onCreateView ( final LayoutInflater inflater, final ViewGroup container , final Bundle savedInstanceState ) {
		View view = inflater.inflate ( R.layout.dialog_flow , null );

		this.setStyle ( DialogFragment.STYLE_NO_TITLE , 0 );

		view.findViewById ( R.id.cancel_flow ).setOnClickListener ( this );
		view.findViewById ( R.id.ok_flow ).setOnClickListener ( this );
		view.findViewById ( R.id.clear_flow ).setOnClickListener ( this );

		m_FlowNumber = (EditText) view.findViewById ( R.id.flow_number );
		m_FlowProgress = ( TextView ) view.findViewById ( R.id.flow_progress );
		( (TextView) view.findViewById ( R.id.title_dialog_flow ) ).setText ( text );
		( (TextView) view.findViewById ( R.id.units ) ).setText ( units );
		m_FlowNumber.setHint ( hint );
		m_FlowNumber.setInputType ( inputTypeFlag );
		m_FlowNumber.addTextChangedListener ( new TextWatcher ( ) {
			@Override
			public void beforeTextChanged ( CharSequence s , int start , int count , int after ) {

			}

			@Override
			public void onTextChanged ( CharSequence s , int start , int before , int count ) {
				// Copies the number field's text into the progress label after every edit, so both
				// show the same text.
				m_FlowProgress.setText ( s );
			}

			@Override
			public void afterTextChanged ( Editable s ) {

			}
		} );

		return view;
	}

	/**
	 * Must run before the dialog is shown: title, hint, units and input type are applied only
	 * once, in onCreateView, while range and checkRange are read at OK time.
	 */
	public void setParams ( String text , String hint , Spanned units , double min , double max , boolean checkRange,int inputTypeFlag ) {
		this.hint = hint;
		this.text = text;
		this.units = units;
		this.min = min;
		this.max = max;
		this.checkRange = checkRange;
		this.inputTypeFlag = inputTypeFlag;

	}

	@Override
	public Dialog onCreateDialog ( Bundle savedInstanceState ) {
		// An empty RelativeLayout serves as placeholder content, since the fragment supplies its
		// real view from onCreateView.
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
		// lp.x and lp.y shift the window's position by these pixel amounts.
		lp.x = 20;
		dialog.getWindow ( ).setAttributes ( lp );

		return dialog;
	}

	@Override
	public void onClick ( View v ) {
		if ( v.getId ( ) == R.id.ok_flow ) {
			// Empty input is ignored. Otherwise the text is parsed twice, once in checkInput and
			// again here with 0 as the fallback, and the dialog closes only after a value has been
			// passed on.
			if ( m_FlowNumber.getText ( ).length ( ) > 0 && checkInput() ) {
				triggerAllInterfaces ( Utils.ParseDouble(String.valueOf ( m_FlowNumber.getText ( ) ),0) );
				dismiss ( );
			}
		}
		else if ( v.getId ( ) == R.id.clear_flow ) {
			m_FlowNumber.setText ( "" );
		}
		else if ( v.getId ( ) == R.id.cancel_flow ) {
			dismiss ( );
		}
	}

	private boolean checkInput ( ) {
		boolean result = false;
		try {
			double value = Double.parseDouble ( m_FlowNumber.getText ( ).toString ( ) );
			// With checkRange false, any parseable number passes. Example: with min 0 and max 50,
			// input 60 gives false, while 50 gives true because both ends are inclusive.
			result = ! this.checkRange || ( value >= this.min && value <= this.max );
			if ( ! result ) {
				// reset the text box
				m_FlowNumber.setText("");
				// In the range_between text, '-' is replaced by the min and '+' by the max, for
				// example 0.0 and 50.0 as String.valueOf(double) prints them. The three nested
				// small tags shrink the hint.
				m_FlowNumber.setHint( Html.fromHtml ( "<small><small><small>" + getString(R.string.range_between).replace("-",String.valueOf(this.min)).replace("+",String.valueOf(this.max)) + "</small></small></small>" ) );
			}
		}
		catch ( Exception ex ) {
			// Text such as "-" or "." makes Double.parseDouble throw, and the exception lands
			// here. The result stays false and, unlike an out-of-range value, the typed text is
			// left in place.
			ex.printStackTrace ( );
		}
		return result;
	}
}
