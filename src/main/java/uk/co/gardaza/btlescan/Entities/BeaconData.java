/*
 * Plain holder for meter beacon readings. It is filled either from values already decoded or by
 * keeping the raw advertisement bytes without parsing them.
 */
package uk.co.gardaza.btlescan.Entities;

/**
 * A class that represents beacon data.
 */

public class BeaconData {


    private byte length;
    private byte dataType;
    private int customerID;
    private byte unitType;
    private byte frameId;

    private long meterID;

    private long reading;

    private byte factor;

    private byte units;

    private byte meterType;

    private int flow;

    private int meterStatus;

    private int frameNumber;
    private byte nextRx;
    private byte wifiDataLoggerMultiplier;

    /**
     * Twelve logger slots, allocated for every instance.
     */
    private int[] wifiDataLoggerData = new int[12];


    /***** Full buffer ******/
    private byte[] mRawData;


    /**
     * The ledStatus argument is stored as meterStatus.
     */
    public BeaconData(long meterID, long reading, byte factor, byte units,
                      byte meterType, int flow, int ledStatus) {

        this.meterID = meterID;
        this.reading = reading;
        this.factor = factor;
        this.units = units;
        this.meterType = meterType;
        this.flow = flow;
        this.meterStatus = ledStatus;
    }


    /**
     * Keeps the array reference only; every decoded field stays at its default value.
     */
    public BeaconData(byte[] rawBytes) {

        mRawData = rawBytes;

    }


}
