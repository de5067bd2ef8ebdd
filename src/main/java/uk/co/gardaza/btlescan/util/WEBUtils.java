/*
 * Network helpers: a connectivity check based on the active network, a variant that can also show
 * a no-network dialog, an asynchronous upload of a meter password, and an email format check using
 * the platform pattern. The upload sends user, meter and password through AsyncWebServiceRequest
 * and reads "Status" from the JSON reply. Only a status equal to "success", ignoring case, clears
 * the should-be-saved flag of the device found by mac in the MyDevices singleton; any other reply
 * leaves that flag as it was.
 */
package uk.co.gardaza.btlescan.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;

import org.json.JSONObject;

import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Interfaces.Runner;
import uk.co.gardaza.btlescan.enums.ServiceMethod;

public class WEBUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; that case and a network not
        // yet connected both report offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean b = false;
        if (netInfo != null && netInfo.isConnected()) {
            b = true;
        }

        Log.e("CONNECTIVITY","CONNECTIVITY isOnline="+b+"  "+System.currentTimeMillis());
        return  b;
    }

    public  static boolean isOnline(Activity activity, boolean show){
        boolean online = WEBUtils.isOnline(activity);
        // The dialog appears only when show is true and the device is offline.
        if(!online && show) UIUtils.createNoNetDialog(activity);
        return online;
    }

    public static void UploadMeterPassword(String user, String meter, String password, final String mac){
        AsyncWebServiceRequest req = new AsyncWebServiceRequest(ServiceMethod.InsertMeterPassword, null, new Runner() {
            @Override
            public void run(Object o) {
                JSONObject json = (JSONObject) o;
                String status = "";
                try{
                    status = json.get("Status").toString();
                }catch (Exception e){
                    e.printStackTrace();
                    // A null reply or a missing Status field ends the callback without touching
                    // the device.
                    return;
                }

                if(status.toLowerCase().equals("success")) {
                    MyDevices.getInstance().getDevice(mac).setShouldBeSaved(false);
                    Log.e(getClass().getSimpleName(),"Request InsertMeterPassword " + status) ;
                }
            }
        });
        // Arguments reach the request in the order user, meter, password.
        req.execute(user,meter,password);
    }

    public static boolean validEmail(String email){
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
