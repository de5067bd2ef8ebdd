/*
 * Holds one date string and one numeric value as public mutable fields; toString prints both, for
 * example DayValueLog{date='x', value=1.5}.
 */
package uk.co.gardaza.btlescan.Entities;

/**
 * One day's consumption from the logger.
 */
public class DayValueLog {
    public String date;
    public double value;

    public DayValueLog(String date, double value) {
        this.date = date;
        this.value = value;
    }

    @Override
    public String toString() {
        return "DayValueLog{" +
                "date='" + date + '\'' +
                ", value=" + value +
                '}';
    }
}
