/*
 * Shows one tab and one swipeable page per program, keeps the tab strip and the pager on the same
 * index, and sends the selected program to the device. Sending takes two phases:
 * startSendingCurrPrograms writes one valve frame per program and stores the list, then
 * onDataReceived counts valve acknowledgements and, when the count reaches the operation limit,
 * sendCurrPrograms() writes each stored program's raw data. Program-write acknowledgements are
 * counted as well, and updateUI restarts the activity on the same tab and valve once that count
 * reaches the limit. When the link is closed, the user can save the programs locally instead.
 */
package uk.co.gardaza.btlescan.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.MyFragmentListAdapter;
import uk.co.gardaza.btlescan.adapters.ProgramOperationsAdapter;
import uk.co.gardaza.btlescan.dialogs.StatusDialog;
import uk.co.gardaza.btlescan.fragments.ProgramFrag;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;

public class ProgramsActivity extends DeviceActivity implements
		OnTabChangeListener, OnPageChangeListener, OnClickListener {

	private TabHost mTabHostTop;
	private ViewPager mViewPager;

	/**
	 * Intent extra keys, read in onCreate and written again by updateUI when it restarts this
	 * activity.
	 */
	private static final String TAB_NUM = "TAB_NUM";
	private static final String SOL = "SOL";
	private ArrayList<ProgramFrag> programFrags;
	private MyFragmentListAdapter fragmentListAdapter;
	/**
	 * Index of the program being shown; comes from the intent, follows the pager in onPageSelected
	 * and picks the fragment and adapter used by every action.
	 */
	private int mProgrmNumber;

	/**
	 * Set when the activity object is constructed, before onCreate runs; initTabHost adds one tab
	 * per adapter and initViewPager hands adapters to pages by index.
	 */
	private List<ProgramOperationsAdapter> programOperationsAdapters = niskoDeviceController()
			.getprogramOperationsAdapters();

	/**
	 * Stays null until onStatusClicked creates it; onDataReceived forwards matching read frames
	 * only while it is set.
	 */
	StatusDialog statusDialog = null;
	/**
	 * Programs whose valve frames were sent but whose program data is still pending;
	 * sendCurrPrograms() sets it back to null once every program was written.
	 */
	private NiskoDeviceProgram[] programToSend;
	/**
	 * Acknowledgement counters for program writes and valve writes, both zeroed at the start of
	 * each send.
	 */
	private int countPro = 0;
	private int countSol = 0;

	/**
	 * Valve id carried through the SOL extra when updateUI restarts the screen.
	 */
	private long sol;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_programs);
		// Falls back to tab 0 when the extra is missing.
		mProgrmNumber = getIntent().getIntExtra(TAB_NUM, 0);
		sol = getIntent().getLongExtra(SOL, 0);
		// The valve id goes into the opened program's adapter before initViewPager builds the
		// pages from that same adapter object.
		programOperationsAdapters.get(mProgrmNumber).setSolonoid(sol);

		findViewById(R.id.bSend).setOnClickListener(this);

		// The tab host has to exist before initViewPager, because setting the pager's current item
		// can call onPageSelected, which moves the tab host.
		initTabHost();
		initViewPager();
	}

	@Override
	public StringBuilder getOrganizedData() {
		return null;
	}

	@Override
	public void onDataReceived(final byte[] data) {
		// Only 20-byte frames are handled; null or other lengths are dropped without any effect.
		if ((data == null) || (data.length != 20)) {
			return;
		}
		// Read frames count only for the program on screen, so a frame with byte 1 equal to 2 is
		// ignored while tab 0 is shown.
		if ((data[0] == NiskoDeviceBLEProtocol.PROGRAMS_READ_op) && (data[1] == mProgrmNumber)) {
			Log.e(TAG, "DATA READ PROGRAM RECEIVED AT PROGRAMS ACTIVITY");
			if (statusDialog != null) {
				// The dialog update is posted to the UI thread, whatever thread delivered the
				// frame.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						statusDialog.update(data);

					}
				});
			}
		} else if ((data[0] == NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op)) {
			Log.e(TAG, "DATA WRITE PROGRAM RECEIVED AT PROGRAMS ACTIVITY");
			// Checked later by updateUI, which restarts the screen when this reaches the operation
			// limit.
			countPro++;
		} else if ((data[0] == (byte) 0x88)) {
			Log.e(TAG, "DATA WRITE VALVE RECEIVED AT PROGRAMS ACTIVITY");
			countSol++;
			// Once every valve write is acknowledged, send the programs themselves
			if (countSol == NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER
					.getMAX_OPERATIONS() && (programToSend != null)) {
				Log.e(TAG, "Sol sents .. now programs ACTIVITY");
				// Keeps the valve of the programs being sent, so the restart in updateUI reopens
				// with it.
				sol = programToSend[0].getSolonoidId();
				sendCurrPrograms();
			}
		}
	}

	@Override
	protected void filterByAuthorization() {
		// Leaves the screen at once when the program permission flag is off.
		if (!Consts.PROGRAM_PERMISSION) {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.programs, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.load_pro_menu:
			loadTemplate(mProgrmNumber);
			break;
		case R.id.edit_pro_menu:
			startActivity(new Intent(this, TemplateActivity.class));
			break;
		case R.id.clear:
			UIUtils.createCautionDialog(this, R.string.wanna_reset_program,
					android.R.string.yes, android.R.string.no, new Runnable() {
						@Override
						public void run() {
							// The program is reset and then sent with validity checking off, so an
							// emptied program can still be written.
							programFrags.get(mProgrmNumber).reset(false);
							sendCurrPrograms(false, R.string.msg_reset_prog);
						}
					}, null);
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	protected void shareAction() {
	}

	/**
	 * Returns an empty, zero-size view for each tab; the real content lives in the ViewPager, and
	 * the tabs only act as selectors.
	 */
	public class FakeContent implements TabContentFactory {
		Context context;

		public FakeContent(final Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(final String tag) {
			final View fakeView = new View(context);
			fakeView.setMinimumHeight(0);
			fakeView.setMinimumWidth(0);
			return fakeView;
		}

	}

	/**
	 * The parameter hides the field of the same name; it loads the template stored for this index,
	 * swaps it into the fragment and redraws.
	 */
	private void loadTemplate(final int mProgrmNumber) {
		if (programFrags.get(mProgrmNumber) != null) {
			programFrags.get(mProgrmNumber).setAdapter(
					TemplateActivity.getprogramFragDataFromSharedPreferences(
							this, mProgrmNumber));
			programFrags.get(mProgrmNumber).updateView();
		}
	}

	private void initTabHost() {
		mTabHostTop = (TabHost) findViewById(R.id.tabHost);
		mTabHostTop.setup();
		for (int i = 0; i < programOperationsAdapters.size(); i++) {
			mTabHostTop.addTab(getTabSpecByProgramStatus(i));
		}
		mTabHostTop.setOnTabChangedListener(this);
	}

	private TabSpec getTabSpecByProgramStatus(final int i) {
		final TabSpec tabSpec = mTabHostTop.newTabSpec("tab" + i);
		Log.e("program_status", programOperationsAdapters.get(i).toString());
		// Status checks run in order empty, active, enabled, so an adapter that is both active and
		// enabled gets the green working label, and one that matches none is shown like an empty
		// one.
		if (programOperationsAdapters.get(i).isEmpty()) {
			tabSpec.setIndicator(createTabIndicator(
					LayoutInflater.from(getApplicationContext()), mTabHostTop,
					getString(R.string.empty), Consts.drawTab[i], Color.GRAY));
		} else if (programOperationsAdapters.get(i).isActive()) {
			tabSpec.setIndicator(createTabIndicator(
					LayoutInflater.from(getApplicationContext()), mTabHostTop,
					getString(R.string.working), Consts.drawTab[i],
					Color.GREEN));
		} else if (programOperationsAdapters.get(i).isEnable()) {
			tabSpec.setIndicator(createTabIndicator(
					LayoutInflater.from(getApplicationContext()), mTabHostTop,
					getString(R.string.delayed), Consts.drawTab[i], Color.BLUE));
		} else {
			tabSpec.setIndicator(createTabIndicator(
					LayoutInflater.from(getApplicationContext()), mTabHostTop,
					getString(R.string.empty), Consts.drawTab[i], Color.GRAY));
		}
		tabSpec.setContent(new FakeContent(getApplicationContext()));
		return tabSpec;
	}

	public View createTabIndicator(final LayoutInflater inflater,
			final TabHost tabHost, final String textResource,
			final int iconResource, final int color) {
		// Inflated without being attached, so the tab host adds it itself; only the title's
		// colour, text and size 10 are set.
		final View tabIndicator = inflater.inflate(R.layout.tab_indicator,
				tabHost.getTabWidget(), false);
		((TextView) tabIndicator.findViewById(android.R.id.title))
				.setTextColor(color);
		((TextView) tabIndicator.findViewById(android.R.id.title))
				.setText(textResource);
		((TextView) tabIndicator.findViewById(android.R.id.title))
				.setTextSize(10);
		return tabIndicator;
	}

	private void initViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		programFrags = new ArrayList<ProgramFrag>();

		// Builds MAX_PROGRAM_TABS pages, taking the adapter at the same index for each one.
		for (int i = 0; i < NiskoDeviceBLEProtocol.MAX_PROGRAM_TABS; i++) {
			programFrags.add(new ProgramFrag(programOperationsAdapters.get(i)));
		}

		fragmentListAdapter = new MyFragmentListAdapter(
				getSupportFragmentManager(), programFrags);
		mViewPager.setAdapter(fragmentListAdapter);
		mViewPager.setOnPageChangeListener(this);
		// Opens on the program from the intent; this can fire onPageSelected, which moves the tab
		// host as well.
		mViewPager.setCurrentItem(mProgrmNumber);

	}

	/**
	 * Creates the status dialog, with its max flow taken from the current fragment's refreshed
	 * adapter quantity; from then on, read frames for this program reach the dialog through
	 * onDataReceived.
	 */
	public void onStatusClicked() {
		statusDialog = null;
		try {
			statusDialog = new StatusDialog();
			statusDialog.setContext(getApplicationContext());
			statusDialog.setMaxFlow(programFrags.get(mProgrmNumber)
					.updateAndGetAdapter().getmQuantity());
			statusDialog.setProgramNumber(mProgrmNumber);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		statusDialog.show(getFragmentManager(), "StatusDialog");
		Toast.makeText(getApplicationContext(),
				getString(R.string.msg_send_stat), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset,
			final int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(final int position) {
		// Keeps the current program and the tab in step with the pager; onTabChanged does the
		// reverse.
		mProgrmNumber = position;
		mTabHostTop.setCurrentTab(position);
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
	}

	@Override
	public void onTabChanged(final String tabId) {
		final int position = mTabHostTop.getCurrentTab();
		mViewPager.setCurrentItem(position);
	}

	/**
	 * Second phase: writes each stored program's raw data in order and returns false at the first
	 * failed write, leaving programToSend set; it also returns false when nothing is pending.
	 */
	private boolean sendCurrPrograms() {
		boolean writeProgram = false;
		if (programToSend != null) {
			for (final NiskoDeviceProgram program : programToSend) {
				writeProgram = niskoDeviceController().sendProgram(
						program.getmRawData());
				if (!writeProgram) {
					return false;
				}
			}
			programToSend = null;
			return true;
		}
		return false;
	}

	/**
	 * First phase: all frames carry the first program's valve id, and only byte 1 changes for each
	 * program; the list is stored for onDataReceived only after every frame was written, and a
	 * failed write returns false and leaves programToSend as it was.
	 */
	private boolean startSendingCurrPrograms(final NiskoDeviceProgram[] prList) {
		boolean writeProgram = false;
		// Valve frame layout: byte 0 is 0x88, byte 1 the program number, bytes 2-7 the valve id
		// with the lowest byte first, and bytes 8-9 are 0xff. For example, id 0x0102 gives
		// valveFrame[2]=0x02, valveFrame[3]=0x01 and zeros in bytes 4-7.
		final byte[] valveFrame = new byte[10];
		// A new send counts its own acknowledgements, whatever an earlier, partly failed one left.
		countSol = 0;
		countPro = 0;

		// Valve id is written as 6 bytes, least significant first
		long solonoid = prList[0].getSolonoidId();
		valveFrame[0] = (byte) 0x88;
		valveFrame[2] = (byte) solonoid;
		solonoid >>= 8;
		valveFrame[3] = (byte) solonoid;
		solonoid >>= 8;
		valveFrame[4] = (byte) solonoid;
		solonoid >>= 8;
		valveFrame[5] = (byte) solonoid;
		solonoid >>= 8;
		valveFrame[6] = (byte) solonoid;
		solonoid >>= 8;
		valveFrame[7] = (byte) solonoid;
		valveFrame[8] = (byte) 0xff;
		valveFrame[9] = (byte) 0xff;

		for (final NiskoDeviceProgram program : prList) {
			valveFrame[1] = (byte) program.getProgramNumber();
			// Each send gets its own copy, because valveFrame[1] is overwritten for the next program on
			// the following pass.
			writeProgram = niskoDeviceController().sendProgram(valveFrame.clone());
			if (!writeProgram) {
				return false;
			}
		}
		programToSend = prList;
		return true;
	}

	/**
	 * Refreshes the adapter from the fragment and copies the fragment's valve id into it, then
	 * validates when asked; with an open link it starts the two-phase send and shows progress with
	 * msgId, otherwise it offers to save.
	 */
	private void sendCurrPrograms(final boolean checkValidity, final int msgId) {
		final ProgramOperationsAdapter operationsAdapter = programFrags.get(
				mProgrmNumber).updateAndGetAdapter();
		operationsAdapter.setSolonoid(programFrags.get(mProgrmNumber)
				.getSolId());
		if (!checkValidity || operationsAdapter.isProgramValid(this)) {
			if (niskoDeviceController().isCommunicatorOpen()) {
				if (startSendingCurrPrograms(operationsAdapter
						.toWritingPrograms())) {
					awakeProgress(getString(msgId), true);
					programFrags.get(mProgrmNumber).updateView();
				}
			} else {
				UIUtils.createCautionDialog(this,
						R.string.meter_offline_data_saved, android.R.string.yes,
						android.R.string.no, new Runnable() {
							@Override
							public void run() {
								savePrograms(operationsAdapter
										.toWritingPrograms());
							}
						}, null);
			}
		}

	}

	/**
	 * Stores a copy built from each program's raw data with the flag true, keyed by its program
	 * number, then syncs the database once after the loop.
	 */
	private void savePrograms(final NiskoDeviceProgram[] programs) {
		for (final NiskoDeviceProgram pro : programs) {
			niskoDeviceController().addProgram(new NiskoDeviceProgram(pro.getmRawData(), true), pro.getProgramNumber());
		}
		niskoDeviceController().syncDB();
	}

	@Override
	public void updateUI() {
		// Once every program write is acknowledged, it zeroes the counter, calls Utils.sleep(800),
		// and restarts this activity on the same tab and valve so the tabs show their new status.
		if (countPro == NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER
				.getMAX_OPERATIONS()) {
			countPro = 0;
			Utils.sleep(800);
			finish();
			final Intent intent = new Intent(getApplicationContext(),
					ProgramsActivity.class);
			intent.putExtra(TAB_NUM, mProgrmNumber);
			intent.putExtra(SOL, sol);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.bSend:
			// The send button checks validity first, unlike the reset path in the menu.
			sendCurrPrograms(true, R.string.msg_send_prog);
			break;
		}
	}

}
