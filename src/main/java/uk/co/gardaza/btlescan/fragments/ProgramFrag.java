/*
 * Edits one program's schedule, which lives in a ProgramOperationsAdapter. The schedule is either
 * working days or a repeat-every-N-days cycle, plus season start and end dates, a solenoid number
 * and a grid of operations. onCreateView inflates the layout, wires the listeners and calls
 * updateView, which copies the adapter's state into the widgets and rebuilds the grid from a
 * cursor over the operation list. The two scheduling modes exclude each other: intervalUI clears
 * every working day and shows the cycle row, while weeklyUI sets the cycle to -1 and shows the day
 * toggles. Most edits are written straight into the adapter; the solenoid field is read separately
 * through getSolId.
 */
package uk.co.gardaza.btlescan.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.OperationData;
import uk.co.gardaza.btlescan.Interfaces.Cleaner;
import uk.co.gardaza.btlescan.Interfaces.GenericCommunicator;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.OperationsListAdapter;
import uk.co.gardaza.btlescan.adapters.ProgramOperationsAdapter;
import uk.co.gardaza.btlescan.dialogs.ProgramOperationDialog;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.easycursor.objectcursor.EasyObjectCursor;

/**
 * Both constructors take arguments, which the ValidFragment lint check flags; the annotation
 * silences that warning.
 */
