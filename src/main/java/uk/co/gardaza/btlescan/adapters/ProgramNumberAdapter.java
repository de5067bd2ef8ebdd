/*
 * Holds the maximum program count and derives an operations limit as one fifth of it, using
 * integer division.
 */
package uk.co.gardaza.btlescan.adapters;

public final class ProgramNumberAdapter {
    private int MAX_PROGRAMS;
    private int MAX_OPERATIONS;

    public ProgramNumberAdapter() {
        // The default of 20 programs gives 4 operations.
        this(20);
    }

    public ProgramNumberAdapter(int programsCapacityInDevice) {
        this.MAX_PROGRAMS = programsCapacityInDevice;
        this.MAX_OPERATIONS = MAX_PROGRAMS / 5;
    }

    public int getMAX_PROGRAMS() {
        return MAX_PROGRAMS;
    }

    /**
     * Values below 5 are raised to 5; for example, 3 becomes 5, giving 1 operation. The
     * constructor applies no such floor.
     */
    public void setMAX_PROGRAMS(int MAX_PROGRAMS) {
        if (MAX_PROGRAMS < 5)
            MAX_PROGRAMS = 5;
        this.MAX_PROGRAMS = MAX_PROGRAMS;
        this.MAX_OPERATIONS = MAX_PROGRAMS / 5;
    }

    public int getMAX_OPERATIONS() {
        return MAX_OPERATIONS;
    }
}
