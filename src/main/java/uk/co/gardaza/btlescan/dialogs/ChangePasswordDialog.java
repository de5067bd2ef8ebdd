/*
 * Collects an email, the current password and a new password typed twice, and asks the web service
 * to replace the password. On Save, validLoinUseInput checks the fields. An AsyncWebServiceRequest
 * for RenewPassword then gets two Runners: one opens a progress dialog, and the other receives the
 * response, closes the progress dialog and shows the outcome in an alert. The progressDialog and
 * alertDialog fields are shared between those callbacks and the fragment, and a new alert replaces
 * any earlier one.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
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

import org.json.JSONObject;

import uk.co.gardaza.btlescan.Interfaces.Runner;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.enums.ServiceMethod;
import uk.co.gardaza.btlescan.util.AsyncWebServiceRequest;
import uk.co.gardaza.btlescan.util.UIUtils;

public class ChangePasswordDialog extends DialogFragment implements View.OnClickListener {

    EditText m_Email, m_Password, m_NewPass, m_ConfirmPass;
    Button m_Save, m_Cancle;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bSave) {

            if (validLoinUseInput()) {
                try {
                    final AsyncWebServiceRequest request = new AsyncWebServiceRequest(ServiceMethod.RenewPassword, new Runner() {
                        @Override
                        public void run(Object object) {
                            // Creates the progress dialog that the response Runner later
                            // dismisses.
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(getString(R.string.changing_pass));
                            progressDialog.show();
                        }
                    }, new Runner() {
                        @Override
                        public void run(Object object) {
                            String response;
                            String error, body;
                            // All three keys must be present: a missing key, or a response that is
                            // null or not a JSONObject, throws and lands in the catch, which shows
                            // the generic failure toast.
                            try {
                                JSONObject jsonObject = (JSONObject) object;
                                response = jsonObject.get("Status").toString();
                                error = jsonObject.get("Error").toString();
                                body = jsonObject.getString("BodyResponse");

                                Log.e(getActivity().toString(), "Error: " + error + ", Response:" + response + " body:" + body);
                            } catch (Exception e) {
                                e.printStackTrace();
                                String dialogMessage = getString(R.string.oops_operation_failed);
                                Toast.makeText(getActivity(), dialogMessage, Toast.LENGTH_SHORT).show();
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // Returning here skips the alert, so a failed parse shows only the
                                // toast.
                                return;
                            }

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            String dialogMessage;
                            // Status is compared case-insensitively. Only "success" with
                            // BodyResponse exactly "1" counts as changed. For example, Status
                            // "Success" with BodyResponse "0" gives the changing_pass_failed
                            // message, while any other Status gives the generic failure.
                            if (response.toLowerCase().equals("success") ) {
                                if(body.equals("1")){
                                    dialogMessage = getString(R.string.changing_pass_success);
                                }
                                else {
                                    dialogMessage = getString(R.string.changing_pass_failed);
                                }
                            }
                            else {
                                dialogMessage = getString(R.string.oops_operation_failed);
                            }


                            // Dismissing the previous alert first keeps repeated saves from
                            // stacking alerts.
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }

                            alertDialog = UIUtils.createSimpleDialog(getActivity(),
                                    getString(android.R.string.dialog_alert_title),
                                    dialogMessage,
                                    android.R.drawable.ic_dialog_alert);
                        }
                    });
                    // The arguments follow WebService.renewPassword's parameter order (new
                    // password, email, current password) and are taken untrimmed, even though
                    // validation trims them.
                    request.execute(m_NewPass.getText().toString(), m_Email.getText().toString(), m_Password.getText().toString());
                } catch (NullPointerException e) {
                    // A NullPointerException while building or starting the request is reported as
                    // a prompt to re-enter the mail and password.
                    Toast.makeText(getActivity(), getString(R.string.toast_enter_mail_pass_correct), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else
                Toast.makeText(getActivity(), getString(R.string.check_input), Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.bCancle) {
            dismiss();
        }
    }

    private boolean validLoinUseInput() {
        String p = m_Password.getText().toString().trim();
        String e = m_Email.getText().toString().trim();
        String newPass = m_NewPass.getText().toString().trim();
        String confPass = m_ConfirmPass.getText().toString().trim();

        // Input is valid only when all four fields are non-blank after trimming and the new
        // password equals its confirmation. For example, "abc" and "abc " match because both are
        // trimmed.
        return !(p.equals("") || e.equals("") || newPass.equals("") || !newPass.equals(confPass));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent; DialogFragment later installs it as the dialog's
        // content, replacing the empty root set in onCreateDialog.
        View view = inflater.inflate(R.layout.dialog_change_password, null);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        m_Email = (EditText) view.findViewById(R.id.eEmail);
        m_Password = (EditText) view.findViewById(R.id.ePassword);
        m_NewPass = (EditText) view.findViewById(R.id.eNewPass);
        m_ConfirmPass = (EditText) view.findViewById(R.id.eConfirmPass);

        m_Save = (Button) view.findViewById(R.id.bSave);
        m_Cancle = (Button) view.findViewById(R.id.bCancle);

        m_Save.setOnClickListener(this);
        m_Cancle.setOnClickListener(this);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Offsets the centred window vertically by 100 pixels.
        lp.y = 100;
        dialog.getWindow().setAttributes(lp);
        // Neither outside touches nor the back key close the dialog; only Cancel does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;

    }
}
