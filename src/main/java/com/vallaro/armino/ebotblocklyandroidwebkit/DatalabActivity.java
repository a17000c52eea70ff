/*
 * Samples one board pin at a fixed interval, plots each reading on a live line chart, and beeps
 * when a reading is above a threshold. Start reads and clamps the three input fields, maps the
 * spinner choice to a pin value, and runs LabReportTask in the background. Each sample sends a
 * read command, posts a chart update to the UI thread, and parses the shared static labResponse
 * for the beep check. MainActivity.isRunning gates both the sampling loop and the chart updates.
 * Stop, Back and the end of a full run clear it through stopLab.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;

import java.util.Arrays;

public class DatalabActivity extends AppCompatActivity {

    private EditText txt_NoRead;
    private EditText txt_Interval;
    private EditText txt_BeepOn;
    private LineChart bar_chart_view;
    private Button buttonStart;
    private Spinner spin;
    // The run in progress: Stop and Back cancel it, so it cannot outlive its run.
    private LabReportTask myTask = new LabReportTask();

    /**
     * Shared latest reading: the task parses it once per sample, an empty string counts as 0, and
     * stopLab empties it.
     */
    public static String labResponse ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datalab);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        txt_NoRead = findViewById(R.id.txtnoReads);
        txt_Interval = findViewById(R.id.txtReadEvery);
        txt_BeepOn = findViewById(R.id.txtBeepOnEvery);
        buttonStart = findViewById(R.id.btnStart);
        spin =  findViewById(R.id.spPin);
        // Names and values come from parallel arrays matched by spinner position, so each
        // pin_arrays list must line up entry for entry with its pin_values list in btnStartClick.
        String[] pin_arrays = getResources().getStringArray(R.array.pin_arrays);
        if(MainActivity.EbotBoard.equals(Util.EBOT4)) {
            pin_arrays = getResources().getStringArray(R.array.pin_arrays_4);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, pin_arrays);
        spin.setAdapter(adapter);

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStartClick();
            }
        });

        bar_chart_view = findViewById(R.id.mp_chart);

        bar_chart_view.setTouchEnabled(true);
        bar_chart_view.setDragEnabled(true);
        bar_chart_view.setScaleEnabled(true);

        bar_chart_view.setDrawGridBackground(false);

        // if disabled, scaling can be done on x- and y-axis separately
        bar_chart_view.setPinchZoom(false);
        bar_chart_view.setDoubleTapToZoomEnabled(true);

        bar_chart_view.setDescription("");
        bar_chart_view.setNoDataText("");
        bar_chart_view.setNoDataTextDescription("No data for the moment");

        // add an empty data object
        LineData data = new LineData();
        data.setValueTextColor(Color.BLACK);

        bar_chart_view.setData(data);

        // get the legend
        Legend l = bar_chart_view.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(Color.BLUE);

        XAxis bottomAxis =  bar_chart_view.getXAxis();
        bottomAxis.setTextColor(Color.BLACK);
        bottomAxis.setDrawGridLines(false);
        bottomAxis.setAvoidFirstLastClipping(true);

        bottomAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        bottomAxis.setDrawAxisLine(true);

        YAxis leftAxis = bar_chart_view.getAxisLeft();
        leftAxis.setTextColor(Color.BLACK);
        // The top of the left axis is fixed at 1200 rather than following the data.
        leftAxis.setAxisMaxValue(1200f);
        leftAxis.setDrawGridLines(true);
        YAxis rightAxis = bar_chart_view.getAxisRight();
        rightAxis.setEnabled(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // When idle, Back leaves the screen; during a run it only stops the run and stays.
        if(!MainActivity.isRunning) {
            finish();
        }else{
            myTask.cancel(true);
            stopLab();
            buttonStart.setText("Start");
            showMessage("Stopped");
        }
    }

    /**
     * Three outcomes: connected and idle starts a run, connected and running stops it, and not
     * connected stops any run still marked active or asks the user to connect.
     */
    private void btnStartClick(){
        if(WelcomeActivity.wConnected && WelcomeActivity.wBluetoothLeService != null) {
            if(!MainActivity.isRunning) {
                MainActivity.isRunning = true;
                buttonStart.setText("Stop");
                String[] labValues = getResources().getStringArray(R.array.pin_values);
                // The spinner position indexes the value array, so the command uses a value, not
                // the visible pin name.
                String pinValue =Arrays.asList(labValues).get(spin.getSelectedItemPosition());
                if(MainActivity.EbotBoard.equals(Util.EBOT4)) {
                    labValues = getResources().getStringArray(R.array.pin_values_4);
                    pinValue =Arrays.asList(labValues).get(spin.getSelectedItemPosition());
                }
                // Empty fields take these defaults, then each value is raised to its minimum: for
                // example an interval of "20" becomes "50" and 3 reads becomes 5. parseInt throws
                // NumberFormatException for text that is not an integer.
                String noReads = "5";
                String interval = "50";
                String beepon = "5";
                if (!txt_NoRead.getText().toString().isEmpty()) {
                    noReads = txt_NoRead.getText().toString();
                }
                if (!txt_Interval.getText().toString().isEmpty()) {
                    interval = txt_Interval.getText().toString();
                }
                if (!txt_BeepOn.getText().toString().isEmpty()) {
                    beepon = txt_BeepOn.getText().toString();
                }
                if (Integer.parseInt(noReads) < 5) {
                    noReads = "5";
                }
                if (Integer.parseInt(interval) < 50) {
                    interval = "50";
                }
                if (Integer.parseInt(beepon) < 5) {
                    beepon = "5";
                }
                // Writing the clamped values back shows the user what the run will actually use.
                txt_NoRead.setText(noReads);
                txt_Interval.setText(interval);
                txt_BeepOn.setText(beepon);
                // An AsyncTask can execute only once, so each run needs a fresh instance.
                myTask = new LabReportTask();
                myTask.execute(pinValue,noReads,interval,beepon);
            }else{
                try {
                    // cancel(true) also interrupts the worker, which usually ends its current
                    // Thread.sleep early.
                    if (myTask.getStatus().equals(AsyncTask.Status.RUNNING) || myTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                        myTask.cancel(true);
                    }
                    stopLab();
                    buttonStart.setText("Start");
                }catch(RuntimeException e){
                    showMessage(e.getMessage());
                }
            }
        }else{
            // If the connection dropped during a run, the button still stops it instead of asking
            // to connect.
            if(MainActivity.isRunning){
                try {
                    if (myTask.getStatus().equals(AsyncTask.Status.RUNNING) || myTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                        myTask.cancel(true);
                    }
                    stopLab();
                    buttonStart.setText("Start");
                }catch(RuntimeException e){
                    showMessage(e.getMessage());
                }
            }else{
                showMessage("Please Connect to Ebot");
            }
        }

    }

    /**
     * Once isRunning is false, the loop exits at its next check and setBarChartLabReport drops any
     * queued readings.
     */
    private void stopLab(){
        MainActivity.isRunning = false;
        labResponse = "";
    }

    private void showMessage(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Parameters are pin value, number of reads, interval in milliseconds and beep threshold, in
     * that order; the result is empty, or an error text when the sleep is interrupted.
     */
    private class LabReportTask extends AsyncTask <String, Void, String> {

        @Override
        protected  String doInBackground(String... strings){
            // One tone generator serves the whole run and is released once the loop ends or is
            // interrupted.
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            String retResponse ="";
            String pinNum = "19";
            String noReads = "5";
            String readInterval = "50";
            String beepBuzzer = "5";
            // Empty arguments fall back to the same defaults btnStartClick uses, with pin "19" as
            // the pin default.
            pinNum = strings[0].isEmpty() ? "19" : strings[0];
            noReads = strings[1].isEmpty() ? "5" : strings[1];
            readInterval = strings[2].isEmpty() ? "50" : strings[2];
            beepBuzzer = strings[3].isEmpty() ? "5" : strings[3];
            try {
                int iNoReads = 0;
                // Runs until noReads samples are taken, isRunning goes false or the task is
                // cancelled. These are checked once per sample; Stop and Back also interrupt the
                // current sleep. The minimum run time is noReads × interval, e.g. 5 × 50 = 250 ms.
                while (!isCancelled() && MainActivity.isRunning  && iNoReads < Integer.parseInt(noReads)) {
                    Thread.sleep(Integer.parseInt(readInterval));
                    // With pin value 19 the command string is "ar 19".
                    MainActivity.ReadEbot("ar " + pinNum);
                    // Views may only be touched on the UI thread; the posted update reads
                    // labResponse when it runs, which can be later than the parse below.
                    bar_chart_view.post(new Runnable() {
                        @Override
                        public void run() {
                            setBarChartLabReport(labResponse);
                        }
                    });
                    // Beep rule, example: with threshold 5, a reading of "7" beeps for 150 ms,
                    // while "5" or an empty response (0) stays silent.
                    double resultVal = Double.parseDouble( labResponse.isEmpty() ? "0" : labResponse);
                    double resultBeep = Double.parseDouble(beepBuzzer);
                    if (resultVal > resultBeep){
                        tg.startTone(ToneGenerator.TONE_CDMA_PIP, 150);//generate beep sound.
                    }
                    iNoReads = iNoReads + 1;
                }
                // The reset touches the button, so it must run on the UI thread. A cancelled run
                // leaves it alone: the user stopped it and may have started the next run already.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isCancelled()) return;
                        stopLab();
                        buttonStart.setText("Start");
                    }
                });
            } catch (InterruptedException e) {
                retResponse = "Error occured";
            }
            tg.release();
            return  retResponse;
        }
    }

    //bar chart starts
    private void setBarChartLabReport(String response ) {
        // Readings that arrive after a stop are ignored, so a late post cannot add points to a
        // finished run.
        if(MainActivity.isRunning) {
            LineData data = bar_chart_view.getLineData();
            if (data != null) {
                LineDataSet set = data.getDataSetByIndex(0);
                if (set == null) {
                    set = CreateDataSet();
                    data.addDataSet(set);
                }
                // One blank x label per entry keeps the label count equal to the entry count; each
                // new entry's x index is the current count, so readings land at 0, 1, 2 and so on.
                data.addXValue("");
                response = response.isEmpty() ? "0" : response;
                data.addEntry(new Entry(Float.parseFloat(response), set.getEntryCount()), 0);

                bar_chart_view.notifyDataSetChanged();
                // At most 20 points are visible; with 30 readings moveViewToX(30 − 21) scrolls the
                // view to start at x = 9, keeping the newest points in sight.
                bar_chart_view.setVisibleXRange(20f);
                bar_chart_view.moveViewToX(data.getXValCount() - (20 + 1));

                bar_chart_view.setData(data);
                bar_chart_view.invalidate();

            }
        }
    }

    /**
     * Styling applies only while a run is active, otherwise the set keeps library defaults; the
     * final setDrawCubic(false) wins, so lines are drawn straight.
     */
    private LineDataSet CreateDataSet() {
        LineDataSet set = new LineDataSet(null, "# Reading");
        if (MainActivity.isRunning) {
            set.setDrawCubic(true);
            set.setCubicIntensity(0.2f);
            set.setAxisDependency(YAxis.AxisDependency.LEFT);
            set.setColor(ColorTemplate.getHoloBlue());
            set.setCircleColor(ColorTemplate.getHoloBlue());
            set.setLineWidth(1f);
            set.setCircleSize(4f);
            set.setFillAlpha(65);
            set.setFillColor(ColorTemplate.getHoloBlue());
            set.setHighLightColor(Color.rgb(244, 117, 177));
            set.setValueTextSize(10f);
            set.setDrawCubic(false);
        }
        return set;
    }

    //bar chart ends

}
