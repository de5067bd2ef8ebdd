/*
 * Holds the custom C2D message permission name as a constant.
 */
package uk.co.gardaza.btlescan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.example.meters.ble.prod.permission.C2D_MESSAGE";
    }
}
