/*
 * Holds one irrigation program as a 20-byte device record (mRawData) together with decoded fields,
 * and keeps the two in step. Records coming from the device are parsed by RawToData in the
 * byte-array constructor. Records built from separate values are encoded by DataToRaw in the field
 * constructor. Most setters then patch both the field and its byte in place, so the array returned
 * by getmRawData is ready to send. Byte 15 carries the status bits, and an empty program is the
 * all-0xFF template from getEmptyRawProgram.
 */
package uk.co.gardaza.btlescan.Entities;

import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceProgram {
	private static final String TAG = NiskoDeviceProgram.class.getSimpleName();
	/**
	 * Joins the start and end dates in getmSeason, and setSeason splits on the same text, so the
	 * two must stay alike.
	 */
	private static final String seasonDelim = " - ";

	/**
	 * Layout: 0 opcode, 1 program number, 2/3 start month/day, 4/5 end month/day, 6/7 working
	 * days, 8 repeat, 9/10 minutes/hour, 11-12 quantity, 13-14 duration, 15 status, 16-17 and
	 * 18-19 remaining values; two-byte values have the low byte first.
	 */
	private byte[] mRawData = new byte[20];

	private int opcode;
	private int programNumber;
	private int startDateDay;
	private int startDateMM;
	private int endDateDay;
	private int endDateMM;
	/**
	 * Index i is bit i of byte 6; workingDaysToRaw reads indexes 0 to 6, so any array stored here
	 * needs at least seven entries.
	 */
	private boolean[] workingDays = new boolean[7];
	private int mRepeateEveryXdays;

	private int startTimeHH;
	private int startTimeMins;

	private int mQuantity;
	private int mDuration;

	private boolean isActive = true;
	private boolean isEmpty = true;
	private boolean isEnable = false;

	/**
	 * Filled only from bytes 16-19 in RawToData and never written back to the record; -1 means the
	 * pair was reported as an empty field.
	 */
	private int quantityRemain;
	private int timeRemain;


	private long solonoidId;
	private int timeout;

	public NiskoDeviceProgram() {
	}

	/**
	 * Keeps the caller's array as the live record, so later setters write into it.
	 */
	public NiskoDeviceProgram(byte[] rawData,boolean checkIfSeasonEmpty){
		this();
		mRawData = rawData;
		RawToData();
		// The season check only ever turns a program empty; a day outside 1..31 or a month outside
		// 1..12 (0xFF reads as -1) is enough. It changes the flag, not the bytes.
		if(checkIfSeasonEmpty && !isEmpty)
			isEmpty = IsSeasonEmpty(mRawData[3],mRawData[2],mRawData[5],mRawData[4]);
	}

	public NiskoDeviceProgram(int opcode, int programNumber, int startDateDay,
							  int startDateMM, int endDateDay, int endDateMM, boolean[] workingDays,
							  int mRepeateEveryXdays, int startTimeHH, int startTimeMins,
							  int mQuantity, int mDuration, boolean isActive,
							  boolean isEmpty, boolean isEable) {
		this();
		this.opcode = opcode;
		this.programNumber = programNumber;
		this.startDateDay = startDateDay;
		this.startDateMM = startDateMM;
		this.endDateDay = endDateDay;
		this.endDateMM = endDateMM;
		this.workingDays = workingDays;
		this.mRepeateEveryXdays = mRepeateEveryXdays;
		this.startTimeHH = startTimeHH;
		this.startTimeMins = startTimeMins;
		this.mQuantity = mQuantity;
		this.mDuration = mDuration;
		this.isActive = isActive;
		this.isEmpty = isEmpty;
		this.isEnable = isEable;

		// Without this call the record would stay as the zero-filled array from the field
		// initializer.
		DataToRaw();
	}

	private void RawToData(){
		// Any other length leaves every field at its default, so isEmpty stays true.
		if(mRawData != null && mRawData.length == 20){
			this.opcode = mRawData[0];
			this.programNumber = mRawData[1];

			// status byte: low two bits encode empty / enabled / active
			isEmpty = ((mRawData[15] & 0x03) == 0x02);
			// Example: 0xFA has low bits 10, so it is empty, not enabled and not active; 0xFB has
			// 11, so it is enabled and active.
			isEnable = ((mRawData[15] & 0x01) == 0x01);
			isActive = ((mRawData[15] & 0x03) == 0x03);


			if(isEmpty){
				// Swapping in the template makes every field below read as -1, whatever the device
				// sent. Only the opcode is kept, and the program number is copied from byte 1.
				mRawData = getEmptyRawProgram(programNumber);
				mRawData[0] = (byte) opcode;
			}

			this.startDateDay = mRawData[3];
			this.startDateMM = mRawData[2];
			this.endDateDay = mRawData[5];
			this.endDateMM = mRawData[4];

			this.workingDays = parseWorkingDays(new byte[]{mRawData[6],mRawData[7]});

			this.mRepeateEveryXdays = mRawData[8];
			this.startTimeHH = mRawData[10];
			this.startTimeMins = mRawData[9];

			// Returns -1 when NiskoDeviceBLEProtocol.isEmptyField reports the pair; otherwise
			// Utils.bytes2UIntBackWard joins the two bytes.
			this.mQuantity = NiskoDeviceBLEProtocol.isEmptyField(mRawData[11], mRawData[12]) ? -1 : Utils.bytes2UIntBackWard(mRawData[11],mRawData[12]);

			this.mDuration = NiskoDeviceBLEProtocol.isEmptyField(mRawData[13], mRawData[14]) ? -1 : Utils.bytes2UIntBackWard(mRawData[13],mRawData[14]);

			this.quantityRemain = NiskoDeviceBLEProtocol.isEmptyField(mRawData[16], mRawData[17]) ? -1 : Utils.bytes2UIntBackWard(mRawData[16],mRawData[17]);

			this.timeRemain = NiskoDeviceBLEProtocol.isEmptyField(mRawData[18], mRawData[19]) ? -1 : Utils.bytes2UIntBackWard(mRawData[18],mRawData[19]);
		}
	}

	private boolean IsSeasonEmpty(int sdd, int sMM, int edd, int eMM) {
		if(!Utils.isBetween(1, sdd, 31) ||
				!Utils.isBetween(1, sMM, 12) ||
				!Utils.isBetween(1, edd, 31) ||
				!Utils.isBetween(1, eMM, 12))
			return true;
		return false;
	}

	/**
	 * Always starts from a new array, so the remaining-value bytes 16-19 end up 0 on the non-empty
	 * path.
	 */
	public void DataToRaw(){
		mRawData = new byte[20];

		if(isEmpty){
			mRawData = getEmptyRawProgram(programNumber);
			mRawData[0] = (byte) opcode;
		}
		else{
			mRawData[0] = (byte) opcode;
			mRawData[1] = (byte) programNumber;

			mRawData[3] = (byte) startDateDay;
			mRawData[2] = (byte) startDateMM;

			mRawData[5] = (byte) endDateDay;
			mRawData[4] = (byte) endDateMM;

			mRawData[6] = (byte) workingDaysToRaw(workingDays);
			// Byte 7 is always written as 0xFF; parseWorkingDays reads only byte 6.
			mRawData[7] = -1;

			mRawData[8] = (byte) mRepeateEveryXdays;

			mRawData[10] = (byte) startTimeHH;
			mRawData[9] = (byte)startTimeMins;

			mRawData[11] = (byte) mQuantity;
			mRawData[12] = (byte) (mQuantity>>8);

			mRawData[13] = (byte) mDuration;
			mRawData[14] = (byte) (mDuration>>8);

			// Each setter clears the two low status bits before setting its own, so the last call
			// decides. Here the result is 11 when active and 01 otherwise.
			setEmpty(isEmpty);
			setEnable(isEnable);
			setActive(isActive);
		}
	}

	/**
	 * Example: days 0 and 2 set gives 1 + 4 = 5.
	 */
	private int workingDaysToRaw(boolean[] days) {
		int num =0;
		for (int i = 0; i < 7; i++) {
			if(days[i])
				num |= (int)Math.pow(2,i);
		}
		Log.e(TAG, "workingDaysToRaw num = " + num);
		return num;
	}

	public String getmSeason() {
		String season = getStartDate() + seasonDelim + getEndDate();
		// With both dates missing the text is just " - ", which is three characters, so the method
		// returns "".
		if(season.length() < 7)
			season = "";
		return season;
	}

	public void setSeason(String season) {
		// A blank season, or one without the " - " delimiter, clears both dates as in the empty
		// program, so getmSeason gives "" again.
		String[] dates = season.split(seasonDelim);
		if (dates.length < 2) {
			setStartDate((byte) -1, (byte) -1);
			setEndDate((byte) -1, (byte) -1);
			return;
		}
		setStartDate(dates[0].trim());
		setEndDate(dates[1].trim());
	}

	private boolean[] parseWorkingDays(byte[] workingsDays) {
		boolean[] result = new boolean[7];
		int days = workingsDays[0];

		// 0xFF arrives as -1 and means no days; otherwise byte 0x05 yields days 0 and 2.
		if(days == -1)
			return result;

		for (int i = 0; i < 7; i++) {
			if((days & 0x01) == 1){
				result[i] = true;
			}
			days >>=1;
		}
		return result;
	}

	public int getmRepeateEveryXdays() {
		return mRepeateEveryXdays;
	}

	public void setmRepeateEveryXdays(int mRepeateEveryXdays) {
		this.mRepeateEveryXdays = mRepeateEveryXdays;
		mRawData[8] = (byte) mRepeateEveryXdays;
	}

	public int getmQuantity() {
		return mQuantity;
	}

	public void setmQuantity(int mQuantity) {
		// A negative quantity is stored as 65535, so both bytes become 0xFF.
		if(mQuantity < 0)
			mQuantity = 65535;
		this.mQuantity = mQuantity;
		mRawData[11] = (byte) mQuantity;
		mRawData[12] = (byte) (mQuantity>>8);
	}

	public int getmDuration() {
		return mDuration;
	}

	public void setmDuration(int mDuration) {
		// There is no mapping for negative values here; -1 still writes 0xFF 0xFF, because both
		// the cast and the shift keep the sign bits.
		this.mDuration = mDuration;
		mRawData[13] = (byte) mDuration;
		mRawData[14] = (byte) (mDuration>>8);
	}
	public String getStartTime() {
		// The empty template's 0xFF bytes decode as -1, so an empty program shows no start time.
		if(startTimeHH < 0 || startTimeMins < 0)
			return "";
		return Utils.TimeToFormat(startTimeHH, startTimeMins);
	}

	public int getOpcode() {
		return opcode;
	}

	public void setOpcode(int opcode) {
		this.opcode = opcode;
		mRawData[0] = (byte) opcode;
	}

	public int getProgramNumber() {
		return programNumber;
	}

	public void setProgramNumber(int programNumber) {
		this.programNumber = programNumber;
		mRawData[1] = (byte) programNumber;
	}

	public int getStartDateDay() {
		return startDateDay;
	}

	public void setStartDateDay(int startDateDay) {
		this.startDateDay = startDateDay;
		mRawData[3] = (byte) startDateDay;
	}

	@Override
	public String toString() {
		return "NiskoDeviceProgram{" +
				"mRawData=" + Arrays.toString(mRawData) +
				", opcode=" + opcode +
				", programNumber=" + programNumber +
				", startDateDay=" + startDateDay +
				", startDateMM=" + startDateMM +
				", endDateDay=" + endDateDay +
				", endDateMM=" + endDateMM +
				", workingDays=" + Arrays.toString(workingDays) +
				", mRepeateEveryXdays=" + mRepeateEveryXdays +
				", startTimeHH=" + startTimeHH +
				", startTimeMins=" + startTimeMins +
				", mQuantity=" + mQuantity +
				", mDuration=" + mDuration +
				", isActive=" + isActive +
				", isEmpty=" + isEmpty +
				", isEnable=" + isEnable +
				", quantityRemain=" + quantityRemain +
				", timeRemain=" + timeRemain +
				'}';
	}

	public int getStartDateMM() {
		return startDateMM;
	}

	public void setStartDateMM(int startDateMM) {
		this.startDateMM = startDateMM;
		mRawData[2] = (byte) startDateMM;
	}

	public int getEndDateDay() {
		return endDateDay;
	}

	public void setEndDateDay(int endDateDay) {
		this.endDateDay = endDateDay;
		mRawData[5] = (byte) endDateDay;
	}

	public int getEndDateMM() {
		return endDateMM;
	}

	public void setEndDateMM(int endDateMM) {
		this.endDateMM = endDateMM;
		mRawData[4] = (byte) endDateMM;
	}

	public int getStartTimeHH() {
		return startTimeHH;
	}

	public void setStartTimeHH(int startTimeHH) {
		this.startTimeHH = startTimeHH;
		mRawData[10] = (byte) startTimeHH;
	}

	public int getStartTimeMins() {
		return startTimeMins;
	}

	public void setStartTimeMins(int startTimeMins) {
		this.startTimeMins = startTimeMins;
		mRawData[9] = (byte) startTimeMins;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean active) {
		isActive = active;
		resetStat();
		// True leaves status low bits 11 and false leaves 01; the upper bits are forced to 1
		// either way.
		mRawData[15] = isActive ? (byte) (mRawData[15] | 0xFB) : (byte) (mRawData[15] | 0xF9);
	}


	public boolean isEmpty() {
		return isEmpty;
	}

	public void setEmpty(boolean empty) {
		isEmpty = empty;
		resetStat();
		// True gives low bits 10, which RawToData decodes as empty; false gives 01.
		mRawData[15] = isEmpty ? (byte) (mRawData[15] | 0x02) : (byte) (mRawData[15] | 0xF9);
	}

	private void resetStat() {
		// Clears only bits 0 and 1, leaving the other status bits as they were.
		mRawData[15] = (byte) (mRawData[15] & 0xFC);
	}

	public boolean isEnable() {
		return isEnable;
	}

	public void setEnable(boolean enable) {
		isEnable = enable;
		resetStat();
		// True gives low bits 01; false leaves them 00 after the reset.
		mRawData[15] = isEnable ? (byte) (mRawData[15] | 0xf9) : (byte) (mRawData[15] & 0xFE);
	}

	public int getQuantityRemain() {
		return quantityRemain;
	}

	public void setQuantityRemain(int quantityRemain) {
		this.quantityRemain = quantityRemain;
	}

	public int getTimeRemain() {
		return timeRemain;
	}

	public void setTimeRemain(int timeRemain) {
		this.timeRemain = timeRemain;
	}

	public void setStartTime(String startTime) {
		int[] starttime = Utils.FormatToTime(startTime);
		// Element 0 goes to the hour byte (10) and element 1 to the minutes byte (9).
		setStartTimeHH(starttime[0]);
		setStartTimeMins(starttime[1]);
	}

	public boolean[] getWorkingDays() {
		return workingDays;
	}

	/**
	 * Only replaces the array; bytes 6 and 7 keep their old values until DataToRaw or the boolean
	 * overload runs. Any non-zero entry counts as a working day.
	 */
	public void setWorkingDays(int[] workingDays) {
		this.workingDays = new boolean[workingDays.length];
		for (int i = 0; i < workingDays.length; i++) {
			if (workingDays[i] != 0) {
				this.workingDays[i] = true;
			}
		}
	}

	public void setWorkingDays(boolean[] workingDays) {
		this.workingDays = workingDays;
		// The caller's array is kept, so changing it later changes the field but not byte 6.
		mRawData[6] = (byte) workingDaysToRaw(this.workingDays);
		mRawData[7] = -1;
	}

	public byte[] getmRawData() {
		// Returns the live record, so writes to it bypass the decoded fields.
		return mRawData;
	}

	public void setmRawData(byte[] mRawData) {
		// Replaces the record without re-parsing, so the fields keep their old values.
		this.mRawData = mRawData;
	}

	public static byte[] getEmptyRawProgram(int indexProgram){
		byte[] emptyProgram = new byte[20];
		emptyProgram[0] = NiskoDeviceBLEProtocol.PROGRAMS_READ_op;
		emptyProgram[1] = (byte) indexProgram;
		for (int j = 2; j < 20; j++) {
			emptyProgram[j] = -1;
		}
		// Low bits 10 mark the template as empty when RawToData decodes it.
		emptyProgram[15] = (byte) 0xFA;
		return emptyProgram;
	}
	public static NiskoDeviceProgram getEmptyProgram(int indexProgram){
		// Passes false because the season bytes are already 0xFF and the flag is already empty.
		return new NiskoDeviceProgram(getEmptyRawProgram(indexProgram), false);
	}

	public String getStartDate() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);

		String res = "";
		if(Utils.isBetween(1,startDateDay,31) && Utils.isBetween(1,startDateMM,12)){
			// Uses the current year with a zero-based month. Calendar is lenient by default, so
			// day 31 in a 30-day month rolls over into the next month.
			calendar.set(year,startDateMM -1, startDateDay);
			res = Utils.getLocalDateShortFormatted(calendar.getTime());
		}
		return res;
	}

	public String getEndDate() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);

		String res = "";
		if(Utils.isBetween(1,endDateDay,31) && Utils.isBetween(1,endDateMM,12)){
			// a season that ends before it starts wraps into the next year
			if((endDateMM < startDateMM) || ((endDateMM == startDateMM) && (endDateDay < startDateDay)))
				year += 1;
			calendar.set(year,endDateMM -1, endDateDay);
			res = Utils.getLocalDateShortFormatted(calendar.getTime());
		}
		return res;
	}

	public void setStartDate(String startDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Utils.parseLocalDateShortFormatted(startDate));
		startDateDay = calendar.get(Calendar.DAY_OF_MONTH);
		// The parsed year is dropped; only day and month are stored.
		startDateMM = calendar.get(Calendar.MONTH) + 1;
		mRawData[3] = (byte) startDateDay;
		mRawData[2] = (byte) startDateMM;
	}

	public void setStartDate(byte startDateDay, byte startDateMM) {
		// Used with -1 by setSeason to match the empty template.
		this.startDateDay = startDateDay;
		this.startDateMM = startDateMM;
		this.mRawData[3] = startDateDay;
		this.mRawData[2] = startDateMM;

	}

	public void setEndDate(String endDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Utils.parseLocalDateShortFormatted(endDate));
		endDateDay = calendar.get(Calendar.DAY_OF_MONTH);
		endDateMM = calendar.get(Calendar.MONTH) + 1;
		mRawData[5] = (byte) endDateDay;
		mRawData[4] = (byte) endDateMM;
	}

	public void setEndDate(byte endDateDay, byte endDateMM) {
		this.endDateDay = endDateDay;
		this.endDateMM = endDateMM;
		this.mRawData[5] = endDateDay;
		this.mRawData[4] = endDateMM;
	}


	public void setSolonoidDetails(byte[] data) {
		// Null or shorter input leaves the id and timeout as they were; bytes 2-7 form the id and
		// bytes 8-9 the timeout.
		if(data != null && data.length >= 10){
			solonoidId = Utils.convert6ByteToUintBackWard(data[2], data[3],data[4],data[5],data[6],data[7]);
			timeout = Utils.bytes2UIntBackWard(data[8], data[9]);
		}
	}

	public void setSolonoidId(long solonoidId) {
		this.solonoidId = solonoidId;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public long getSolonoidId() {
		return solonoidId;
	}
}
