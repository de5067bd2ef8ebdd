/*
 * Holds the device settings: a base gear value, three gear bytes and three flow values, kept both
 * as fields and as a 20-byte record. Decoding goes through the byte-array constructor. Encoding
 * goes through the value constructor, which writes opcode PARAMS_WRITE_op into byte 0. Byte 0 of a
 * decoded record is never read.
 */
package uk.co.gardaza.btlescan.Entities;

import android.util.Log;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceSettingsParams {
	private byte[] mRawData;
	private long basegear;
	private int gear1;
	private int gear2;
	private int gear3;
	private long flow1;
	private long flow2;
	private long flow3;

	public NiskoDeviceSettingsParams(byte[] mrawData,long basegear, int gear1, int gear2, int gear3, long flow1, long flow2, long flow3) {
		this.mRawData = mrawData;
		this.basegear = basegear;
		this.gear1 = gear1;
		this.gear2 = gear2;
		this.gear3 = gear3;
		this.flow1 = flow1;
		this.flow2 = flow2;
		this.flow3 = flow3;
		Log.e("params created",asString());
	}

	public NiskoDeviceSettingsParams() {
		mRawData = new byte[20];
	}

	/**
	 * Needs at least 20 bytes. Bytes 1-4, 8-11, 12-15 and 16-19 are four-byte values, and bytes
	 * 5-7 are single gear bytes. Those widen as signed, so 0xFF gives -1.
	 */
	public NiskoDeviceSettingsParams(byte[] data){
		this(data, Utils.convert4ByteToUintBackWard(data[1], data[2], data[3], data[4]), data[5], data[6], data[7], Utils.convert4ByteToUintBackWard(data[8], data[9], data[10], data[11]), Utils.convert4ByteToUintBackWard(data[12], data[13], data[14], data[15]), Utils.convert4ByteToUintBackWard(data[16], data[17], data[18],data[19]));
	}

	public NiskoDeviceSettingsParams(long basegear, int gear1, int gear2, int gear3, long flow1, long flow2, long flow3) {
		// Delegating first logs and stores a zero buffer, which the next line replaces with the
		// encoded record.
		this(new byte[20], basegear, gear1, gear2, gear3, flow1, flow2, flow3);
		mRawData = ParamsToRawData(basegear, gear1, gear2, gear3, flow1, flow2, flow3);
	}

	/**
	 * Each long value is cast to int before encoding, so only its low 32 bits reach the four
	 * bytes.
	 */
	private byte[] ParamsToRawData(long basegear, int gear1, int gear2, int gear3, long flow1, long flow2, long flow3) {
		byte[] newParams = new byte[20];
		newParams[0] = NiskoDeviceBLEProtocol.PARAMS_WRITE_op;

		byte[] basegearBytes = Utils.IntToCustomBytes((int) basegear,4);
		newParams[1] = basegearBytes[0];
		newParams[2] = basegearBytes[1];
		newParams[3] = basegearBytes[2];
		newParams[4] = basegearBytes[3];

		newParams[5] = (byte) gear1;
		newParams[6] = (byte) gear2;
		newParams[7] = (byte) gear3;

		byte[] flowBytes = Utils.IntToCustomBytes((int) flow1,4);
		newParams[8] = flowBytes[0];
		newParams[9] = flowBytes[1];
		newParams[10] = flowBytes[2];
		newParams[11] = flowBytes[3];

		flowBytes = Utils.IntToCustomBytes((int) flow2,4);
		newParams[12] = flowBytes[0];
		newParams[13] = flowBytes[1];
		newParams[14] = flowBytes[2];
		newParams[15] = flowBytes[3];

		flowBytes = Utils.IntToCustomBytes((int) flow3,4);
		newParams[16] = flowBytes[0];
		newParams[17] = flowBytes[1];
		newParams[18] = flowBytes[2];
		newParams[19] = flowBytes[3];

		return  newParams;
	}



	public byte[] getmRawData() {
		return mRawData;
	}

	public long getBasegear() {
		return basegear;
	}

	public int getGear1() {
		return gear1;
	}

	public int getGear2() {
		return gear2;
	}

	public int getGear3() {
		return gear3;
	}

	public long getFlow1() {
		return flow1;
	}

	public long getFlow2() {
		return flow2;
	}

	public long getFlow3() {
		return flow3;
	}

	public String asString(){
		return basegear + "," +
				gear1 + "," +
				gear2+ "," +
				gear3+ "," +
				flow1+ "," +
				flow2+ "," +
				flow3;
	}
}
