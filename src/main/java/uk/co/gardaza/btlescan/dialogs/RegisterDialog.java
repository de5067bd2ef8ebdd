/*
 * Collects an email, phone number and full name in a white dialog that the user cannot cancel,
 * then sends them as a Registration web-service request. The request goes out only when all three
 * fields pass validation and the device is online. onCreateDialog builds the bare window, and
 * onCreateView inflates the form and routes the sign-up button to onClick. AsyncWebServiceRequest
 * gets two callbacks: the first creates a progress dialog, and the second parses the JSON reply
 * and dismisses that progress dialog. The second then either shows a success toast and closes, or
 * reports the failure through showProblemInDialog.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Patterns;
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
import uk.co.gardaza.btlescan.util.WEBUtils;

public class RegisterDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Last alert made by showProblemInDialog, kept so that a new message replaces the old one
     * instead of stacking on top of it.
     */
    private AlertDialog alertDialog;
    EditText m_Email;
    EditText m_PoneNumber;
    EditText eFullName;
    private Button m_SingUp;
    /**
     * Created in the first request callback and dismissed in the second, so the second callback
     * relies on the first having run.
     */
    private ProgressDialog progressDialog;

    /**
     * The window has no title, a white background, full width, height wrapped to content, and is
     * centred with a y offset of 100. Both cancel flags are off, so within this class only a
     * successful registration's dismiss() closes it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.WHITE));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.y = 100;
        dialog.getWindow().setAttributes(wmlp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The three fields are kept because validInput and the request read them at click time,
        // and the button's listener is this fragment.
        View view = inflater.inflate(R.layout.dialog_register, null);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        eFullName = (EditText) view.findViewById(R.id.eFullName);
        m_Email = (EditText) view.findViewById(R.id.eEmail);
        m_PoneNumber = (EditText) view.findViewById(R.id.ePhone);
        m_SingUp = (Button) view.findViewById(R.id.singUp);
        m_SingUp.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // validInput shows its own alert when it fails, so a false result just ends the click with
        // nothing sent.
        if (v.getId() == R.id.singUp && validInput()) {
            if (WEBUtils.isOnline(getActivity(),true)) {
                AsyncWebServiceRequest request = new AsyncWebServiceRequest(ServiceMethod.Registration, new Runner() {
                    @Override
                    public void run(Object oj) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.registering));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }, new Runner() {
                    @Override
                    public void run(Object oj) {
                        String status = "";
                        String error = "";
                        String failureDetail = "";
                        // The cast assumes the reply is a JSONObject. If "Status" is missing, get
                        // throws, status stays empty and the failure branch runs. If only "Error"
                        // is missing, status is already set, so a "Success" status still counts as
                        // success.
                        JSONObject obj = (JSONObject) oj;
                        try {
                            status = obj.get("Status").toString();
                            error += obj.get("Error").toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // failureDetail holds the extra failure text only when parsing throws; otherwise
                            // it stays empty or gets the duplicate-user note below.
                            failureDetail = getString(R.string.oops_operation_failed);
                        }
                        // The progress dialog is removed before the outcome is shown, so the toast
                        // or alert is not hidden behind it.
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        // Lower-casing lets "Success" and "SUCCESS" both match; any other value,
                        // including the empty string left by a parse failure, goes to the error
                        // branch.
                        if (status.toLowerCase().equals("success")) {
                            Toast.makeText(getActivity(), getString(R.string.regis_succ), Toast.LENGTH_SHORT).show();
                            dismiss();
                        } else {
                            // Example: with no parse failure and error "duplicate key value", the
                            // message is the regis_fail text, a newline, then a space and the
                            // user_already_exist text.
                            if (error.contains("duplicate key"))
                                failureDetail += " " + getString(R.string.user_already_exist);
                            showProblemInDialog(getString(R.string.regis_fail) + "\n" + failureDetail);
                        }
                    }
                });
                // The array order is email, phone, full name.
                request.execute(new String[]{m_Email.getText().toString(), m_PoneNumber.getText().toString(), eFullName.getText().toString()});
            }
        }
    }

    /**
     * Checks run in order email, phone, name. Because && short-circuits, a bad phone stops
     * validName from running, so only the first failing check shows an alert.
     */
    private boolean validInput() {
        boolean valid = false;
        if (!WEBUtils.validEmail(m_Email.getText().toString())) {
            valid = false;
            showProblemInDialog(getString(R.string.mail_invalid));
        } else if (validPhoneNumber() && validName()) {
            valid = true;
        }
        return valid;
    }

    /**
     * Dismissing the previous alert first keeps at most one error dialog from this class open at a
     * time.
     */
    private void showProblemInDialog(String instructionsText) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = UIUtils.createSimpleDialog(getActivity(),
                getString(android.R.string.dialog_alert_title),
                instructionsText,
                android.R.drawable.ic_dialog_alert
        );
    }

    private boolean validPhoneNumber() {
        boolean valid = false;
        // matches() requires the whole text to fit Patterns.PHONE, so trailing junk fails, and an
        // empty field fails too.
        if (!Patterns.PHONE.matcher(m_PoneNumber.getText().toString()).matches()) {
            valid = false;
        } else {
            valid = true;
        }
        if (!valid)
            showProblemInDialog(getString(R.string.phone_invalid));
        return valid;
    }

    private boolean validName() {
        boolean valid = true;
        // Only emptiness is checked; a name made only of spaces passes, because nothing trims it.
        if (eFullName.getText().toString().length() <= 0) {
            valid = false;
        }
        if (!valid)
            showProblemInDialog(getString(R.string.name_invalid));
        return valid;
    }
}
