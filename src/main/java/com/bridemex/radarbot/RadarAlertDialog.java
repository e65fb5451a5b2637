/*
 * Shows a dialog for a single approaching alert: its title, address, icon, distance, the current
 * speed and a reliability level. Calling showAlert opens the dialog if needed and then refreshes
 * every view. When the user cancels the dialog, the cancel time is recorded, and show() refuses to
 * reopen it for 10 seconds. While the dialog is open, the volume keys adjust the alert audio
 * stream instead of the default one.
 */
package com.bridemex.radarbot;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.radar.germany.R;
import com.bridemex.http.StringUtils;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.ui.ReliabilityBarView;

public class RadarAlertDialog extends Dialog implements View.OnClickListener 
{
	private TextView descView;
	private TextView addressView;
	private TextView distanceView;
	private TextView velocityView;
	private ReliabilityBarView reliabilityBar;
	private TextView reliabilityLabel;
	private ProgressBar distanceBar;
	private ImageView imageView;
	/**
	 * Time of the last user cancel in milliseconds; -1 means no cooldown is active.
	 */
	private long dismissTime = -1;

    public RadarAlertDialog(Context context)
    {
		super(context);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt)
    {
        // Volume keys are always consumed and routed to the stream chosen in settings; all other
        // keys get the default handling.
        boolean handled = true;
        AudioManager audio = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        int streamType = RadarHelper.getAlertStreamType();
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            default:
                handled = super.onKeyDown(keyCode, evt);
        }
        return handled;
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initViews();
	}

    // Ignores show requests for 10 seconds after the user cancelled the dialog
    @Override
    public void show()
    {
        long now = System.currentTimeMillis();
        // Example: cancelled at t=1000 ms; a show at 5000 ms is ignored (4000 < 10000); a show at
        // 11000 ms opens the dialog and clears the cooldown.
        if (dismissTime == -1 || now - dismissTime >= 10000)
        {
            dismissTime = -1;
            super.show();
        }
    }

	public void initViews()
    {
		setContentView(R.layout.alert_dialog);
		descView = (TextView)findViewById(R.id.tv_alert_desc);
		addressView = (TextView)findViewById(R.id.tv_alert_address);
		distanceView = (TextView)findViewById(R.id.tv_alert_distance);
		velocityView = (TextView)findViewById(R.id.tv_alert_vel);
		imageView= (ImageView)findViewById(R.id.iv_image);
		distanceBar = (ProgressBar)findViewById(R.id.pb_distance);
        reliabilityLabel = (TextView)findViewById(R.id.reliabilityLabel);
        reliabilityBar = (ReliabilityBarView)findViewById(R.id.reliabilityBarView);

        // Back and touch-outside go through cancel, which fires the listener below and starts the
        // cooldown; dismissSafely calls dismiss instead, which does not fire the cancel listener.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dismissTime = System.currentTimeMillis();
            }
        });
	}
	
	@Override
	public void onClick(View v)
    {
		// Cancelling here also records the cancel time, so a click starts the same 10-second
		// cooldown.
		cancel();
	}

	public void showAlert(Alert alert, int vel, int distance)
    {
        // If show() is blocked by the cooldown, no exception occurs and the views below are still
        // updated while the dialog stays hidden.
        if (!isShowing())
        {
            try
            {
                show();
                reliabilityBar.setReliabilityLevel(0);
            }
            catch (Exception e)
            {
                // Showing failed, so the shared RadarHelper.alertDialog reference is dropped and
                // the view update is skipped.
                Log.d("^^^^^^^^", "recreate");
                RadarHelper.alertDialog = null;
                return;
            }
        }

        RadarDatabase db = RadarDatabase.getInstance();
		descView.setText(alert.getTitle());
        // Alerts of type 11 show their details text in the address line; every other type shows
        // the label.
        addressView.setText(alert.type != 11 ? alert.label : alert.details);
        distanceView.setText(StringUtils.format("%d %s", distance, db.getSubunitDistanceUnit()));
        velocityView.setText(StringUtils.format("%d %s", vel, db.getSpeedUnit()));

		Bitmap image = RadarDatabase.getInstance().getSmallIcon(alert);
		imageView.setImageBitmap(image);

        int rank = alert.getRank();
		distanceBar.setMax(rank);
        // The bar fills as the alert gets closer. For example, rank 500 and distance 200 give
        // progress 300; a negative distance or one beyond the rank gives 0.
        if (distance >= 0 && distance <= rank)
        {
            distanceBar.setProgress(rank - distance);
        }
        else
        {
            distanceBar.setProgress(0);
        }

        velocityView.setTextColor(0xffffffff);
        // A speedLimit of 0 means no limit, so the text stays white; otherwise it turns red only
        // when the speed is strictly above the limit.
        if (alert.speedLimit != 0 && vel > alert.speedLimit) velocityView.setTextColor(0xffff0000);

        String levelLabels[] = getContext().getResources().getStringArray(R.array.reliability);
        // The label array is indexed with distanceBand itself, but colorSteps uses distanceBand -
        // 1, so distanceBand must be at least 1 and within both arrays.
        String level = levelLabels[alert.distanceBand];
        String label = getContext().getString(R.string.reliability_fmt, level);
        reliabilityLabel.setText(label);
        int levelColor = RadarDatabase.colorSteps[alert.distanceBand - 1];
        reliabilityLabel.setTextColor(levelColor);
        reliabilityBar.applyLevel(alert.distanceBand, true);
	}

    /**
     * Only dismisses when showing, and swallows any exception from dismiss, so it can be called at
     * any point in the window's lifecycle.
     */
    public void dismissSafely()
    {
        if (isShowing())
        {
            try
            {
                dismiss();
            }
            catch(Exception e)
            {

            }
        }
    }
}
