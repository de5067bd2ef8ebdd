// Stand-in for ksoap2's SoapPrimitive: only the members this app calls (toString() is the text of
// the result element).
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
