/*
 * Runs a device's manual program from this screen, with time and quantity as the stop conditions,
 * and shows its progress. onDataReceived keeps only 20-byte program frames for the manual index
 * and stores them in manualOperation. It then schedules the next status request through
 * readProgram, so each reply triggers the next poll. updateUI reads manualOperation to drive the
 * countdown, the quantity text and the shared progress chart, and uses alreadyActive to close the
 * screen once a running program stops. onDoneClicked packs the selected stop conditions into one
 * write frame, or sends a stop when the button currently reads stop.
 */
package uk.co.gardaza.btlescan.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.Utils;

public class ManualOperationActivity extends DeviceActivity {
	private CheckBox m_ByTime;
	private CheckBox m_ByQuantity;
	private TextView m_QuantityChart;
	private TextView m_CountDwon;
	private EditText m_FlowNumber;
	private NumberPicker m_HourPicker;
	private NumberPicker m_MinutePicker;
	private NumberPicker m_SecondPicker;
	private Button setop;
	/**
	 * Placeholder for the manual slot until the first status frame replaces it; its raw data is
	 * what updateUI checks before drawing anything.
	 */
	private NiskoDeviceProgram manualOperation = NiskoDeviceProgram.getEmptyProgram(NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX);
	private ProgressBar progressBar;
	private TextView percent;
	private View filler;
	/**
	 * Area-like capacity of the drop shape, 0.45 × height × width; setToProgressBar divides it
	 * back by edge to get a filler height.
	 */
	private double maxInFiller;
	private static final double MAX = 100;
	/**
	 * Meter factor used to convert the quantity typed in display units back to the raw count sent
	 * to the device.
	 */
	double m_Factor;
	/**
	 * Set once an active program has been seen, so that a later inactive status finishes the
	 * activity instead of just showing done.
	 */
	private boolean alreadyActive;
	private double edge;


	@Override
	public void onDataReceived(byte[] data) {
		if (data != null) {
			if (data.length == 20) {
				// Both read and write replies carry a full program frame, and byte 1 is the
				// program slot.
				if (data[0] == NiskoDeviceBLEProtocol.PROGRAMS_READ_op || data[0] == NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op) {
					if (data[1] == NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX) {
						manualOperation = new NiskoDeviceProgram(data, false);
						// Polls sooner, after 900 ms, while the program runs so the countdown
						// stays current; it slows to 1400 ms when idle.
						if (manualOperation.isActive())
							readProgram(900);
						else
							readProgram(1400);
						Log.e(TAG, "data received at " + System.currentTimeMillis() + " num " +(++countDr));
					}
				}
			}
		}
	}

	@Override
	protected void filterByAuthorization() {
		if (!Consts.PROGRAM_PERMISSION)
			finish();

	}

	private void initChart() {
		filler = findViewById(R.id.filler);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		percent = (TextView) findViewById(R.id.percent);
		// Override forces the bar back to 0, because non-override calls can only raise it.
		setToProgressBar(0, true);
		edge = findViewById(R.id.drop).getWidth();
		maxInFiller = 0.45 * findViewById(R.id.drop).getHeight() * edge;
		Log.e(TAG, "Edge=" + edge + ",maxInFiller" + maxInFiller + ", w=" + findViewById(R.id.drop).getHeight());
	}

