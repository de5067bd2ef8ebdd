// Stand-in for ksoap2's PropertyInfo: only the members this app calls (name, value and type of
// one request parameter).
package org.ksoap2.serialization;

public class PropertyInfo {
    String name;
    Object value;
    Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The type (WebService passes String.class) is kept; every value is written as its text. */
    public void setType(Object type) {
        this.type = type;
    }
}
