/*
 * Builds CSV rows one quoted field at a time: each addStuff overload wraps its value in double
 * quotes and appends a comma, so callers concatenate fields and then append newLine.
 */
package uk.co.gardaza.btlescan.util;

public class CsvWriterHelper {
	
	private static final String QUOTE = "\"";

      public static String addStuff(String text) {
        if (null == text) {
            text = "<blank>";
        }
        // Inner double quotes become single quotes so a value cannot close its field early; a null
        // String is written as <blank>.
        text = text.replace(QUOTE, "'");
        return 
        		 QUOTE+
                 text.trim() +
                QUOTE + ",";
    }
      
      public static String addStuff(Integer text) {
          // A null Integer or Long is written as "null" by string concatenation.
          return QUOTE +
                  text +
                 QUOTE + ",";
     }
      
      public static String addStuff(Long text) {
          return QUOTE +
                  text +
                 QUOTE + ",";
     }
      
      public static String addStuff(boolean text) {
          return QUOTE +
                  text +
                 QUOTE + ",";
     }
      
      public static String newLine()
      {
    	  return "\n";
      }
      
}
