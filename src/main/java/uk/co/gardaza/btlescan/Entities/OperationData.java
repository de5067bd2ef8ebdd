/*
 * Holds one operation's start time, duration and quantity for display. The value -1 and an empty
 * start time mean no value, which both the no-argument constructor and cleanup restore.
 */
package uk.co.gardaza.btlescan.Entities;

import uk.co.gardaza.btlescan.util.Utils;

public class OperationData {
	private String startTime;
	private int duration;
	private double quantity;

	public OperationData(String startTime, int duration, double quantity) {
		this.startTime = startTime;
		this.duration = duration;
		this.quantity = quantity;
	}

	public OperationData() {
		startTime = "";
		duration = -1;
		quantity = -1;
	}

	/**
	 * The factor is ignored, so this gives the same state as the no-argument constructor.
	 */
	public OperationData(double factor) {
		this();
	}

	public String getDurationToUI() {
		return Utils.durationToString(duration);
	}

	public String getQuantityToUI(double quantity) {
		// Only the argument is checked, and only the exact value 65535 is hidden.
		return quantity == 65535.0 ? "" : String.valueOf(quantity);
	}

	public String getQuantityToUI() {
		// Negative values and anything at or above 65535 show as empty.
		return quantity < 0 || quantity >= 65535.0 ? "" : String.valueOf(quantity);
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	@Override
	public String toString() {
		return "OperationData{" +
				"startTime='" + startTime + '\'' +
				", duration=" + duration +
				", quantity=" + quantity +
				'}';
	}

	public int getUnfactoredQuantity(double factor) {
		// The int cast truncates toward zero.
		return (int) NiskoDeviceBLEProtocol.unfactorEquation(quantity, factor);
	}

	public void cleanup() {
		startTime = "";
		duration = -1;
		quantity = -1;
	}
}
