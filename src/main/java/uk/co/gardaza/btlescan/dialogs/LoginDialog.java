/*
 * Shows a non-cancelable email and password login dialog that checks the entry against details
 * stored through SharedPreferencesManager. On a match it saves the entry and starts ScanActivity
 * with a slide animation. The email field is prefilled from the stored details, and the underlined
 * sign-up and forgot-password labels open RegisterDialog or ChangePasswordDialog on top of it.
 * Destroying the fragment outside a configuration change finishes the host activity and exits the
 * process.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LoginDialog extends DialogFragment implements View.OnClickListener {
    EditText m_Email, m_Password;
    Button m_Login, m_SignUp, m_ForgotMyPass;
    private ProgressDialog progressDialog;
    Communicator communicator;
    private String m_Permission;
    private String m_Meters;
    private String m_TimePermission;
    private String m_Response;
    private String m_BodyResponse;
    private String m_Error;
    /**
     * Host activities must implement this, because onAttach casts the activity to it.
     */
    public interface Communicator{
        public void onPassowrdDialodMessage(String message);
    }
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.bLogin) {
            // Both fields must be non-blank after trimming; otherwise a toast asks for correct
            // input and no credential check runs.
            if(validLoinUseInput()) {
                Login(this.m_Email.getText().toString(), this.m_Password.getText().toString());
            }else{
                Toast.makeText(this.getActivity(),getString(R.string.toast_enter_mail_pass_correct),Toast.LENGTH_SHORT).show();
            }
        }else if(v.getId()==R.id.labSignUp){
            FragmentManager fm = getFragmentManager();
            // Both child dialogs are shown through the same fragment manager, and this dialog
            // stays open beneath them.
            RegisterDialog RegisterDialog = new RegisterDialog();
            RegisterDialog.show(fm, "registerDialog");
        }else if(v.getId()==R.id.labForgotPass){
            FragmentManager fm = getFragmentManager();
            ChangePasswordDialog ChangePasswordDialog = new ChangePasswordDialog();
            ChangePasswordDialog.show(fm, "renewPassDialog");
        }
    }
    /**
     * Succeeds only when the stored username and stored password value are both non-empty, the
     * username equals the typed email exactly, and the stored value equals hashPassword of the
     * typed email and password. Every other case shows the login_failed toast.
     */
    private void Login(String dbUsername, String dbPassword) {
        Object[] up = SharedPreferencesManager.getUserDetails(getActivity());
        if( (up[0].toString().length()>0 && up[1].toString().length()>0) &&
                (up[0].toString().equals(dbUsername)  && up[1].toString().equals(SharedPreferencesManager.hashPassword(dbUsername, dbPassword))) )
        {
            SaveLoginValuesAndMoveForwardActivity();
        }
        else
            Toast.makeText(this.getActivity(),getString(R.string.login_failed),Toast.LENGTH_SHORT).show();

    }

    private boolean validLoinUseInput() {
        boolean login=false;
        // Trimming makes input of only spaces count as empty, but Login later compares the
        // untrimmed text.
        if(!this.m_Password.getText().toString().trim().equals("") && !this.m_Email.getText().toString().trim().equals(""))
        {
            login = true;
        }
        else{
            login = false;
        }
        return  login;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Communicator.
        communicator=(Communicator) getActivity();
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_login, null);
        this.setStyle(DialogFragment.STYLE_NO_TITLE,0 );

        m_Email = (EditText)view.findViewById(R.id.eEmail);
        m_Password = (EditText)view.findViewById(R.id.ePassword);
        m_Login = (Button)view.findViewById(R.id.bLogin);
        m_SignUp = (Button)view.findViewById(R.id.labSignUp);
        m_ForgotMyPass = (Button)view.findViewById(R.id.labForgotPass);
        m_ForgotMyPass.setOnClickListener(this);
        // OR-ing in UNDERLINE_TEXT_FLAG underlines the label while keeping its existing paint
        // flags.
        m_ForgotMyPass.setPaintFlags(m_ForgotMyPass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        m_SignUp.setOnClickListener(this);
        m_SignUp.setPaintFlags(m_SignUp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        m_Login.setOnClickListener(this);

        // Only the stored username is prefilled; the password field starts empty.
        Object[] up = SharedPreferencesManager.getUserDetails(getActivity());
        m_Email.setText(up[0].toString());

        return view;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // creating the dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.y = 100;//distance from the top
        dialog.getWindow().setAttributes(lp);
        // The user cannot close the dialog by touching outside it or by pressing Back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A configuration change recreates the dialog, so only a real close ends the app.
        if (!getActivity().isChangingConfigurations()) {
            // finish ends the activity, then System.exit terminates the whole process.
            getActivity().finish();
            System.exit(0);
        }
    }
    private void SaveLoginValuesAndMoveForwardActivity(){
        // Stores the typed email and password through setUserNamePassword before ScanActivity
        // starts; this dialog is not dismissed here.
        SharedPreferencesManager.setUserNamePassword(getActivity(),this.m_Email.getText().toString(),this.m_Password.getText().toString(),0,0);
        startActivity(new Intent(getActivity(), ScanActivity.class));
        // overridePendingTransition has to follow startActivity so the slide animations apply to
        // that transition.
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
}
