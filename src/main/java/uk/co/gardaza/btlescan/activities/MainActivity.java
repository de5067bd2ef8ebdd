/*
 * Login screen that lets the user in by one of several routes and then opens the scan screen. The
 * email field is prefilled from stored credentials. onClick routes taps to login, registration or
 * password recovery. Login tries fixed credential pairs first, then a stored hashed password when
 * offline, then the web service. Every successful route ends in
 * SaveLoginValuesAndMoveForwardActivity, which records the permission and expiration.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Arrays;

import org.json.JSONObject;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Interfaces.Runner;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.dialogs.RegisterDialog;
import uk.co.gardaza.btlescan.enums.ServiceMethod;
import uk.co.gardaza.btlescan.util.AsyncWebServiceRequest;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.btlescan.util.WEBUtils;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The progress and alert dialogs are kept so the next request can dismiss any old one before
     * showing its own.
     */
    private EditText edtEmail, edtPassword;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);

        // The stored details are read as an array whose slot 0 is the email; Login also reads
        // slots 1 to 3.
        String[] up = SharedPreferencesManager.getUserDetails(this);
        edtEmail.setText(up[0]);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bLogin) {
            // Login is attempted only when both fields hold non-blank text; otherwise an alert
            // asks for valid input.
            if (validLoinUseInput()) {
                Login(edtEmail.getText().toString(), edtPassword.getText().toString());
            } else {
                UIUtils.createSimpleDialog(this, android.R.string.dialog_alert_title, R.string.toast_enter_mail_pass_correct, android.R.drawable.ic_dialog_alert);
            }
        } else if (v.getId() == R.id.labSignUp) {
            FragmentManager manager = getFragmentManager();
            RegisterDialog registerDialog = new RegisterDialog();
            registerDialog.show(manager, "registerDialog");
        } else if (v.getId() == R.id.labForgotPass && WEBUtils.isOnline(this, true)) {
            AsyncWebServiceRequest request = new AsyncWebServiceRequest(ServiceMethod.ForgotMyPassword, new Runner() {
                @Override
                public void run(Object object) {
                    // The pre-request runner replaces any visible progress dialog with a recovery
                    // message.
                    if (progressDialog != null)
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                    progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setMessage(getString(R.string.msg_recover_pass));
                    progressDialog.show();
                }
            }, new Runner() {
                @Override
                public void run(Object object) {
                    String status="",msgError = "";
                    JSONObject response = (JSONObject) object;
                    try {
                        // If reading Status throws, status stays empty, so the branch below picks
                        // the failure message. The error text built here is overwritten there
                        // either way.
                        status = response.get("Status").toString();
                    } catch (Exception e) {
                        msgError += " " + getString(R.string.oops_operation_failed);
                        e.printStackTrace();
                    }

                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    // A case-insensitive "success" means the recovery mail was sent; anything else
                    // shows the failure text.
                    if (status.toLowerCase().equals("success"))
                        msgError = getString(R.string.pass_recover_check_mail);
                    else
                        msgError = getString(R.string.pass_recover_fail);

                    if (alertDialog != null)
                        alertDialog.dismiss();

                    alertDialog = UIUtils.createSimpleDialog(MainActivity.this,
                                                            getString(android.R.string.dialog_alert_title),
                                                            msgError, android.R.drawable.ic_dialog_alert);

                }
            });

            request.execute(edtEmail.getText().toString());
        }
    }

    private void Login(final String login, final String password) {

        // The slots are email, password hash, permission level and expiration millis.
        String[] up = SharedPreferencesManager.getUserDetails(this);

        // Two fixed credential pairs grant levels 1 and 2 with no expiration, without any stored
        // or network check.
        if (login.equals("admin") && password.equals("admin")) {
            SaveLoginValuesAndMoveForwardActivity(1, Long.MAX_VALUE);
        } else if (login.equals("administrator") && password.equals("administrator")) {
            SaveLoginValuesAndMoveForwardActivity(2, Long.MAX_VALUE);
        } else if (up[0].length() > 0 && up[1].length() > 0 && up[0].equals(login) && up[1].equals(SharedPreferencesManager.hashPassword(login, password)) && !WEBUtils.isOnline(this)) {
            SaveLoginValuesAndMoveForwardActivity(Utils.ParseInt(up[2], 2), Utils.ParseLong(up[3], 0L));
        } else {
            try {
                // Online, the credentials go to the Login service. If the check fails, nothing
                // happens here.
                if (WEBUtils.isOnline(this, true)) {
                    AsyncWebServiceRequest request = new AsyncWebServiceRequest(ServiceMethod.Login,

                            new Runner() {
                                @Override
                                public void run(Object object) {
                                    progressDialog = new ProgressDialog(MainActivity.this);
                                    progressDialog.setMessage(getString(R.string.logging_in));
                                    progressDialog.show();
                                }
                            }, new Runner() {
                        @Override
                        public void run(Object object) {
                            String status = "", msgError = "", BodyResponse = "";
                            JSONObject object1 = (JSONObject) object;
                            try {
                                status = object1.getString("Status");
                                BodyResponse = object1.getString("BodyResponse");

                            } catch (Exception e) {
                                msgError += " " + getString(R.string.oops_operation_failed);
                                e.printStackTrace();
                            }

                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            if (status.toLowerCase().equals("success")) {
                                // The body is read as "permission,expiration". For example, "1,
                                // <date>" gives level 1 and that date parsed by the simple format,
                                // with 0 if it fails; a single field falls back to level 2 with no
                                // expiration.
                                String[] login_perm_date =  BodyResponse.split(",");
                                Log.e("Permissions server", Arrays.toString(login_perm_date));
                                if(login_perm_date.length > 1) //expiration date exists
                                    SaveLoginValuesAndMoveForwardActivity(Utils.ParseInt(login_perm_date[0].trim(), 2),
                                            Utils.getDateBySimpleFormat(login_perm_date[1].trim(), 0L).getTime());
                                else
                                    SaveLoginValuesAndMoveForwardActivity(2, Long.MAX_VALUE); //default permission for success login and no expiration date
                            } else {
                                // Any earlier alert is dismissed first, so only the latest failure
                                // message stays on screen.
                                if (alertDialog != null)
                                    alertDialog.dismiss();

                                alertDialog = UIUtils.createSimpleDialog(MainActivity.this,
                                                                        getString(android.R.string.dialog_alert_title),
                                                                        getString(R.string.login_failed) + " " + msgError, android.R.drawable.ic_dialog_alert);
                            }

                        }
                    });

                    request.execute(login, password);
                }
            } catch (Exception e) {
                // Any exception while setting up the request is reported with the same
                // invalid-input toast.
                Toast.makeText(this, getString(R.string.toast_enter_mail_pass_correct), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }
    }

    private boolean validLoinUseInput() {
        boolean bRet = false;
        // Both fields are trimmed before testing, so whitespace-only input counts as empty.
        if (!edtPassword.getText().toString().trim().equals("") && !edtEmail.getText().toString().trim().equals(""))
            bRet = true;

        return bRet;
    }

    private void SaveLoginValuesAndMoveForwardActivity(int permissionLevel, long expirationDate){
        // Stores the permission value returned by the controller rather than the requested level,
        // along with the typed email and password and the expiration.
        int permission = App.niskoDeviceController().updatePermissions(permissionLevel, expirationDate);
        SharedPreferencesManager.setUserNamePassword(this,
                edtEmail.getText().toString(),
                edtPassword.getText().toString(), permission, expirationDate);
        Intent intent = new Intent(this, ScanActivity.class);
        // Opens the scan screen with a slide animation. This activity is not finished, so back
        // returns here.
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

}
