/*
 * Keeps the signed-in user's name, a PBKDF2 hash of their password, a permission level and a time
 * limit in the app's default SharedPreferences, and offers generic string read, write and remove
 * by key. Every writer builds an editor from getEditor and calls commit, so each write is stored
 * synchronously and returns only after the disk write. Readers fall back to empty strings or fixed
 * defaults when a key is absent.
 */
package uk.co.gardaza.btlescan.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.util.Utils;

public class SharedPreferencesManager {
    private static final String USER_PASSWORD = "UPASS";
    private static final String PREF_USER_NAME = "username";
    private static final String PERMISSION = "PERMISSION";
    private static final String TIME_LIMIT = "TIME_LIMIT";

    private static SharedPreferences getSharedPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Writes all four user fields in one editor so they are committed together. The plain password
     * is never stored, only hashPassword(userName, password), so later checks must hash with the
     * same user name.
     */
    public static void setUserNamePassword(Context ctx, String userName, String password,int per,long timeLimit) {
        final SharedPreferences.Editor editor = getEditor(ctx);
        editor.putString(PREF_USER_NAME, userName);
        editor.putString(USER_PASSWORD, hashPassword(userName, password));
        editor.putInt(PERMISSION, per);
        editor.putLong(TIME_LIMIT, timeLimit);
        editor.commit();
    }

    /**
     * The password is kept only as a PBKDF2 hash salted with the user name; an offline login
     * compares the hash of what is typed with it.
     */
    public static String hashPassword(String userName, String password) {
        try {
            // Uses 10000 iterations and a 256-bit output, and the salt is the UTF-8 bytes of the
            // user name, so changing the name, the iteration count or the length makes every
            // stored hash stop matching.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), userName.getBytes(StandardCharsets.UTF_8), 10000, 256);
            return Utils.bytesToHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean writeKeyValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = getEditor(context);

        // A null value deletes the key rather than storing null, so getStringByKey then returns
        // "".
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }

        return editor.commit();
    }

    public static boolean removeByKey(Context context, String key) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(key);

        return editor.commit();
    }

    public static String getStringByKey(Context ctx,String Key)
    {
        return  getSharedPreferences(ctx).getString(Key,"");
    }

    public static String[] getUserDetails(Context ctx){
        SharedPreferences s = getSharedPreferences(ctx);
        // The order is fixed: name, password hash, permission, time limit. With nothing stored
        // this yields {"", "", "1", "0"}.
        String[] results = new String[]{
                s.getString(PREF_USER_NAME, "").trim(),
                s.getString(USER_PASSWORD, "").trim(),
                String.valueOf(s.getInt(PERMISSION, 1)),
                String.valueOf( s.getLong(TIME_LIMIT,0))};

        return results;
    }

    public static String getUser(Context ctx){
        SharedPreferences s = getSharedPreferences(ctx);
            return s.getString(PREF_USER_NAME, "");
        }


    private static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPreferences(context).edit();
    }


    /**
     * Uses the application context from App rather than a caller's, so it can be called without a
     * Context.
     */
    public static Map<String, ?> getAllEntries() {
        return getSharedPreferences(App.getContext()).getAll();
    }
}
