/*
 * Models one scanned meter advertisement. The main constructor takes a device address and raw
 * advertisement bytes, asks NiskoDeviceBLEProtocol where the payload starts, and reads the
 * frame-ID byte there to choose how the device ID, flow and alert status are decoded. The offsets
 * chosen there (offsetPayload, offsetForAlerts) are kept on the object, and later calls such as
 * getStatusNumber and the unit conversions index mRawData through them again. mergeUserDevice
 * merges stored user data in by address. updatedTime, stamped at construction, drives isOffline,
 * and the display helpers build Spanned text with size and superscript spans.
 */
package uk.co.gardaza.btlescan.Entities;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import uk.co.gardaza.btlescan.util.StatusAlert;
import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceGeneralData implements Cloneable {
    private final static String TAG = NiskoDeviceGeneralData.class.getSimpleName();
    private String rawName;
    private String mak;
    private String mInternNameDevice;
    private byte frameId;

    private byte[] mRawData;
    private String countUnits,flowUnits;
    private long mDeviceID;
    private long mCWAccumulator;
    private long flow;
    private double mFactor;
    /**
     * Starts empty; the negative frame-ID cases of the main constructor never fill it, so for
     * those frames it stays empty.
     */
    private List<StatusAlert.StatAlert> mMeterStatus = new ArrayList<>() ;
    private long updatedTime;
    private int rssi;

    public int getDevicePassword() {
        return devicePassword;
    }

    /**
     * Defaults to 65535 until mergeUserDevice or setDevicePassword replaces it; authentication
     * compares against this value.
     */
    private int devicePassword=65535;
    private  String deviceName="";

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName=deviceName;
    }

    /**
     * Index of the frame-ID byte as reported by the protocol, moved back by 4 for frame 0x09; it
     * stays 0 for objects not built from a frame.
     */
    private int offsetPayload;
    /**
     * Extra shift applied only to alert and status reads; it is nonzero only for frame 0x09.
     */
    private int offsetForAlerts=0;
