// Stand-in for ksoap2's PropertyInfo: only the members this app calls (name, value and type of
// one request parameter).
package org.ksoap2.serialization;

public class PropertyInfo {
    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Not kept: every value is written as its text (WebService passes String.class). */
    public void setType(Object type) {
    }
}
