/*
 * Records a speed trace from location broadcasts, shows current, average and maximum speed with a
 * graph, and saves, lists, loads and deletes recordings as files in the records folder. The record
 * button either starts a recording, which resets the state and registers one receiver for two
 * location actions, or stops it, which unregisters that receiver and offers to save. While
 * recording and not paused, each reading updates the speeds and may add a point, and the labels
 * and graph are redrawn from the shared fields. An interstitial ad is loaded when a recording
 * starts and is shown only after the stop question or the save dialog ends.
 */
package com.bridemex.radarbot.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.radar.germany.R;
import com.bridemex.radarbot.BaseFragment;
import com.bridemex.radarbot.RadarHelper;
import com.bridemex.radarbot.Settings2;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.ui.Toaster;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RecorderFragment extends BaseFragment
{
    /**
     * Static reference to the most recently created fragment, set in onCreate.
     */
    static RecorderFragment current = null;

    TextView currentSpeedLabel;
    TextView unitLabel;
    TextView averageSpeedLabel;
    TextView maxSpeedLabel;
    RecorderGraphView graphView;
    TextView titleLabel;
    ImageButton recordButton;
    ImageButton pauseButton;
    AppCompatButton loadButton;
    AppCompatButton saveButton;

    /**
     * Speeds are in the units of Location.getSpeed, meters per second, and distanceAccumulated is
     * in meters; RadarDatabase converts them for display.
     */
    float currentSpeed;
    float averageSpeed;
    float minSpeed;
    float maxSpeed;
    float distanceAccumulated;
    boolean recording;
    boolean paused;
    Date startDate;
    String recordName;
    /**
     * records is kept sorted oldest first, and the load listener indexes it by the dialog's
     * position. steps holds the stored points, and optimizedSteps holds at most 300 of them for
     * the graph.
     */
    ArrayList<Record> records;
    ArrayList<RecordPoint> steps;
    ArrayList<RecordPoint> optimizedSteps;

    View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
            // Recording stops first, and the user is asked to save only when at least one point
            // was stored; an empty recording gets neither the question nor the pending ad.
            if (recording)
            {
                if ( analytics != null )
                    analytics.logEvent( "vel_stop_record", null );
                stopRecording();

                Toaster.makeText(getContext(), getString(R.string.record_stop_record_msg), Toast.LENGTH_SHORT).show();

                if ( !steps.isEmpty() )
                {
                    // Yes opens the naming dialog, whose dismissal shows the pending ad; No and
                    // cancel show it directly, so each way out shows a loaded ad once.
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setMessage(R.string.save_record_q)
                            .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    showSaveDialog();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    showPendingAd();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface)
                                {
                                    showPendingAd();
                                }
                            })
                            .create().show();
                }
            }
            else
            {
                if ( analytics != null )
                    analytics.logEvent( "vel_start_record", null );
                startRecording();

                Toaster.makeText(getContext(), getString(R.string.record_start_record_msg), Toast.LENGTH_SHORT).show();

                // This only starts loading an ad; the ad is shown when the recording is later
                // stopped.
                showInterstitialAd();
            }
        }
    };

    View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Pausing is ignored unless a recording is running, and while paused the location
            // receiver drops every reading.
            if ( recording )
            {
                paused = !paused;
                // The pause is no travel: the first reading after it starts from its own time.
                if (!paused) lastStepTime = -1;
                String msg = getString(paused ? R.string.record_pause_record_msg : R.string.record_start_record_msg);
                Toaster.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener loadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            RecorderListDialog dialog = new RecorderListDialog();
            dialog.setListener(new RecorderListDialog.RecordActionListener() {
                @Override
                public boolean onRecordAction(RecorderListDialog dialog, int position, int action)
                {
                    // The result is true after a successful load or after a delete that leaves the
                    // list empty, and false otherwise, including for any action other than 1 and
                    // 2.
                    boolean r = false;
                    Record record = records.get(position);
                    switch (action)
                    {
                        case 1:
                            if ( loadRecord(record.fileName) )
                            {
                                refreshGraph();
                                updateLabels();
                                // A loaded record is already on disk, so saving stays off until a
                                // new recording stops.
                                saveButton.setEnabled(false);
                                Toaster.makeText(getContext(), R.string.record_loaded_ok_msg, Toast.LENGTH_SHORT).show();
                                r = true;
                            }
                            else
                                Toaster.makeText(getContext(), R.string.record_loaded_error_msg, Toast.LENGTH_SHORT).show();
                            break;

                        case 2:
                        {
                            String path = record.getFilePath();
                            Log.d("RECORDER", String.format("Deleted record: %s", path));

                            // The entry is removed from the list whatever delete returns, and the
                            // load button is disabled once no entries remain.
                            File file = new File(path);
                            file.delete();

                            records.remove(position);
                            loadButton.setEnabled(!records.isEmpty());

                            r = records.isEmpty();
                            break;
                        }
                    }
                    return r;
                }
            });
            dialog.show(getFragmentManager(), "");
        }
    };

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            showSaveDialog();
        }
    };


    /**
     * Time in milliseconds from which distance is counted at the last stored point's speed. It
     * holds the first point's time, then the time of each newly stored point; after a resume it is
     * -1 and is replaced by the next reading's time.
     */
    long lastStepTime = 0;
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ( recording && !paused )
            {
                Location location = intent.getParcelableExtra("GPSLocationExtra");
                if ( location != null )
                {
                    // Negative speeds count as 0, and the point is stamped with the fix's own
                    // time, not the clock's.
                    float speed = location.getSpeed() > 0 ? location.getSpeed() : 0;
                    Date date = new Date(location.getTime());
                    RecordPoint step = new RecordPoint(speed, date, location);

                    currentSpeed = step.speed;
                    // The first reading of a recording sets minSpeed.
                    if (currentSpeed < minSpeed || steps.isEmpty())
                        minSpeed = currentSpeed;

                    if (currentSpeed > maxSpeed)
                        maxSpeed = currentSpeed;

                    Log.d("RECORDER", RadarDatabase.getInstance().formatSpeed(currentSpeed));

                    // The first point starts the trace and the distance clock, and it sets the
                    // average to its own speed.
                    if ( steps.isEmpty() )
                    {
                        steps.add(step);
                        lastStepTime = step.time.getTime();
                        averageSpeed = step.speed;
                    }
                    else
                    {
                        RecordPoint last_step = steps.get(steps.size() - 1);
                        if (lastStepTime < 0) lastStepTime = step.time.getTime();
                        // Elapsed seconds are counted from the first stored point, so the average
                        // is the total distance over the whole span.
                        double seconds = (step.time.getTime() - steps.get(0).time.getTime()) / 1000.0;

                        // Distance is modelled as the last stored speed held constant since
                        // lastStepTime.
                        double incremental_distance = (step.time.getTime() - lastStepTime) / 1000.0 * last_step.speed;
                        // A point is stored only when its rounded speed differs from the last
                        // stored one. Example: with a last stored speed of 10 and 3 s elapsed, a
                        // new speed of 10.4 also rounds to 10, so nothing is stored and the 30 m
                        // only feeds this average; a new speed of 12 after 5 s adds 50 m to the
                        // total, moves lastStepTime and stores the point.
                        if (Math.round(step.speed) != Math.round(last_step.speed) )
                        {
                            distanceAccumulated += incremental_distance;
                            lastStepTime = step.time.getTime();
                            incremental_distance = 0;

                            steps.add(step);
                        }

                        // Distance not yet added to distanceAccumulated counts here only for this
                        // average. Example: 100 m accumulated plus 30 m pending over 20 s gives an
                        // average of 6.5.
                        double distance = incremental_distance + distanceAccumulated;
                        averageSpeed = (float) (distance / seconds);
                    }

                    updateLabels();

                    // Any size is divisible by 1, so the graph is redrawn after every accepted
                    // reading.
                    int size = 1;
                    if ( steps.size() % size == 0 )
                        refreshGraph();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.recorder, container, false);

        currentSpeedLabel = (TextView) root.findViewById(R.id.currentSpeedText);
        unitLabel = (TextView) root.findViewById(R.id.unitVelocity);
        averageSpeedLabel = (TextView) root.findViewById(R.id.averageSpeedText);
        maxSpeedLabel = (TextView) root.findViewById(R.id.maxSpeedText);
        graphView = (RecorderGraphView) root.findViewById(R.id.graphView);
        titleLabel = (TextView) root.findViewById(R.id.titleLabel);

        recordButton = (ImageButton) root.findViewById(R.id.recordButton);
        pauseButton = (ImageButton) root.findViewById(R.id.pauseButton);
        loadButton = (AppCompatButton) root.findViewById(R.id.loadButton);
        saveButton = (AppCompatButton) root.findViewById(R.id.saveButton);

        recordButton.setOnClickListener(recordClickListener);
        // Pause and save start disabled; startRecording and stopRecording turn them on.
        pauseButton.setEnabled(false);
        pauseButton.setOnClickListener(pauseClickListener);
        loadButton.setOnClickListener(loadClickListener);
        saveButton.setOnClickListener(saveClickListener);
        saveButton.setEnabled( false );

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        current = this;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops the location receiver in case the fragment is destroyed during a recording.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        recording = false;
        paused = false;
        // The lists must exist before resetRecord runs, because it clears them.
        steps = new ArrayList<>();
        optimizedSteps = new ArrayList<>();
        records = new ArrayList<>();
        resetRecord();

        // Reads every record header from disk, so the load button is enabled only when at least
        // one readable record exists.
        loadRecordList();
        loadButton.setEnabled( !records.isEmpty() );
    }

    @Override
    public void onFragmentShow()
    {
        super.onFragmentShow();
        // Redraws from the current state whenever the fragment comes back into view.
        refreshGraph();
        updateLabels();
    }

    private void optimizeSteps()
    {
        optimizedSteps.clear();
        if ( steps != null )
        {
            // Down-samples to 300 evenly spaced points for the graph. Example: 450 points give dx
            // = 1.5 and indexes 0, 2, 3, 5 and so on; the last, round(448.5) = 449, is still in
            // range.
            int maxSize = 300;
            if ( steps.size() > maxSize )
            {
                float dx = steps.size() / (float) maxSize;
                for(int i = 0; i < maxSize; i++)
                {
                    int idx = Math.round(i * dx);
                    RecordPoint step = steps.get(idx);
                    optimizedSteps.add(step);
                }
                Log.d("RECORDER", String.format("optimizeSteps: %d -> %d", steps.size(), optimizedSteps.size()));
            }
            else
                optimizedSteps.addAll(steps);
        }
    }

    private void resetRecord()
    {
        // The recording's date is the moment recording starts, not the first fix, and the saved
        // file name is built from it.
        startDate = new Date();
        recordName = null;
        steps.clear();
        optimizedSteps.clear();
        currentSpeed = 0;
        averageSpeed = 0;
        minSpeed = 0;
        maxSpeed = 0;
        distanceAccumulated = 0;
    }

    private void updateLabels()
    {
        RadarDatabase radar = RadarDatabase.getInstance();
        titleLabel.setText(Record.formatTitle(recordName, startDate));
        // The current speed is converted and truncated to a whole number, while average and max
        // use the database's own formatting.
        currentSpeedLabel.setText((int) radar.convertSpeed(currentSpeed) + "");
        averageSpeedLabel.setText(radar.formatSpeed(averageSpeed));
        maxSpeedLabel.setText(radar.formatSpeed(maxSpeed));

        unitLabel.setText(radar.getSpeedUnit());
        Settings2 settings = Settings2.getInstance();
        // The color changes only when a fixed alert with a non-zero limit is set: red once the
        // converted speed exceeds the limit, white otherwise.
        if ( settings.fixedSpeedAlert && settings.speedAlertLimit != 0 )
        {
            int color = Color.WHITE;
            if ( radar.convertSpeed(currentSpeed) > settings.getSpeedLimit() )
                color = Color.RED;

            currentSpeedLabel.setTextColor(color);
            unitLabel.setTextColor(color);
        }
    }

    private void showSaveDialog()
    {
        final EditText input = new EditText(getContext());
        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.enter_record_name)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // A blank or all-space name becomes the default no-name string.
                        recordName = input.getText().toString().trim();
                        if ( recordName.isEmpty() )
                            recordName = getString(R.string.nonamed_record);

                        // The file name comes from the start date, matching the name that a Record
                        // built from the same date points to.
                        String fileName = Record.buildFileName(startDate);
                        boolean ok = saveRecord(fileName);
                        if ( ok )
                        {
                            refreshGraph();
                            updateLabels();

                            // The list entry is built in memory instead of rereading the file, and
                            // then the list is re-sorted by date.
                            Record record = new Record(recordName, startDate);
                            records.add(record);
                            sortRecords();

                            saveButton.setEnabled(false);
                            loadButton.setEnabled(true);
                            Toaster.makeText(getContext(), R.string.record_saved_ok_msg, Toast.LENGTH_SHORT).show();
                        }
                        else
                            Toaster.makeText(getContext(), R.string.record_saved_error_msg, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        showPendingAd();
                    }
                })
                .create().show();
    }

    private void startRecording()
    {
        if ( !recording )
        {
            recording = true;

            resetRecord();
            refreshGraph();
            updateLabels();

            recordButton.setImageResource(R.drawable.bt_stop);
            pauseButton.setEnabled( true );
            loadButton.setEnabled( false );
            saveButton.setEnabled( false );

            // Foreground and background location updates both feed the same receiver;
            // unregistering it in stopRecording removes both filters.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationReceiver, new IntentFilter("GPSLocationUpdateMessage"));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationReceiver, new IntentFilter("GPSLocationBackgroundUpdateMessage"));
        }
    }

    private void stopRecording()
    {
        if ( recording )
        {
            recording = false;
            // Clearing paused makes the next recording start unpaused.
            paused = false;

            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);

            recordButton.setImageResource(R.drawable.bt_rec);
            pauseButton.setEnabled( false );
            loadButton.setEnabled( !records.isEmpty() );
            // Saving is offered only when the stopped recording stored a point.
            saveButton.setEnabled( !steps.isEmpty() );

            refreshGraph();
        }
    }

    private boolean saveRecord(String fileName)
    {
        boolean ok = true;

        String path = Record.getRecordsDir();
        File dir = new File(path);
        // The records folder is created on demand; if that fails, opening the file throws and the
        // method returns false.
        dir.mkdirs();

        try
        {
            path = Record.getPathFor(fileName);
            File file = new File(path);
            DataOutputStream stream = new DataOutputStream( new FileOutputStream(file) );
            // Layout: a version byte, the start time, the UTF name, the min, max and average
            // speeds, the point count, then 28 bytes per point. Record's file constructor reads
            // only the first three fields, so their order must not change.
            stream.write(1); // Version
            stream.writeLong(startDate.getTime());
            stream.writeUTF(recordName);
            stream.writeFloat(minSpeed);
            stream.writeFloat(maxSpeed);
            stream.writeFloat(averageSpeed);
            stream.writeInt(steps.size());

            for(RecordPoint step : steps)
                step.writeTo(stream);
            stream.close();

            Log.d("RECORDER", String.format("Record saved: %s", file.toString()));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ok = false;
        }

        return ok;
    }

    private boolean loadRecord(String fileName)
    {
        boolean ok = true;

        try
        {
            String path = Record.getPathFor(fileName);
            File file = new File(path);
            DataInputStream stream = new DataInputStream( new FileInputStream(file) );
            // Skips the version byte; the fields must be read in the order saveRecord wrote them.
            stream.read();
            startDate = new Date(stream.readLong());
            recordName = stream.readUTF();
            minSpeed = stream.readFloat();
            maxSpeed = stream.readFloat();
            averageSpeed = stream.readFloat();

            int size = stream.readInt();

            // If reading fails partway, the fields read so far keep their new values, and steps
            // holds only the points read before the failure.
            steps.clear();
            for(int i = 0; i < size; i++)
            {
                RecordPoint step = new RecordPoint(stream);
                steps.add(step);
            }
            stream.close();

            // Refills the graph list from the loaded points; the caller still has to redraw.
            optimizeSteps();

            Log.d("RECORDER", String.format("Record loaded: %s", file.toString()));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ok = false;
        }

        return ok;
    }

    private void loadRecordList()
    {
        records.clear();
        String dirPath = Record.getRecordsDir();
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        // listFiles returns null when the folder doesn't exist yet, which leaves the list empty.
        if ( files != null )
        {
            for(File file : files)
            {
                String fileName = file.getName();
                // Only files ending in .rec are listed. Each one has its header read to get its
                // name and date; one whose header can't be read has neither and is left out.
                if ( fileName.endsWith(".rec") )
                {
                    Record record = new Record(fileName);
                    if ( record.getDisplayName() != null )
                        records.add(record);
                }
            }

            sortRecords();
        }
    }

    private void sortRecords()
    {
        // Sorts ascending by start date, oldest first, the same order as Record.compareTo.
        Collections.sort(records, new Comparator<Record>() {
            @Override
            public int compare(Record r1, Record r2)
            {
                return compareRecords(r1, r2);
            }

            public int compareRecords(Record r1, Record r2)
            {
                return r1.compareDate(r2);
            }
        });
    }

    //---------------------------------------------------------------
    //  Graph
    //---------------------------------------------------------------

    private void refreshGraph()
    {
        optimizeSteps();

        Settings2 settings = Settings2.getInstance();
        // The graph's marker line sits at the configured speed limit.
        graphView.setMarker(settings.getSpeedLimit());
        graphView.setItems(optimizedSteps);
    }

    //---------------------------------------------------------------
    //  Interstitial ads
    //---------------------------------------------------------------

    private InterstitialAd interstitialAd = null;
    /**
     * adLoading blocks a second load while one is running, and adLoaded holds a finished ad until
     * showPendingAd shows it.
     */
    private boolean adLoading = false;
    private boolean adLoaded = false;

    private void showInterstitialAd()
    {
        // A load starts only when none is running or waiting and RadarHelper.isProUpgraded()
        // returns true; the ad object and its unit id are created once and reused.
        if ( !adLoading && !adLoaded && RadarHelper.isProUpgraded() )
        {
            adLoading = true;
            if( interstitialAd == null )
            {
                interstitialAd = new InterstitialAd(getContext());
                String id = getString(R.string.interstitial_id);
                interstitialAd.setAdUnitId( id );
            }

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded()
                {
                    super.onAdLoaded();
                    adLoading = false;
                    adLoaded = true;
                    // The listener is detached once the ad has loaded; a failed load only clears
                    // adLoading, so the next recording start tries again.
                    interstitialAd.setAdListener((AdListener) null);
                }

                @Override
                public void onAdFailedToLoad(int i)
                {
                    super.onAdFailedToLoad(i);
                    adLoading = false;
                }
            });

            AdRequest request = RadarHelper.createAdRequest().build();
            interstitialAd.loadAd( request );
        }
    }

    private void showPendingAd()
    {
        // Shows a loaded ad once and clears the flag so the next start can load another; without a
        // loaded ad this does nothing.
        if( adLoaded )
        {
            interstitialAd.show();
            adLoaded = false;
        }
    }
}
