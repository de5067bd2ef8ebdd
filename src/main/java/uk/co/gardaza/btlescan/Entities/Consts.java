/*
 * Shared constants plus a few mutable global flags: BLE UUIDs, device name prefixes, unit labels,
 * permission levels, intent keys, language codes and a storage path. Several fields are not final,
 * so any code can change them at runtime and every reader in the process sees the change.
 */
package uk.co.gardaza.btlescan.Entities;

import android.os.Environment;

import java.util.Arrays;
import java.util.List;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.R;

public final class Consts {


    public static final int TIME_BETWEEN_REQUEST = 900;
    public static final String NEW_LINE = "\n";
    public static final String ARRAYS_SEPARATOR = "&";
    public static final String ARRAY_SEPARATOR = ",";

    // the first entry is set to the device language at startup
    public static final String[] languagesValues = new String[]{null, "iw", "en"};

    /**
     * Preference key under which App.setup looks up the chosen language code.
     */
    public static final String DEFAULT_LANGUAGE = "DEFAULT_LANGUAGE";


    /**
     * 128-bit forms of 16-bit UUIDs built on the Bluetooth base UUID.
     */
    public static final String GENERAL_SERVICE = "00000077-0000-1000-8000-00805f9b34fb";
    public static final String GENERAL_CLIENT = "00000277-0000-1000-8000-00805f9b34fb";

    /**
     * Stored in lowercase, so a candidate name must be lowercased before it can match.
     */
    public static final List<String> NISKO_DEVICE_NAMES = Arrays.asList("NWW".toLowerCase(), "NUU".toLowerCase(), "NCC".toLowerCase(),
            "NVV".toLowerCase(), "NBLEW".toLowerCase(), "NCelW".toLowerCase(), "NUltr".toLowerCase(), "NBLEV".toLowerCase());

    public static final int[] drawTab = {R.drawable.tab_image_selector_one, R.drawable.tab_image_selector_two,
            R.drawable.tab_image_selector_three, R.drawable.tab_image_selector_four};

    public static final String FILTER = "FILTER";
    public static final String DEMO_DEVICE = "DEMO_DEVICE";

    public static final String TEMPLATE = "Template";


    //Permission levels:
    //Level 1 means permission to log only, level 2 is for operations, level 3 is temporary technician access,
    // level 4 is technician access
    // level 5 will ovveride all other permissions
    public static final int LOG_ONLY = 1;
    public static final int OPERATIONS = 2;
    public static final int TEMPORARY_TECH = 3;
    public static final int TECH = 4;
    public static final int OVVERIDE_ALL_PERMISSION = 5;
    public static final String CFS = "CFS";
    public static final String M3H = "M3H";
    public static final String LS = "LS";
    public static final String GPM = "GPM";
    public static final String ACTION_DATA_CHANGED = "ACTION_DATA_CHANGED";
    public static final String MAK_EXTRA = "MAK_EXTRA";
    public static final String METERID_EXTRA = "METERID_EXTRA";
    public static final String ALERTS_EXTRA = "ALERTS_EXTRA";
    /**
     * Evaluated once, when the class loads, from the external storage root.
     */
    public static final String NBLE_PATH_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/NBLE/";

    /**
     * Labels are built fresh on each call from the current resources, in the same order as
     * languagesValues: device default, Hebrew, English.
     */
    public static String[] getLanguages() {
        return new String[]{App.getContext().getString(R.string.def), App.getContext().getString(R.string.hebrew), App.getContext().getString(R.string.english)};
    }

    public static double AVG_CRITICAL_DEVIATION = 1.3;

    /**
     * Mutable globals; changing one affects every reader in the process.
     */
    public static boolean LOGGER_PERMISSION = true;
    public static boolean PROGRAM_PERMISSION = true;
    public static boolean TECH_PERMISSION = false;
    public static boolean WRITE_LOG = false;
    /**
     * Maximum age in milliseconds of a stored device model. DBHelper discards older entries when
     * it loads.
     */
    public static long TIME_TO_FORGET_FROM_DB = 1039228928L;

    /**
     * Read from the btlescan.telemetry.host system property when it is set, otherwise the built-in
     * fallback host is used.
     */
    public static final String IP_TO_BROADCAST = System.getProperty("btlescan.telemetry.host", "telemetry.example");
    public static final int PORT_TO_BROADCAST = 8998;

    public static boolean OVVERIDE_ALL_PERMISSIONS = false;
    public static final String AF = "af";
    public static final String CUF = "cuf";
    public static final String GAL = "gal";
    public static final String M3 = "m3";
    public static final long TIME_TO_BE_AVAILBLE = 15000;


}