	private void setToProgressBar(int progress, boolean override) {
		// Without override the bar only moves forward, so when time and quantity both report, it
		// shows the larger percentage.
		if (override || progress > progressBar.getProgress()) {
			progressBar.setProgress(progress);
			percent.setText(progress + " %");
			// Equals 0.9 × drop height × progress/100, because edge cancels. Example: height 200
			// and progress 50 give maxInFiller = 90·edge, so (2 × 45·edge)/edge = 90 px.
			int prodrop = (int) (2 * (maxInFiller * progress / MAX) / edge);
			filler.getLayoutParams().height = prodrop;
			filler.requestLayout();
			Log.e(TAG, "progress=" + progress + ", prodrop=" + prodrop + ", maxFiller=" + maxInFiller);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_operation);
		setop = (Button) findViewById(R.id.SetButton);
		findViewById(R.id.linearStatus1).setVisibility(View.INVISIBLE);
		findViewById(R.id.linearStatus2).setVisibility(View.INVISIBLE);
		m_CountDwon = (TextView) findViewById(R.id.Countdwon);
		m_Factor=niskoDeviceController().getNiskoDeviceGeneralData().getmFactor();
		((TextView) findViewById(R.id.meterFactor)).setText(niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits(""));
		initChart();
		m_QuantityChart = (TextView) findViewById(R.id.QuantityChar);
		m_ByTime = (CheckBox) findViewById(R.id.ByTime);
		m_ByQuantity = (CheckBox) findViewById(R.id.ByQuanyity);
		m_HourPicker = (NumberPicker) findViewById(R.id.hourPicker);
		// A maximum of 17 hours keeps the largest entry, 17:59:59 = 64799 s, under the 65534 clamp
		// in getStopTimeWorkCondition.
		m_HourPicker.setMaxValue(17);
		m_HourPicker.setMinValue(0);
		m_MinutePicker = (NumberPicker) findViewById(R.id.minutePicker);
		m_MinutePicker.setMaxValue(59);
		m_MinutePicker.setMinValue(0);
		m_SecondPicker = (NumberPicker) findViewById(R.id.secondPicker);
		m_SecondPicker.setMaxValue(59);
		m_SecondPicker.setMinValue(0);
		m_FlowNumber = (EditText) findViewById(R.id.flowNumber);
        // Upper bound for the quantity field, in factored units. The hint string's "+" and "-"
        // placeholders are replaced with this maximum and 0.
        double maxVal= NiskoDeviceBLEProtocol.limitFactoredCount(niskoDeviceController().getNiskoDeviceGeneralData().getmFactor(),2);
        m_FlowNumber.setFilters(new InputFilter[]{new CustomRangeInputFilter(0d,maxVal)});
        m_FlowNumber.setHint(Html.fromHtml("<small><small><small>"+ getString(R.string.range_between).
                replace("+",String.valueOf(maxVal)).
                replace("-","0")+"</small></small></small>"));
		readProgram(500);
		// Moving any time picker ticks the by-time box, so the chosen duration is actually used as
		// a stop condition.
		m_HourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (!m_ByTime.isChecked())
					m_ByTime.setChecked(true);
			}
		});

		m_MinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (!m_ByTime.isChecked())
					m_ByTime.setChecked(true);
			}
		});

		// The seconds row is shown, and its listener attached, only for tech or override
		// permission.
		if(Consts.OVVERIDE_ALL_PERMISSIONS || Consts.TECH_PERMISSION){
			findViewById(R.id.secondLay).setVisibility(View.VISIBLE);
			m_SecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					if (!m_ByTime.isChecked())
						m_ByTime.setChecked(true);
				}
			});
		}
		// Typing a quantity ticks the by-quantity box, the same way the pickers tick by-time.
		m_FlowNumber
				.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(
							CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s,
											  int start,
											  int before,
											  int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (!m_ByQuantity.isChecked())
							m_ByQuantity.setChecked(true);
					}
				});
	}

	@Override
	public StringBuilder getOrganizedData() {
		return null;
	}

	// Helper functions
	public byte[] getStopTimeWorkCondition() {
		// Two little-endian bytes of seconds, where 0xFFFF means no time limit. Example: 1 h 30 m
		// = 5400 = 0x1518 gives {0x18, 0x15}. Longer values are clamped to 0xFFFE.
		byte[] Time = new byte[2];
		if (((m_MinutePicker.getValue() == 0) && (m_HourPicker.getValue() == 0) && (m_SecondPicker.getValue() == 0))
		||
                  (!m_ByTime.isChecked())) {
			Time[0] = (byte) 0xFF;
			Time[1] = (byte) 0xFF;
		} else {
			int secondsStopCond = (m_HourPicker.getValue() * 3600 + m_MinutePicker.getValue() * 60 + m_SecondPicker.getValue());
			if(secondsStopCond>65534)
				secondsStopCond=0xFFFE;
			Time[0] = (byte) secondsStopCond;
			Time[1] = (byte) (secondsStopCond >> 8);
		}
		return Time;
	}

	public byte[] getStopQuantityCondition() {
		byte[]quantity = new byte[2];
		// An empty field or an unticked box yields 0xFFFF, meaning no quantity limit. Unparseable
		// text reaches unfactorEquation as -1.
		if (m_FlowNumber.getText().toString().trim().equals("")||!m_ByQuantity.isChecked()) {
			quantity[0] = (byte) 0xFF;
			quantity[1] = (byte) 0xFF;
		} else {
			int quantityStopCond = (int) NiskoDeviceBLEProtocol.unfactorEquation(Utils.ParseDouble(m_FlowNumber.getText().toString(), -1), m_Factor);
			// Counts above 65534 are clamped to 0xFFFE, sent low byte first, so they never collide
			// with the 0xFFFF no-limit marker.
			if(quantityStopCond>65534){
				quantity[0] = (byte) 0xFE;
				quantity[1] = (byte) 0xFF;
			} else {
				quantity[0] = (byte) quantityStopCond;
				quantity[1] = (byte) (quantityStopCond >> 8);
			}
		}
		return quantity;
	}

	// Callback
	public void onCancelClick(View v) {
		if(niskoDeviceController().sendStopProgram()){
			awakeProgress(getString(R.string.msg_send_stop_pro),true);
		}
	}

	public void onDoneClicked(View v) {
		// The same button toggles: its label is switched to stop by updateUI while a program runs.
		if (setop.getText().toString().equals(getString(R.string.stop))) {
			onCancelClick(v);
		} else {
			// Requires at least one ticked condition that has a value; otherwise a toast asks for
			// a stop condition and nothing is sent.
			if ((!m_FlowNumber.getText().toString().trim().equals("")&&m_ByQuantity.isChecked()) || (((m_HourPicker.getValue() != 0) || (m_MinutePicker.getValue() != 0) || (m_SecondPicker.getValue() != 0))&&m_ByTime.isChecked())) {
				byte[] timeToWork = getStopTimeWorkCondition();
				byte[] quantityToWork = getStopQuantityCondition();
				// 20-byte write frame for the manual slot. The quantity and time pairs sit at
				// offsets 11–14 and are repeated at 16–19, after the 0x03 byte.
				if(niskoDeviceController().sendProgram(new byte[]{
                        NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op,
                        NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX,
                        1,
                        1,
                        1,
                        1,
                        (byte) 0xFF,
                        (byte) 0xFF,
						(byte) 0xFF,
                        (byte) 0xFF,
						(byte) 0xFF,
                        quantityToWork[0],
                        quantityToWork[1],
                        timeToWork[0],
                        timeToWork[1],
                        0x03,
                        quantityToWork[0],
                        quantityToWork[1],
                        timeToWork[0],
                        timeToWork[1]}))
					awakeProgress(getString(R.string.msg_send_prog_immi),true);

			} else{
				makeToast(getString(R.string.msg_program_missing_stop_cond));
			}
		}
	}

	// Update UI
	// timer
	private void UpdateTimeCountUI() {



		// A negative duration shows ∞ with no progress; otherwise the remaining seconds become
		// HH:MM:SS, e.g. 3725 → 01:02:05.
		if (manualOperation.getmDuration()<0) {
			m_CountDwon.setText("∞");
		} else {
			int time = manualOperation.getTimeRemain();
			String hour= addZiro(time / 3600);
			String minut = addZiro((time % 3600) / 60);
			String sec=addZiro((time % 3600) % 60);
			m_CountDwon.setText(hour+":"+minut+":"+sec);




			int total= manualOperation.getmDuration();
			// Elapsed over total. Example: total 600 with 150 left gives 450 × 100/600 = 75%.
			float progress= translateProgressToPercent(0,total,total- time);
			// Redraws only when the whole percentage changes, and clamps it to 0–100 first.
			if((int)progress!=lastProgressTime) {
					if (progress > 100)
						progress = 100;
					if (progress < 0)
						progress = 0;
					setToProgressBar((int) progress, false);
					lastProgressTime = (int) progress;
				}

		}

	}
     /**
      * Last whole percentages drawn for each source, kept separately so each source redraws only
      * on its own change.
      */
     private int lastProgressTime,lastProgressQuantity;
	//quantity
	private void UpdateQuantityCountUI() {
		if (manualOperation.getQuantityRemain()<0) {
			m_QuantityChart.setText("∞");
		} else {
			int m_FlowRemain =  manualOperation.getQuantityRemain();
			m_QuantityChart.setText(niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits("" + niskoDeviceController().getNiskoDeviceGeneralData().getFactoredUnits(m_FlowRemain)));
			int max=manualOperation.getmQuantity();
			// Delivered share of the programmed quantity. Example: max 200 with 50 left gives 75%.
			float progress= translateProgressToPercent(0,max, max-m_FlowRemain);
			if((int)progress!=lastProgressQuantity) {
					if (progress > 100)
						progress = 100;
					if (progress < 0)
						progress = 0;
					setToProgressBar((int) progress, false);
					lastProgressQuantity = (int) progress;
				}
		}

	}

	/**
	 * Pads to two digits for the clock text, e.g. 7 → "07".
	 */
	private String addZiro(int i) {
		return i > 9 ? ("" + i) : ("0" + i);
	}

	public void readProgram(int delay) {
		// Runs readStep once after delay milliseconds through Delayer; the reply comes back
		// through onDataReceived.
		new Delayer(new Runnable() {

			@Override
			public void run() {
				readStep();

			}
		}, delay, "readProgram in immidiate").startInFutur();
	}

	private void readStep() {
		niskoDeviceController().sendForStatus((byte) NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX);
	}

	@Override
	protected void onResume() {
		super.onResume();
		readProgram(200);
	}



	@Override
	public void updateUI() {
		super.updateUI();
		String log="";
		// With no frame received yet, nothing on screen is changed.
		if (manualOperation.getmRawData()==null) {
			log="mdataService is Null";
		} else {
			if (manualOperation.isActive()) {
				// Status rows and the stop label are set only on the first active update, not on
				// every poll.
				if (!alreadyActive) {
					showProgramStatus();
					setop.setText(getString(R.string.stop));
					alreadyActive = true;
				}
				UpdateQuantityCountUI();
				UpdateTimeCountUI();
				log="mdataService is running";
			} else {
				UpdateQuantityCountUI();
				UpdateTimeCountUI();
				setop.setText(getString(R.string.start));
				Utils.sleep(50);
				// Resets the chart to 0 by override and re-measures the drop view before showing
				// done.
				initChart();
				m_QuantityChart.setText(getString(R.string.done));
				m_CountDwon.setText(getString(R.string.done));
				log="mdataService is done";
				// Closes the screen only on the active-to-inactive transition, so opening it while
				// idle keeps it open.
				if (alreadyActive)
					finish();
				alreadyActive = false;
			}
		}
		Log.e(TAG,log+" run updateUI manOper "+countUi);
	}

	private void showProgramStatus() {
		if (findViewById(R.id.linearStatus1).getVisibility() != View.VISIBLE) {
			findViewById(R.id.linearStatus1).setVisibility(View.VISIBLE);
			findViewById(R.id.linearStatus2).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Percentage of progress over the span max − min, without subtracting min. Equal bounds return
	 * 0 instead of dividing by zero.
	 */
	private float translateProgressToPercent(int min,int max,int progress) {
		int abs= max-min;
		float result;
		if(max==min)
			result=0;
		else {
			double per=(double)100/abs;
			result= (float) (progress* per);
			Log.e("tprogress","abs = "+abs+" ,"+"("+progress+"*"+per+") = "+result);
		}
		return result;
	}

	@Override
	protected void shareAction() {

	}
}
