/*
 * Decodes and encodes a valve-control record: byte 0 opcode, byte 1 valve status, and bytes 2-3 a
 * timeout with the low byte first.
 */
package uk.co.gardaza.btlescan.Entities;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceValveController {
	public byte[] rawData;
	public int opcode = NiskoDeviceBLEProtocol.VALVE_CONTROL_WRITE_op;
	public byte valveStatus;
	public int timeOut;

	public NiskoDeviceValveController(){
		rawData = new byte[20];
	}

	/**
	 * Needs at least four bytes.
	 */
	public NiskoDeviceValveController(byte[] rawData) {
		this.rawData = rawData;
		TransformRawToData();
	}

	public void TransformRawToData() {
		this.opcode = rawData[0];
		this.valveStatus = rawData[1];
		this.timeOut = Utils.bytes2UIntBackWard(rawData[2], rawData[3]);
	}

	/**
	 * Builds a new array rather than updating rawData; bytes 4-19 stay 0.
	 */
	public byte[] TransformDataToRaw() {
		byte[] res = new byte[20];
		res[0] = (byte)opcode;
		res[1] = valveStatus;
		res[2] = (byte)timeOut;
		res[3] = (byte)(timeOut >>8);
		return res;
	}

}
