/*
 * Editor screen for stored program templates. Each template is read from shared preferences under
 * the template key plus its index, as a comma-separated byte string, and turned into a program;
 * the programs are then grouped into ProgramOperationsAdapters. Each adapter gets its own
 * ProgramFrag, shown in a ViewPager with a TabHost strip above it, and the two listeners keep tab
 * and page in step. Save turns every fragment's programs back into strings under the same keys.
 * Clear resets only the fragment whose page was last selected.
 */
package uk.co.gardaza.btlescan.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.MyFragmentListAdapter;
import uk.co.gardaza.btlescan.adapters.ProgramOperationsAdapter;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.fragments.ProgramFrag;
import uk.co.gardaza.btlescan.util.Utils;

public class TemplateActivity extends DeviceActivity implements
        TabHost.OnTabChangeListener,
        ViewPager.OnPageChangeListener,
        View.OnClickListener
{
    private ViewPager mViewPager;
    private TabHost mTabHostTop;
    /**
     * One fragment per adapter, in adapter order; the pager shows them, and Clear indexes into
     * this list by page position.
     */
    private ArrayList<ProgramFrag> fragments;
    private MyFragmentListAdapter fragmentListAdapter;
    /**
     * Position of the last selected page. It stays 0 until onPageSelected runs, and it picks the
     * fragment that Clear resets.
     */
    private int mProgrmNumber;
    private List<ProgramOperationsAdapter> programOperationsAdapters ;

    /**
     * Loops from 0 up to the current program maximum. A stored string that splits into exactly 20
     * parts is converted to bytes; anything else gives an empty program for that index. The list
     * therefore always holds one program per index before it is handed on.
     */
    private static List<ProgramOperationsAdapter> getprogramOperationsAdapters(Context context) {
        List<NiskoDeviceProgram> niskoDeviceProgramList = new ArrayList<>();
        for (int i = 0; i < NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS(); i++) {
            String[] dataStr = SharedPreferencesManager.getStringByKey(context, Consts.TEMPLATE + i).split(",");
            if (dataStr != null && dataStr.length == 20)
                niskoDeviceProgramList.add(new NiskoDeviceProgram(Utils.stringArrToBytes(dataStr, (byte) 0xFF), false));
            else
                niskoDeviceProgramList.add(NiskoDeviceProgram.getEmptyProgram(i));
        }
        // The order of the returned adapters sets the order of the fragments, tabs and pages.
        return ProgramOperationsAdapter.convertProgramsToAdapters(niskoDeviceProgramList, 10);
    }

    /**
     * Incoming device data is ignored on this screen.
     */
    @Override
    public void onDataReceived(byte[] data) {
    }
    @Override
    protected void filterByAuthorization(){
        // Closes the screen straight away when the program permission flag is off.
        if (!Consts.PROGRAM_PERMISSION){
            finish();
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_template);
        // The factor and the program maximum are set before loading, because the loader's loop
        // bound comes from PROGRAM_NUMBER_ADAPTER.
        niskoDeviceController().getNiskoDeviceGeneralData().setmFactor(1000);
        NiskoDeviceBLEProtocol.adjustMaxProgramsForCurrentDevice("", "");
        // Order matters here: the adapters must exist before getProgramsFrags, and the fragments
        // before initViewPager, which passes them to the pager adapter.
        programOperationsAdapters = getprogramOperationsAdapters(this);
        fragments = getProgramsFrags();
        findViewById(R.id.cancel_temp).setOnClickListener(this);
        findViewById(R.id.save_temp).setOnClickListener(this);
        findViewById(R.id.clear_temp).setOnClickListener(this);
        initTabHost();
        initViewPager();
    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    @Override
    protected void shareAction() {

    }

    private ArrayList<ProgramFrag> getProgramsFrags() {
        ArrayList<ProgramFrag> programFrags = new ArrayList<>();
        for (int i = 0; i < programOperationsAdapters.size(); i++)
            programFrags.add(new ProgramFrag(programOperationsAdapters.get(i)));

        return programFrags;
    }

    /**
     * setup() must run before addTab. Labels count from 1, so i = 0 gives "Temp 1".
     */
    private void initTabHost() {
        mTabHostTop = (TabHost) findViewById(R.id.tabHostTemplate);
        mTabHostTop.setup();
        final int offset = 1;
        for (int i = 0; i < NiskoDeviceBLEProtocol.MAX_PROGRAM_TABS; i++) {
            TabHost.TabSpec tabSpec = mTabHostTop.newTabSpec("tab" + i);
            tabSpec.setIndicator(createTabIndicator(LayoutInflater.from(getApplicationContext()),
                    mTabHostTop, "Temp " + (i + offset), Consts.drawTab[i], Color.BLACK));
            // Tabs serve only as a header; each gets an empty zero-size view, since the pager
            // shows the real content.
            tabSpec.setContent(new FakeContent(getApplicationContext()));
            mTabHostTop.addTab(tabSpec);
        }
        mTabHostTop.setOnTabChangedListener(this);
    }

    /**
     * Inflates tab_indicator without attaching it to the tab widget, then sets the title's colour,
     * text and size 10.
     */
    public View createTabIndicator(LayoutInflater inflater, TabHost tabHost, String textResource, int iconResource, int color) {
        View tabIndicator = inflater.inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
        ((TextView) tabIndicator.findViewById(android.R.id.title)).setTextColor(color);
        ((TextView) tabIndicator.findViewById(android.R.id.title)).setText(textResource);
        ((TextView) tabIndicator.findViewById(android.R.id.title)).setTextSize(10);
        return tabIndicator;
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.view_pagerTemplate);
        fragmentListAdapter = new MyFragmentListAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(fragmentListAdapter);
        // Page changes reach onPageSelected, which updates mProgrmNumber and the tab.
        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * Builds one string per program slot and stores each program at its own program number. Raw
     * data {1, 2} becomes "[1, 2]" from Arrays.toString, then "1, 2" once the brackets are
     * removed. allEmpty stays true only if every written program is empty; in that case a toast is
     * shown and null is returned. After each fragment's programs are collected, its adapter's
     * empty operations are cleared.
     */
    private String[] getTemplateAsString() {
        NiskoDeviceBLEProtocol.adjustMaxProgramsForCurrentDevice("", "");
        String[] result = new String[NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS()];
        boolean allEmpty = true;
        for (ProgramFrag profrag : fragments) {
            for (NiskoDeviceProgram program : profrag.updateAndGetAdapter().toWritingPrograms()) {
                allEmpty = allEmpty && program.isEmpty();

                result[program.getProgramNumber()] = Arrays.toString(
                        program.getmRawData()).replace("[", "").
                        replace("]", "");
            }
            profrag.updateAndGetAdapter().clearEmptyOperations(true);
        }
        if (allEmpty) {
            Toast.makeText(this, getString(R.string.msg_all_empty), Toast.LENGTH_SHORT).show();
            result = null;
        }

        return result;
    }

    /**
     * Each write result is ANDed, so a single failed write shows the failure toast. The method
     * still returns true whenever there was data, which closes the screen. It returns false only
     * when everything was empty, and the screen stays open.
     */
    private boolean saveAllTemps() {
        String[] all = getTemplateAsString();
        if (all != null) {
            boolean allSaved = true;
            for (int i = 0; i < all.length; i++)
                allSaved &= SharedPreferencesManager.writeKeyValue(this, Consts.TEMPLATE + i, all[i]);

            if (allSaved) {
                Toast.makeText(this, getString(R.string.msg_my_programs_saved), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.msg_temp_saved_failed), Toast.LENGTH_SHORT).show();
            }
            return true;
        } else
            return false;
    }

    @Override
    public void onClick(View v) {
        // Cancel closes the screen without saving. Clear resets the current page's fragment. Save
        // closes the screen only when saveAllTemps returns true.
        if (v.getId() == R.id.cancel_temp)
            finish();
        else if (v.getId() == R.id.clear_temp)
            fragments.get(mProgrmNumber).reset(true);
        else if (v.getId() == R.id.save_temp)
            if (saveAllTemps())
                finish();
    }

    @Override
    public void onTabChanged(String s) {
        // Moves the pager to the page whose position matches the selected tab.
        int position = mTabHostTop.getCurrentTab();
        mViewPager.setCurrentItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Records the page so Clear acts on the visible fragment, then moves the tab strip to
        // match.
        mProgrmNumber = position;
        mTabHostTop.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Reloads every adapter from preferences each time it is called and returns the one at the
     * given position.
     */
    public static ProgramOperationsAdapter getprogramFragDataFromSharedPreferences(Context context,
                                                                                   int mainProgramNumber) {
        return getprogramOperationsAdapters(context).get(mainProgramNumber);
    }


    /**
     * Supplies the empty placeholder view that each tab needs as its content.
     */
    public class FakeContent implements TabHost.TabContentFactory {
        Context context;

        public FakeContent(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View fakeView = new View(context);
            fakeView.setMinimumHeight(0);
            fakeView.setMinimumWidth(0);
            return fakeView;
        }
    }
}