@SuppressLint("ValidFragment")
public class ProgramFrag extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private TextView mECycle;
    private View view;
    private NumberPicker picker = null;
    private GridView listView;

    private OperationsListAdapter operationsListAdapter;
    private TextView tvStart;
    private TextView tvEnd;
    private ProgramOperationsAdapter programOperationsAdapter;
    /**
     * Toggle ids are stored in order from the Sunday id to the Saturday id. The same position is
     * the slot in the adapter's working-days array, so indexOf on a view id gives the day slot.
     */
    private final ArrayList<Integer> toggleButtonIds = new ArrayList<>();
    /**
     * Loaded from the adapter when the view is created; 0 leaves the solenoid field untouched.
     */
    private long solId = 0;

    public ProgramFrag(int proNum) {

        // Starts from a new adapter built from the program number, so the fragment begins with
        // that adapter's state.
        programOperationsAdapter = new ProgramOperationsAdapter(proNum);
    }

    public ProgramFrag(ProgramOperationsAdapter adapter) {
        programOperationsAdapter = adapter;
    }

    public void setAdapter(ProgramOperationsAdapter adapter) {
        programOperationsAdapter = adapter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated before initToggleButtons, because that method looks up the toggles
        // in it.
        view = inflater.inflate(R.layout.fragment_program, container, false);
        initToggleButtons();
        mECycle = (TextView) view.findViewById(R.id.tvCycle);
        view.findViewById(R.id.start_season).setOnClickListener(this);
        view.findViewById(R.id.end_season).setOnClickListener(this);
        tvStart = (TextView) view.findViewById(R.id.tvSeasonStart);
        tvEnd = (TextView) view.findViewById(R.id.tvSeasonEnd);
        listView = (GridView) view.findViewById(R.id.oplist);
        // Every widget field has to be set before updateView, which writes to mECycle, tvStart,
        // tvEnd and listView.
        setListeners();
        updateView();
        solId = programOperationsAdapter.getSolonoid();
        if (solId != 0) {
            ((EditText) view.findViewById(R.id.choose_sol)).setText(solId + "");
        }
        return view;
    }

    private void setListeners() {
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.season_layout).setOnClickListener(this);
        view.findViewById(R.id.cycleLayout).setOnClickListener(this);
        // Switching to weekly clears all days, so the user picks them again.
        view.findViewById(R.id.togg_week).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        disableAllDays();
                        weeklyUI();
                        ((ToggleButton) view.findViewById(R.id.togg_week)).setChecked(true);
                    }
                });
        view.findViewById(R.id.togg_Interval).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the display and the working days change here; the cycle value stays
                        // as it was until the cycle dialog stores a new one.
                        intervalUI();
                    }
                });

    }

    private void initToggleButtons() {
        // The explicit indexes fix the order that onDayPicked and initWorkDays rely on.
        toggleButtonIds.add(0, R.id.firstSunToggleButton);
        toggleButtonIds.add(1, R.id.firstMonToggleButton);
        toggleButtonIds.add(2, R.id.firstTueToggleButton);
        toggleButtonIds.add(3, R.id.firstWedToggleButton);
        toggleButtonIds.add(4, R.id.firstThuToggleButton);
        toggleButtonIds.add(5, R.id.firstFriToggleButton);
        toggleButtonIds.add(6, R.id.firstSatToggleButton);
        for (int i = 0; i < toggleButtonIds.size(); i++)
            view.findViewById(toggleButtonIds.get(i)).setOnClickListener(this);
    }

    public void onDayPicked(ToggleButton v) {
        // Example: the Tuesday toggle sits at position 2, so tapping it writes its checked state
        // into working day 2.
        programOperationsAdapter.getWorkingDays()[toggleButtonIds.indexOf(v
                .getId())] = v.isChecked();

    }

    private void initWorkDays() {
        // Loops over the adapter array's length and looks up the id at the same position, so it
        // expects no more than the seven listed ids.
        for (int i = 0; i < programOperationsAdapter.getWorkingDays().length; i++)
            ((ToggleButton) view.findViewById(toggleButtonIds.get(i))).setChecked(programOperationsAdapter.getWorkingDays()[i]);
    }


    /**
     * Clears the adapter's data; the widgets are refreshed only when needUpdate is true, so
     * callers that redraw later can skip it.
     */
    public void reset(boolean needUpdate) {
        programOperationsAdapter.clear();
        if (needUpdate)
            updateView();
    }

    public void updateView() {
        // A new list adapter is made on every call. Setting null first detaches the grid from the
        // old one before the new one is attached.
        initWorkDays();
        operationsListAdapter = new OperationsListAdapter(getActivity(),
                new EasyObjectCursor<>(OperationData.class, programOperationsAdapter.getOperationDatas(), "starttime"),
                new Cleaner() {
                    // Deletes the operation at the given index from the adapter's list, then
                    // clears empty operations, and reports true.
                    @Override
                    public boolean cleanup(int index) {
                        programOperationsAdapter.getOperationDatas().remove(index);
                        programOperationsAdapter.clearEmptyOperations(true);
                        return true;
                    }
                });
        listView.setAdapter(null);
        listView.setAdapter(operationsListAdapter);
        // The text written here decides the mode below: non-empty text selects interval mode,
        // which also wipes the working days. Empty text selects weekly mode, which resets the
        // cycle to -1.
        mECycle
                .setText(NiskoDeviceBLEProtocol
                        .toStringOnlyPositive(programOperationsAdapter.getmRepeateEveryXdays()));
        tvStart.setText(programOperationsAdapter.getStartDate());
        tvEnd.setText(programOperationsAdapter.getEndDate());
        // Empty operations are cleared after the cursor was built, and notifyDataSetChanged then
        // refreshes the grid.
        programOperationsAdapter.clearEmptyOperations(true);
        operationsListAdapter.notifyDataSetChanged();
        if (!mECycle.getText().toString().isEmpty())
            intervalUI();
        else
            weeklyUI();

    }

    @Override
    public void onClick(View v) {
        // Day toggles come here, but the week and interval toggles do not, because setListeners
        // gives them their own listeners.
        if (v instanceof ToggleButton)
            onDayPicked((ToggleButton) v);
        else
            switch (v.getId()) {
                case R.id.cycleLayout:
                    openCycleDialog();
                    break;
                case R.id.start_season:
                    Calendar now = Calendar.getInstance();

                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // The picker's month is zero-based, so one is added, and the
                                    // year is dropped. For example, choosing 5 March stores day 5
                                    // and month 3.
                                    programOperationsAdapter.setStartDate(
                                            (byte) dayOfMonth,
                                            (byte) (monthOfYear + 1));
                                    tvStart.setText(programOperationsAdapter
                                            .getStartDate());

                                }
                            },
                            now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH),
                            now.get(Calendar.DAY_OF_MONTH)
                    );
                    // The picker's show takes the activity's platform FragmentManager rather than
                    // the support one this fragment uses.
                    dpd.show(getActivity().getFragmentManager(), "start_season");
                    break;
                case R.id.end_season:
                    Calendar now2 = Calendar.getInstance();

                    DatePickerDialog dpd2 = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePickerDialog view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // Same conversion as the start date: the zero-based month plus
                                    // one, and no year.
                                    programOperationsAdapter.setEndDate(
                                            (byte) dayOfMonth,
                                            (byte) (monthOfYear + 1));
                                    tvEnd
                                            .setText(programOperationsAdapter
                                                    .getEndDate());
                                }
                            },
                            now2.get(Calendar.YEAR),
                            now2.get(Calendar.MONTH),
                            now2.get(Calendar.DAY_OF_MONTH)
                    );

                    dpd2.show(getActivity().getFragmentManager(), "start_season");
                    break;
                default:
                    break;
            }
    }

    /**
     * Picker range is 0 to 30. The picker is kept in a field so the positive-button listener reads
     * its value when pressed. The label is then refreshed from the adapter, so it shows what was
     * actually stored.
     */
    private void openCycleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (picker != null)
                            programOperationsAdapter.setmRepeateEveryXdays(picker
                                    .getValue());
                        mECycle
                                .setText(NiskoDeviceBLEProtocol
                                        .toStringOnlyPositive(programOperationsAdapter
                                                .getmRepeateEveryXdays()));
                    }
                });
        picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        picker.setMaxValue(30);

        FrameLayout parent = new FrameLayout(getActivity());
        parent.addView(picker, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        builder.setView(parent);
        parent.setBackgroundColor(Color.parseColor("#E6F2FC"));
        builder.setMessage(getString(R.string.choose_interval));
        builder.create().show();
    }

    private void openSolonoideDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (picker != null)
                            programOperationsAdapter.setmRepeateEveryXdays(picker
                                    .getValue());
                        mECycle
                                .setText(NiskoDeviceBLEProtocol
                                        .toStringOnlyPositive(programOperationsAdapter
                                                .getmRepeateEveryXdays()));
                    }
                });
        picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        picker.setMaxValue(30);

        FrameLayout parent = new FrameLayout(getActivity());
        parent.addView(picker, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        builder.setView(parent);
        parent.setBackgroundColor(Color.parseColor("#E6F2FC"));
        builder.setMessage(getString(R.string.choose_interval));
        builder.create().show();
    }

    /**
     * Returns the adapter as it is. Day toggles, dates and the cycle are written to it as they
     * change, but the solenoid number is not and must be read through getSolId.
     */
    public ProgramOperationsAdapter updateAndGetAdapter() {
        return programOperationsAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Log.e("itemClick", "itemClick");
        // Opens the operation at the clicked cursor position. When the dialog reports back, empty
        // operations are cleared and the grid is refreshed.
        ProgramOperationDialog pd = new ProgramOperationDialog();
        pd.setOperation(operationsListAdapter.getCursor().getItem(position));
        pd.addCommunicator(new GenericCommunicator() {
            @Override
            public <T> void onCommunicate(T c) {
                programOperationsAdapter.clearEmptyOperations(true);
                operationsListAdapter.notifyDataSetChanged();
            }
        });

        pd.show(getActivity().getFragmentManager(), "programOperationDialog");
    }

    /**
     * The adapter gets a new all-false array of seven days instead of having its old one cleared.
     */
    private void disableAllDays() {
        for (int index : toggleButtonIds)
            ((ToggleButton) view.findViewById(index)).setChecked(false);
        programOperationsAdapter.setWorkingDays(new boolean[7]);
    }

    /**
     * Interval mode clears every day and makes the interval toggle bold. INVISIBLE hides the day
     * row while keeping its space, and the cycle row is shown.
     */
    public void intervalUI() {
        disableAllDays();
        ((ToggleButton) view.findViewById(R.id.togg_Interval)).setChecked(true);
        ((ToggleButton) view.findViewById(R.id.togg_Interval)).setTypeface(null, Typeface.BOLD);
        ((ToggleButton) view.findViewById(R.id.togg_week)).setTypeface(null, Typeface.NORMAL);
        ((ToggleButton) view.findViewById(R.id.togg_week)).setChecked(false);
        view.findViewById(R.id.all_days).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.cycleLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Weekly mode sets the cycle to -1 and blanks its label. It then makes the week toggle bold,
     * hides the cycle row and shows the day row.
     */
    public void weeklyUI() {
        programOperationsAdapter.setmRepeateEveryXdays(-1);
        mECycle.setText("");
        ((ToggleButton) view.findViewById(R.id.togg_Interval)).setChecked(false);
        ((ToggleButton) view.findViewById(R.id.togg_week)).setChecked(true);
        ((ToggleButton) view.findViewById(R.id.togg_week)).setTypeface(null, Typeface.BOLD);
        ((ToggleButton) view.findViewById(R.id.togg_Interval)).setTypeface(null, Typeface.NORMAL);
        view.findViewById(R.id.cycleLayout).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.all_days).setVisibility(View.VISIBLE);
    }

    /**
     * Parses the solenoid field on every call, passing 0 to Utils.ParseLong as the default, and
     * needs the view to exist.
     */
    public long getSolId() {
        return Utils.ParseLong(((EditText) view.findViewById(R.id.choose_sol)).getText().toString(), 0);
    }


}
