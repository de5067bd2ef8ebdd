// Stand-in for ksoap2's SoapEnvelope: only the members this app calls (the SOAP 1.1 version
// constant).
package org.ksoap2;

public class SoapEnvelope {
    /** SOAP 1.1, the only version this stand-in writes. */
    public static final int VER11 = 110;

    public SoapEnvelope(int version) {
    }
}
