/*
 * Shows a device's daily consumption log as a bar chart and can export it as CSV. updateUI reloads
 * the day logs from the device controller, then derives the selectable date range and redraws the
 * chart. Two date pickers narrow that range, and the same day indices drive both the chart and the
 * CSV. Users with the tech permission get an extra button that runs a device process in the
 * background and then calls updateUI again. The shared date fields are first filled by updateUI,
 * so the pickers and the chart depend on it having run.
 */
package uk.co.gardaza.btlescan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.kobjects.util.Csv;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.DayValueLog;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceLogger;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.processes.KeyProcessor;
import uk.co.gardaza.btlescan.processes.NiskoDeviceProcessMap;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.Utils;

/**
 * Keeps the full logged range (minDate to maxDate) and the user's chosen range (mMinDateSelected
 * to mMaxDateSelected) separately. Day indices are counted back from maxDate.
 */
public class LoggerActivity extends DeviceActivity {
    private Date maxDate;
    private Date minDate;
    private Date mMinDateSelected;
    private Date mMaxDateSelected;
    private TextView m_EndDate;
    private TextView mstartDate;
    private BarChart m_Chart;

    /**
     * Replaced wholesale on each updateUI. Its size sets how far minDate reaches back, and it
     * bounds every index loop.
     */
    List<DayValueLog> dayValueLogs = new ArrayList<>();

    @Override
    protected void filterByAuthorization() {
        // Closes the screen at once when the logger permission flag is off.
        if (!Consts.LOGGER_PERMISSION)
            finish();
    }

