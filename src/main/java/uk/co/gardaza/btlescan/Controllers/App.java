/*
 * Application subclass that, at process start, applies the saved or device language to the default
 * locale and the resource configuration. It then exposes process-wide statics: the base context, a
 * shared NiskoDeviceController and the DBHelper singleton. setup runs first. The context must be
 * stored before DBHelper is built, because loading it calls MyDevices.getInstance, which reads
 * App.getContext.
 */
package uk.co.gardaza.btlescan.Controllers;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

import uk.co.gardaza.btlescan.DB.DBHelper;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;

public class App extends Application {
    private static Context mContext;
    private static final NiskoDeviceController niskoDeviceController = new NiskoDeviceController();
    private static DBHelper dbHelper;

    /**
     * Holds the locale chosen in setup and stays null until onCreate runs.
     */
    private static Locale locale = null;

    public static Locale getLocale() {
        return locale;
    }

    public static void setLocale(Locale locale) {
        App.locale = locale;
    }

    @Override
    public void onCreate() {
        setup();
        super.onCreate();
        mContext = getBaseContext();
        dbHelper = DBHelper.getInstance();

    }

    public static NiskoDeviceController niskoDeviceController() {
        return niskoDeviceController;
    }

    public static Context getContext() {
        return mContext;
    }

    public static DBHelper getDbHelper() {
        return dbHelper;
    }

    private void setup() {
        //set default language to device language.
        Consts.languagesValues[0] = Locale.getDefault().getLanguage();
        String lang = SharedPreferencesManager.getStringByKey(this, Consts.DEFAULT_LANGUAGE);
        // A missing or empty stored preference falls back to the device locale. Otherwise the
        // stored code, such as "iw", becomes the locale.
        if (lang == null || lang.isEmpty()) {
            Log.e("lang", "lang not choosed");
            setLocale(Locale.getDefault());
        } else {
            setLocale(new Locale(lang));
        }
        Locale locale = getLocale();
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        // The locale and the layout direction are set together, so right-to-left languages flip
        // the layout along with the strings.
        config.locale = locale;
        config.setLayoutDirection(locale);

        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }
}
