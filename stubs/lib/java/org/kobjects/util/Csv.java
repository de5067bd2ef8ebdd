// Stand-in for kobjects' Csv: only the member this app calls. encode() gives one CSV line with no
// line end (LoggerActivity appends "\n" itself).
package org.kobjects.util;

public class Csv {

    /**
     * Joins the values with commas. A value holding a comma, a double quote or a line break is
     * put in double quotes, with each double quote inside doubled. Null is an empty field.
     */
    public static String encode(Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            String field = values[i] == null ? "" : String.valueOf(values[i]);
            if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0
                    || field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0) {
                sb.append('"').append(field.replace("\"", "\"\"")).append('"');
            } else {
                sb.append(field);
            }
        }
        return sb.toString();
    }
}