    @Override
    public void onDataReceived(byte[] buffer) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) throws ArrayIndexOutOfBoundsException {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logger);

        // The long-logger button is wired only for tech users whose device authentication
        // succeeded; everyone else has it hidden.
        if (Consts.TECH_PERMISSION && niskoDeviceController().IsAutanticationSuccess()) {
            findViewById(R.id.btnhlog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button stays disabled while the job runs, so a second tap can't start a
                    // parallel run; it is re-enabled only in the UI-thread callback.
                    findViewById(R.id.btnhlog).setEnabled(false);
                    awakeProgress(getString(R.string.retrieving_long_logger), false);
                    new Delayer(new Runnable() {
                        @Override
                        public void run() {

                            // Runs process 13 from the controller's process map synchronously on
                            // the Delayer's thread, then removes it from the map. The UI work is
                            // posted back with runOnUiThread because this code runs off the main
                            // thread.
                            KeyProcessor processor = niskoDeviceController().getNiskoDeviceProcessMap().setDefaultProcess(13);
                            NiskoDeviceProcessMap.executeProcess(processor);
                            niskoDeviceController().getNiskoDeviceProcessMap().remove(processor);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    findViewById(R.id.btnhlog).setEnabled(true);
                                    LoggerActivity.this.updateUI();
                                }
                            });
                        }
                    }, 0L, "LongLogger").startInFutur();

                }
            });
        }
        else {
            findViewById(R.id.btnhlog).setVisibility(View.GONE);
        }

        enableShareItem();
        m_EndDate = (TextView) findViewById(R.id.end_date);
        mstartDate = (TextView) findViewById(R.id.start_date_dyn);
        m_Chart = (BarChart) findViewById(R.id.chart);

        // Only maxDate is set here; minDate and the selected dates stay unset until updateUI calls
        // initDates.
        maxDate = niskoDeviceController().getNiskoDeviceLogger().getUpperDate();

        //When start date is clicked a calendar is displayed to choose a date
        mstartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar c = Calendar.getInstance();
                // The picker opens on the currently selected start date.
                c.setTime(mMinDateSelected);

                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar c = Calendar.getInstance();
                                c.set(year, monthOfYear, dayOfMonth);
                                // A pick is accepted only if it is not before minDate and not
                                // after now; otherwise the stored selection is left unchanged and
                                // a toast is shown.
                                if(!c.getTime().before(minDate) && !c.getTime().after(Calendar.getInstance().getTime())) {
                                    mMinDateSelected = c.getTime();
                                    mstartDate.setText(Utils.getLocalDateShortFormatted(mMinDateSelected));
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "Date selected not in range", Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH)
                );

                Calendar min = Calendar.getInstance();
                min.setTime(minDate);
                // The dialog's own bounds match the check above, so out-of-range days are normally
                // not offered at all.
                dpd.setMinDate(min);
                dpd.setMaxDate(Calendar.getInstance()); //no dates after today
                dpd.show(getFragmentManager(), "StartDatePicker");
            }
        });

        //When end date is clicked a calendar is displayed to choose a date
        m_EndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                c.setTime(mMaxDateSelected);

                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar c = Calendar.getInstance();
                                c.set(year, monthOfYear, dayOfMonth);
                                // Uses the same bounds as the start picker and does not compare
                                // against the chosen start. That works because the consumers take
                                // the min and max of the two offsets, so a reversed range still
                                // selects the same days.
                                if(!c.getTime().after(Calendar.getInstance().getTime()) && !c.getTime().before(minDate)) {
                                    mMaxDateSelected = c.getTime();
                                    m_EndDate.setText(Utils.getLocalDateShortFormatted(mMaxDateSelected));
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "Date selected not in range", Toast.LENGTH_SHORT).show();

                                }
                            }
                        },
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH)
                );

                Calendar min = Calendar.getInstance();
                min.setTime(minDate);
                dpd.setMinDate(min);
                dpd.setMaxDate(Calendar.getInstance()); //no dates after today
                dpd.show(getFragmentManager(), "EndDatePicker");
            }
        });
    }

    /**
    Start date is set to the date from which the consumption was logged according to device
    */
    private void initDates() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(maxDate);
        Date today = Calendar.getInstance().getTime();
        // Steps back one day fewer than the number of logs, so the oldest entry falls on minDate.
        // For example, 30 logs put minDate 29 days before maxDate.
        calendar.add(Calendar.DAY_OF_MONTH, -((dayValueLogs.size()-1)));
        minDate = new Date(calendar.getTimeInMillis());

        if(minDate.after(today)) {
            minDate = today; // should never occur
        }
        // The selections are clones, so later picks replace these objects rather than altering
        // minDate or maxDate.
        mMinDateSelected = (Date) minDate.clone();
        mMaxDateSelected = (Date) maxDate.clone();
    }

    private void initDateTV() {
        // Shows the full logged range, which matches the selection that initDates just reset.
        mstartDate.setText(Utils.getLocalDateShortFormatted(minDate));
        m_EndDate.setText(Utils.getLocalDateShortFormatted(maxDate));
    }

    @Override
    public StringBuilder getOrganizedData(){
        double currCons, avg, sumSelecetedRange = 0, maxConsumption = 0;
        int count = 0;
        // Converts each selected date into a day offset back from maxDate. For example, an end 2
        // days back and a start 9 days back give indices 2 through 9.
        int start = Utils.daysBetween(mMaxDateSelected, maxDate);
        int end = Utils.daysBetween(mMinDateSelected, maxDate);
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(Csv.encode(new String[]{"#", "Date", "Consumption"})).append("\n");

        // Min and max let either date order work. The size check also keeps a start offset past
        // the oldest log inside the list.
        for (int i = Math.min(start, end); i <= Math.max(start, end) && i < dayValueLogs.size(); ++i) {
            currCons = dayValueLogs.get(i).value;
            // The first column is a 1-based row counter, separate from the list index.
            stringBuilder.append(Csv.encode(new Object[]{++count, dayValueLogs.get(i).date, currCons})).append("\n");
            sumSelecetedRange += currCons;
            if(currCons > maxConsumption) {
                //reset maximum value
                maxConsumption = currCons;
            }
        }

        //average over the rows actually exported
        stringBuilder.append("\n");
        stringBuilder.append(Csv.encode(new String[]{"Average","Sum", "Max", "Accumulator"})).append("\n");
        // Divides by the number of exported rows, not by the length of the range. If no row falls
        // in range, count is 0 and the average becomes NaN.
        avg= sumSelecetedRange / count;
        sumSelecetedRange = Utils.roundDecimal(sumSelecetedRange, 2);
        avg = Utils.roundDecimal(avg, 2);

        // The summary row holds the rounded average and sum, the unrounded maximum, and the
        // device's factored accumulator total.
        stringBuilder.append(Csv.encode(new Object[]{avg, sumSelecetedRange, maxConsumption, niskoDeviceController().getNiskoDeviceGeneralData().getFactoredAccumulator()}));

        return stringBuilder;
    }

    @Override
    protected void shareAction() {
        // Builds the same CSV as getOrganizedData, writes it to a timestamped .csv file and offers
        // it through a share chooser. The recipient is left empty.
        StringBuilder stringBuilder = getOrganizedData();
        String to = "";

        File file = Utils.getFileFromText(LoggerActivity.this,
                "Logger - " + System.currentTimeMillis(), ".csv", stringBuilder);

        Intent intent = Utils.getIntentFromFile(file, to,
                "Logger Details",
                "Logger Details File is Attached");

        Utils.shareFileToMailorCloud(LoggerActivity.this, intent,
                LoggerActivity.this.getString(R.string.exporter_email_device_list_picker_text));
    }

    /**
     * Rebuilds the chart from the current date selection; it has no other effect.
     */
    public void onInitLoggerClicked(View v) throws ParseException {
        initChartData();
    }

    private void initChartData() {
        // Without day logs there is nothing to plot, and the range maths below would be
        // meaningless.
        if(dayValueLogs.size() == 0) return; //In case the initdata when being on the activity was failed

        //Resetting pre initialized data before
        if(!m_Chart.isEmpty()) {
            // Removes the previous limit line, axis bounds, values and zoom so that a redraw
            // doesn't stack onto old state.
            m_Chart.getAxisLeft().getLimitLines().clear();
            m_Chart.getXAxis().resetAxisMaxValue();
            m_Chart.getXAxis().resetAxisMinValue();
            m_Chart.clearValues();
            m_Chart.clear();
            m_Chart.fitScreen();
        }
        m_Chart.notifyDataSetChanged();

        ArrayList<BarEntry> barEntries = new ArrayList<>();
        ArrayList<String> stringLabels = new ArrayList<>();
        double currCons, avg, sumSelecetedRange = 0, maxConsumption = 0;
        int start = Utils.daysBetween(mMaxDateSelected, maxDate);
        int end = Utils.daysBetween(mMinDateSelected, maxDate);
        int c = 0;

        // Uses the same index range as the CSV export, so the chart and the file always cover the
        // same days.
        for (int i = Math.min(start, end); i <= Math.max(start, end) && i < dayValueLogs.size(); ++i) {
            currCons = dayValueLogs.get(i).value;
            // X positions are consecutive from 0 within the selection, and the labels list
            // supplies the matching date strings.
            barEntries.add(new BarEntry((float) currCons, c++));
            stringLabels.add(dayValueLogs.get(i).date);
            sumSelecetedRange += currCons;
            if(currCons > maxConsumption) {
                //reset maximum value
                maxConsumption = currCons;
            }
        }

        // An empty selection gives c = 0 and an average of NaN, as in the export.
        avg = sumSelecetedRange / c;
        sumSelecetedRange = Utils.roundDecimal(sumSelecetedRange, 2);
        avg =  Utils.roundDecimal(avg, 2);

        BarDataSet barDataSet = new BarDataSet(barEntries, "# Cons");

        // Bars below AVG_CRITICAL_DEVIATION times the rounded average get the first colour and all
        // others the second. The array is sized to the full log, so only its first c slots are
        // filled.
        int[] colors = new int[dayValueLogs.size()];
        int l = 0;
        for(BarEntry entry: barDataSet.getYVals()){
            if(entry.getVal() < Consts.AVG_CRITICAL_DEVIATION * avg){
                colors[l] = 0x96326499;
            }
            else{
                colors[l] = 0x99444432;
            }
            l++;
        }
        barDataSet.setColors(colors);
        BarData data = new BarData(stringLabels, barDataSet);
        m_Chart.setData(data);
        m_Chart.setDrawValueAboveBar(true);
        m_Chart.animateY(5000);

        // Draws a horizontal line at the rounded average on the left axis.
        LimitLine line = new LimitLine((float) avg);
        YAxis left = m_Chart.getAxisLeft();
        line.setLineWidth(4f);
        left.addLimitLine(line);
        // Shows at most seven bars at once; the rest are reached by scrolling.
        m_Chart.setVisibleXRange(0, 7);
        m_Chart.notifyDataSetChanged();
        DecimalFormat df = new DecimalFormat();
        // The average and maximum show up to four fraction digits. The sum is already rounded to
        // two and is shown as plain text.
        df.setMaximumFractionDigits(4);
        ((TextView)findViewById(R.id.avg_consumption)).setText(addUnits(df.format(avg)));
        ((TextView)findViewById(R.id.max_consumption)).setText(addUnits(df.format(maxConsumption)));
        ((TextView)findViewById(R.id.total_for_range)).setText(addUnits(sumSelecetedRange+""));
    }

    //region AFTER INIT METHODS

    @Override
    public void updateUI() {
        super.updateUI();
        // The order matters: initDates needs the fresh log count, and initChartData needs the
        // dates that initDates sets. The selection is reset to the full range on every update.
        dayValueLogs = NiskoDeviceLogger.LoggerToDayLog(niskoDeviceController().getNiskoDeviceLogger());
        ((TextView)findViewById(R.id.accumulated)).setText(addUnits((float) niskoDeviceController().getNiskoDeviceGeneralData().getFactoredAccumulator() +""));
        m_Chart.setDescription(getString(R.string.day_cons));
        initDates();
        initDateTV();
        initChartData();
    }

    //endregion

    private Spanned addUnits(String str){
        // Delegates unit styling to the device's general data.
        return niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits(str);
    }
}
