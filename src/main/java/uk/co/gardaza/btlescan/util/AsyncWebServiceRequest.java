/*
 * Runs one web-service call on a background thread and hands the decoded JSON reply back to
 * callbacks. The constructor fixes which ServiceMethod to call. The strings given to execute are
 * passed by position to the matching WebService method in doInBackground. onPre runs with null
 * beforehand, and onPost receives the result of decodeResponse on the UI thread. As with any
 * AsyncTask, an instance can be executed only once.
 */
package uk.co.gardaza.btlescan.util;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.gardaza.btlescan.Interfaces.Runner;
import uk.co.gardaza.btlescan.database.WebService;
import uk.co.gardaza.btlescan.enums.ServiceMethod;

public class AsyncWebServiceRequest extends AsyncTask<String, Void, JSONObject> {

    private Runner onPre;
    private Runner onPost;
    private ServiceMethod method;

    public AsyncWebServiceRequest(ServiceMethod m, Runner onPre, Runner onPost) {
        this.onPre = onPre;
        this.onPost = onPost;
        method = m;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        WebService ws = new WebService(method);
        try {
            // The number of arguments depends on the method: Login and ForgotMyMeterPassword take
            // two, Registration, RenewPassword and InsertMeterPassword take three, and
            // ForgotMyPassword takes one; passing fewer throws ArrayIndexOutOfBoundsException,
            // which is not caught here.
            switch (method)
            {
                case Login:
                    ws.login(params[0], params[1]);
                    break;

                case Registration:
                    ws.register(params[0], params[1], params[2]);
                    break;

                case RenewPassword:
                    ws.renewPassword(params[0], params[1], params[2]);
                    break;

                case ForgotMyPassword:
                    ws.forgotMyPassword(params[0]);
                    break;

                case InsertMeterPassword:
                    ws.insertMeterPassword(params[0], params[1], params[2]);
                    break;

                case ForgotMyMeterPassword:
                    ws.forgotMyMeterPassword(params[0], params[1]);
                    break;
            }
        } catch (JSONException e) {
            // A JSONException is only logged, and the code still goes on to decodeResponse, so the
            // callback gets a result rather than seeing the exception.
            e.printStackTrace();
        }


        return ws.decodeResponse();
    }

    public static String ConvertCodeToError(int errorNumber) {
        switch (errorNumber) {
            case 0:
                break;
        }
        return "";
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A null onPost simply drops the result.
        if (onPost != null)
            onPost.run(result);
    }

    @Override
    protected void onPreExecute() {
        // onPre gets null because no result exists yet.
        if (onPre != null)
            onPre.run(null);
    }
}