/*-----------------------------------------------------------------------------------------------*/
/*-------------------------------------Getters&Setters-------------------------------------------*/
/*-----------------------------------------------------------------------------------------------*/
    public String getRawName() {
        return rawName;
    }

    public void setRawName(String rawName) {
        this.rawName = rawName;
    }
    public void setmRawData(byte[] mRawData) {
        this.mRawData = mRawData;
    }
    /**
     * Copies the name and password only when the addresses are equal under case-sensitive
     * String.equals.
     */
    public void mergeUserDevice(UserDevice userDevice) {
        if(mak.equals(userDevice.getMak())){
            deviceName = userDevice.getDeviceName();
            devicePassword = userDevice.getPassword();
        }
    }

    public byte getFrameId() {
        return frameId;
    }

    public void setCountUnits(String mCountUnit) {
        this.countUnits = mCountUnit;
    }

    public void setmDeviceID(long mDeviceID) {
        this.mDeviceID = mDeviceID;
    }

    public long getmCWAccumulator() {
        return mCWAccumulator;
    }

    public void setmCWAccumulator(long mCWAccumulator) {
        this.mCWAccumulator = mCWAccumulator;
    }

    public double getFlow() {
        return flow;
    }

    /**
     * Takes an int although the field is a long, and getFlow widens the value to a double.
     */
    public void setFlow(int flow) {
        this.flow = flow;
    }

    public void setmFactor(double mFactor) {
        this.mFactor = mFactor;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
    public void setMak(String mak){
        this.mak=mak;
    }
    public byte[] getmRawData() {
        return mRawData;
    }

    public String getCountUnits() {
        return countUnits;
    }
    public String getFlowUnits(){ return flowUnits;}

    public long getmDeviceID() {
        return mDeviceID;
    }

    public double getmFactor() {
        return mFactor;
    }

    public List<StatusAlert.StatAlert> getmMeterStatus() {
        return mMeterStatus;
    }

    public String getStatusAsString(){
        return StatusAlert.StatToString(mMeterStatus);
    }

    public void setmMeterStatus(List<StatusAlert.StatAlert> mMeterStatus) {
        this.mMeterStatus = mMeterStatus;
    }

    public void setmInternNameDevice(String mInternNameDevice) {
        this.mInternNameDevice = mInternNameDevice;
    }

    /*-----------------------------------------------------------------------------------------------*/
/*-------------------------------------Constructors----------------------------------------------*/
/*-----------------------------------------------------------------------------------------------*/
    public NiskoDeviceGeneralData(){
         // Gives each string field an empty value and stamps updatedTime with the current time;
         // the other constructors call this first and then overwrite what they parse.
         deviceName="";
        rawName ="";
        updatedTime = System.currentTimeMillis();
        mak = "";
        mInternNameDevice = "";
        mRawData = new byte[30];
        countUnits = "";
        flowUnits="";
        devicePassword = 65535;
        offsetForAlerts = 0;

    }

    /**
     * Uses only the scan address and advertised name, so name must be non-null for trim. No
     * payload is parsed, and mRawData stays the zero 30-byte array.
     */
    public NiskoDeviceGeneralData(String address,String name) {
        this();
        mak=address;
        rawName = name.trim();
        mInternNameDevice = NiskoDeviceBLEProtocol.getNiskoDeviceNameByAdv(rawName);

    }

    public NiskoDeviceGeneralData(String MAK, byte [] data, int rssi) {
        this(MAK, data);
        this.rssi =rssi;
    }
    /* main constructor */
    public NiskoDeviceGeneralData(String MAK, byte[] data) {
        this();
        mRawData=data;
        mak = MAK;
        // The payload offset and frame ID are read first because every decode below indexes
        // mRawData from offsetPayload.
        offsetPayload=NiskoDeviceBLEProtocol.getOffsetPayLoadData(data);
        frameId=data[offsetPayload];
        rawName =new String(NiskoDeviceBLEProtocol.getDeviceNameInBytes(mRawData)).trim();
        mInternNameDevice = NiskoDeviceBLEProtocol.getNiskoDeviceNameByAdv(rawName);
        // frameId is a signed byte, so the negative cases match frame bytes with the top bit set.
        // Only frame 0x09 and the default branch fill mMeterStatus; the negative cases pass true
        // to calcFlow and leave the status list empty.
        switch (frameId){
            case 0x09:
                mDeviceID = NiskoDeviceBLEProtocol.getMeterIdFromMAK(mak);
                // The shifted offset is also used by the shared decodes after the switch, and
                // later by getStatusNumber and the unit conversions.
                offsetPayload -= 4;
                // frame 9 carries its alert fields two bytes further on
                offsetForAlerts=2;
                flow = NiskoDeviceBLEProtocol.calcFlow(mRawData,offsetPayload,false);
                mMeterStatus = NiskoDeviceBLEProtocol.calculateAlertsStatus(mRawData,offsetPayload+offsetForAlerts);
                break;
            default:
                mDeviceID = NiskoDeviceBLEProtocol.calcDeviceId(mRawData,offsetPayload);
                flow = NiskoDeviceBLEProtocol.calcFlow(mRawData,offsetPayload,false);
                mMeterStatus = NiskoDeviceBLEProtocol.calculateAlertsStatus(mRawData,offsetPayload);
                break;
            case -17:
            case -14:
            case -2:
                mDeviceID = NiskoDeviceBLEProtocol.calcDeviceId(mRawData,offsetPayload);
                flow = NiskoDeviceBLEProtocol.calcFlow(mRawData,offsetPayload,true);
                break;
            case -16:
            case -15:
            case -1:
                // These frames take the ID from the address rather than from the payload.
                mDeviceID = NiskoDeviceBLEProtocol.getMeterIdFromMAK(mak);
                flow = NiskoDeviceBLEProtocol.calcFlow(mRawData,offsetPayload,true);
                break;

        }

        // Runs for every frame ID, using the offset as the switch left it.
        mCWAccumulator = NiskoDeviceBLEProtocol.calcCWAccumulator(mRawData,offsetPayload);
        countUnits = NiskoDeviceBLEProtocol.getCountUnit(mRawData,offsetPayload);
        flowUnits=NiskoDeviceBLEProtocol.getFlowUnits(mRawData,offsetPayload);
        mFactor = NiskoDeviceBLEProtocol.calcFactor(mRawData,offsetPayload);
        Log.e(TAG,toString());

    }

    /**
     * Copies stored values directly without parsing, so offsetPayload and offsetForAlerts stay 0
     * and getStatusNumber reads from the start of mrawdata.
     */
    public NiskoDeviceGeneralData(String mNameDevice, String mak, byte[] mrawdata, String mCountUnit, long mDeviceID,
            int mCWAccumulator, double mFactor, List<StatusAlert.StatAlert> mMeterStatus) {
        this();
        mRawData = mrawdata;
        mInternNameDevice = mNameDevice;
        this.mak = mak;
        countUnits = mCountUnit;
        this.mDeviceID = mDeviceID;
        this.mCWAccumulator = mCWAccumulator;
        this.mFactor = mFactor;
        this.mMeterStatus = mMeterStatus;
    }

    public int getOffsetPayload() {
        return offsetPayload;
    }
    public int getStatusNumber(){
        // Reads a two-byte status word at payload offset plus alert shift plus Status_offset,
        // passing the lower-index byte first; it throws if the array is too short.
        int addrlow=offsetPayload+offsetForAlerts+NiskoDeviceBLEProtocol.Status_offset;
            return Utils.bytes2UIntBackWard(mRawData[addrlow],mRawData[addrlow+1]);
    }

    public String toString() {
        return "NiskoDeviceGeneralData{" +
                "rawName='" + rawName + '\'' +
                ", mak='" + mak + '\'' +
                ", mInternNameDevice='" + mInternNameDevice + '\'' +
                ", frameId=" + frameId +
                ", mRawData=" + Arrays.toString(mRawData) +
                ", countUnits='" + countUnits + '\'' +
                ", flowUnits='" + flowUnits + '\'' +
                ", mDeviceID=" + mDeviceID +
                ", mCWAccumulator=" + mCWAccumulator +
                ", flow=" + flow +
                ", mFactor=" + mFactor +
                ", mMeterStatus=" + mMeterStatus +
                ", updatedTime=" + updatedTime +
                ", rssi=" + rssi +
                ", devicePassword=" + devicePassword +
                ", deviceName='" + deviceName + '\'' +
                ", offsetPayload=" + offsetPayload +
                '}';
    }
    public Spanned getPublishName(String prefix){
       SpannableString name;
       // With no stored name, only the prefix and ID appear, unstyled.
       if(deviceName.isEmpty())
           name = new SpannableString(prefix + mDeviceID);
       else {
           name = new SpannableString(prefix + deviceName + " (" + mDeviceID + ")");
           // For prefix "M:", name "Tap" and ID 42 the text is "M:Tap (42)", and the span covers "
           // (42)" (indices 5 to 10) at 75% size.
           name.setSpan(new RelativeSizeSpan(0.75f), prefix.length()+deviceName.length(), name.length(), 0);
       }
        return  name;
   }

    /**
     * Object.clone copies field values, so the copy shares mRawData and mMeterStatus with this
     * object; since the class implements Cloneable, the catch only guards.
     */
    public NiskoDeviceGeneralData deepClone() {
        try {
            return (NiskoDeviceGeneralData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getMak() {
        return mak;
    }

    public String getmInternNameDevice() {
        return mInternNameDevice;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public int getRssi() {
        return rssi;
    }

    /*-----------------------------------------------------------------------------------------------*/
    /*-------------------------------------Calculation-----------------------------------------------*/
    /*-----------------------------------------------------------------------------------------------*/

    public double getFactoredAccumulator(){
        // Formats to at most eight decimals with US symbols so the dot separator parses with
        // Double.parseDouble in any locale; 12.3456789012 becomes 12.3456789.
        return Double.parseDouble(new DecimalFormat("#.########", DecimalFormatSymbols.getInstance(Locale.US)).format(NiskoDeviceBLEProtocol.factorEquation(mCWAccumulator,mFactor)));
    }


    public double getFactoredUnits (int unit){
        return NiskoDeviceBLEProtocol.factorEquation(unit,mFactor);
    }

    public double getUnfactoredUnits (double factoredUnit){
        return NiskoDeviceBLEProtocol.unfactorEquation(factoredUnit,mFactor);
    }

    public Spanned addStyledUnits(String prefix){
        String total = prefix + " "+ countUnits;
        SpannableString name = new SpannableString(total);
        int start= prefix.length()+1;
        // The units shrink to 70%. For Consts.M3, every unit character after the first is also
        // raised as superscript. With prefix "5" and units "abc", start is 2 and the size span
        // covers indices 2 to 5.
        name.setSpan(new RelativeSizeSpan(0.7f), start, start+countUnits.length(), 0);
       if (countUnits.equals(Consts.M3))
            name.setSpan(new SuperscriptSpan(), start+1, start+countUnits.length(), 0);
        return name;
    }

    public Spanned addStyledUnits(){
        return addStyledUnits("");
    }

    public long convertFlowToMeterUnits (double flow){
        // Passes the upper four bits of the meter-units byte, so 0x35 gives 3; the shift acts on a
        // signed byte, so the sign carries through.
        return NiskoDeviceBLEProtocol.convertFlowToMeterUnits(flow, mRawData[offsetPayload + NiskoDeviceBLEProtocol.MeterUnits_offset] >>4, mFactor);
    }

    public double convertMeterUnitsToFlow (long meterUnit){
        return NiskoDeviceBLEProtocol.convertMeterUnitsToFlow(meterUnit, mRawData[offsetPayload + NiskoDeviceBLEProtocol.MeterUnits_offset] >>4, mFactor);
    }
    public boolean hasCorrectAddress(){
        // Accepts any non-null address longer than 10 characters without checking its format.
        return mak!=null && mak.length()>10;
    }
    public boolean isOffline(){
       // Uses the absolute difference, so a timestamp more than the limit in the future also
       // counts as offline.
       return Math.abs(System.currentTimeMillis() - updatedTime)>Consts.TIME_TO_BE_AVAILBLE;
    }
    public boolean authentication(int password) {
        Log.e(TAG,"device password check");
        // Matches only the stored password, which is 65535 unless it has been set or merged.
        return devicePassword==password;
    }

    public void setDevicePassword(int devicePassword) {
        this.devicePassword = devicePassword;
    }
}
