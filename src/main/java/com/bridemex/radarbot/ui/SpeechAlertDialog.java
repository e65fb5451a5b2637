/*
 * Lets the user report an alert at a given coordinate: pick one of three alert kinds, type or
 * dictate a message, then send it through RadarWebService.notifyAlert, with the outcome shown as a
 * toast or dialog. showAt stores the location and shows the dialog. onShow clears the text and
 * takes transient exclusive audio focus, and onDismiss pauses the pulsing button, stops
 * recognition and releases focus. Dictation needs the RECORD_AUDIO permission, asked for on a mic
 * tap, and partial recognizer results replace the text as they arrive. The selected kind pulses
 * via a looping AnimatorSet that showAt and onDismiss resume and pause.
 */
package com.bridemex.radarbot.ui;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.radar.germany.R;
import com.bridemex.http.DeviceIds;
import com.bridemex.http.HttpResponse;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.RadarHelper;
import com.bridemex.radarbot.RadarWebService;
import com.bridemex.ui.Toaster;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Registers itself as its own show and dismiss listener and as the recognizer's listener, so one
 * object handles the whole lifecycle.
 */
public class SpeechAlertDialog extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener, RecognitionListener {

    /**
     * Where the alert is reported, set by showAt before each show.
     */
    private double latitude;
    private double longitude;

    private String message;
    private EditText messageField;
    private AppCompatImageButton[] alertButtons;
    private AppCompatImageButton micButton;
    private AppCompatButton sendButton;

    /**
     * Stays null when the device offers no speech recognition, and the mic button is then hidden.
     */
    SpeechRecognizer recognizer;
    Intent recognizerIntent;
    /**
     * True from startListening until stopListening. It decides what a mic tap does and matches the
     * red or white button tint.
     */
    boolean listening;

    public SpeechAlertDialog(Context context) {
        super(context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notify_alert_dialog);

        alertButtons = new AppCompatImageButton[3];
        alertButtons[0] = (AppCompatImageButton) findViewById(R.id.alert0Button);
        alertButtons[1] = (AppCompatImageButton) findViewById(R.id.alert1Button);
        alertButtons[2] = (AppCompatImageButton) findViewById(R.id.alert2Button);

        alertButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { selectAlert(0); }
        });
        alertButtons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { selectAlert(1); }
        });
        alertButtons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { selectAlert(2); }
        });
        // Set to -1 so the equality guard in selectAlert cannot skip the first selection, and the
        // middle kind starts selected.
        selectedAlert = -1;
        selectAlert(1);

        messageField = (EditText) findViewById(R.id.editText);
        micButton = (AppCompatImageButton) findViewById(R.id.micButton);
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button starts dictation, after the permission check, or stops it.
                if(!listening)
                    requestMicPermission();
                else
                    stopListening();
            }
        });

        sendButton = (AppCompatButton) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                message = messageField.getText().toString();
                // Keeps message non-null for notifyAlert.
                if(message == null) message = "";

                // Away from a car the user must confirm first. If there is no tracker instance,
                // the alert is sent without asking.
                if(GPSTracker.instance != null && !GPSTracker.instance.isInCar())
                {
                    RadarHelper.showDialog(new AlertDialog.Builder(getContext())
                            .setTitle(R.string.warning)
                            .setMessage(R.string.not_in_car_warning)
                            .setPositiveButton(R.string.send_alert_cofirm, new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    sendAlert();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create());
                }
                else
                    sendAlert();
            }
        });

        setOnShowListener(this);
        setOnDismissListener(this);

        // Set up once per dialog, and the same recognizer and intent are reused for every
        // dictation.
        if(SpeechRecognizer.isRecognitionAvailable(getContext())){
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(this);
            // Partial results feed live text into the field. The three 10000 ms values set how
            // much silence ends input and how long input must run at least.
            recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 10000)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 10000)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 10000);
        } else {
            micButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Each show starts with an empty message, replacing the null set by showAt.
        message = "";
        messageField.setText(message);

        // Focus is released and then requested again as transient exclusive on the music stream,
        // so other audio stays silent while the dialog is open.
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
        requestAudioFocus();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Pausing, where the platform supports it, lets showAt resume the same pulse. Older
        // versions end it and restart it instead.
        if(pulseAnimator != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                pulseAnimator.pause();
            else
                pulseAnimator.end();
        }

        // The recognizer exists only when recognition is available. stopListening itself does
        // nothing unless dictation is running.
        if(recognizer != null)
            stopListening();

        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
    }

    public void showAt(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        message = null;
        // Restarts the pulse of the selected kind. It is null before the first selection.
        if(pulseAnimator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                pulseAnimator.resume();
            else
                pulseAnimator.start();
        }
        show();
    }

    private int selectedAlert;
    private AnimatorSet pulseAnimator;

    /**
     * Repeating the current index does nothing. Otherwise the old pulse loses its listeners and is
     * cancelled, then every button animates from its current state to its new target.
     */
    private void selectAlert(int alertIndex) {
        if(alertIndex == selectedAlert) return;

        selectedAlert = alertIndex;
        if(pulseAnimator != null) {
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();
            pulseAnimator = null;
        }

        for(int i=0; i<alertButtons.length; i++) {
            boolean selected = i == alertIndex;
            AppCompatImageButton button = alertButtons[i];

            // Selected: scale 1.1 and full opacity. Others fade to alpha 0.2 at normal size.
            float scale = selected ? 1.1f : 1.0f;
            float alpha = selected ? 1.0f : 0.2f;
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator[] animators = {
                    ObjectAnimator.ofFloat(button, "scaleX", scale),
                    ObjectAnimator.ofFloat(button, "scaleY", scale),
                    ObjectAnimator.ofFloat(button, "alpha", alpha)
            };
            // Only the selected button's animators loop back and forth without end, and only its
            // set is kept as pulseAnimator.
            if(selected)
            {
                // the selected button keeps pulsing
                for(ObjectAnimator animator : animators)
                {
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setRepeatMode(ValueAnimator.REVERSE);
                }
                pulseAnimator = animatorSet;
            }
            animatorSet.playTogether(animators);
            animatorSet.start();
        }
    }

    private void startListening() {
        if(!listening)
        {
            micButton.setColorFilter(Color.RED);
            listening = true;
            // The red tint marks active dictation until stopListening resets it to white.
            recognizer.startListening(recognizerIntent);
        }
    }

    private void requestAudioFocus()
    {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
    }

    private void stopListening() {
        // Guard so repeated calls, from a tap, end of speech, an error or dismissal, stop the
        // recognizer only once.
        if(listening) {
            recognizer.stopListening();
            micButton.setColorFilter(Color.WHITE);
            listening = false;
        }
    }

    private void sendAlert() {
        // Sends the chosen index (0 to 2) and the message text, then dismisses at once without
        // waiting for the reply.
        RadarWebService.notifyAlert(latitude, longitude, selectedAlert, message, new RadarWebService.ResponseListener() {
            @Override
            public void onResponse(JSONObject response, HttpResponse error) {
                // Starts as the generic error on a red background, kept whenever no response body
                // arrives.
                int error_mesage = R.string.alert_error_send;
                int error_background = R.drawable.toast_background_red;

                if (response != null) {
                    if (error == null) {
                        if (GPSTracker.instance != null)
                            GPSTracker.instance.requestAlertsReload();
                        error_mesage = R.string.alert_send_ok;
                        // A background of 0 keeps the toast's default look for success.
                        error_background = 0;
                        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
                        if (analytics != null)
                            analytics.logEvent("sendAlert", null);

                    } else {
                        // Code 4 selects its own error text. Code 5 opens a dialog offering to
                        // email support with the device id in the subject, and any other code
                        // keeps the generic error.
                        switch (error.code) {
                            case 4:
                                error_mesage = R.string.alert_error_near;
                                break;

                            case 5:
                                RadarHelper.showDialog(new AlertDialog.Builder(getContext())
                                        .setTitle(R.string.blocked_account)
                                        .setMessage(R.string.blocked_account_desc)
                                        .setPositiveButton(R.string.contact_radarbot, new Dialog.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Intent intent = new Intent(Intent.ACTION_SENDTO)
                                                        .setData(Uri.parse("mailto:"))
                                                        .putExtra(Intent.EXTRA_EMAIL, new String[]{getContext().getString(R.string.support_email)})
                                                        .putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.banned_user_subject_fmt, DeviceIds.getDeviceId(getContext())));
                                                // Started from a chooser, and the new-task flag lets
                                                // this start work even when the context is not an
                                                // Activity.
                                                getContext().startActivity(Intent.createChooser(intent, null)
                                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .create());
                                // The blocked-account dialog replaces the toast.
                                error_mesage = 0;
                                break;

                            default:
                                break;
                        }
                    }
                }

                // A message id of 0 means nothing is toasted.
                if (error_mesage != 0) {
                    Toaster toaster = Toaster.makeText(getContext(), error_mesage, Toast.LENGTH_LONG);
                    if(error_background != 0)
                        toaster.getView().setBackgroundResource(error_background);
                    toaster.show();
                }
            }
        });
        dismiss();
    }

    private void requestMicPermission() {
        // The callback gets PERMISSION_GRANTED, PERMISSION_DENIED or -2. Only a grant starts
        // dictation.
        BaseActivity.current().requestPermission(Manifest.permission.RECORD_AUDIO, new BaseActivity.PermissionCallback(){
            @Override
            public void onPermissionResult(int result) {
                AlertDialog.Builder builder = null;
                switch(result) {
                    case PackageManager.PERMISSION_GRANTED:
                        startListening();
                        break;

                    // A plain denial is left silent, so a later tap asks again.
                    case PackageManager.PERMISSION_DENIED:
                        break;

                    // permission denied for good
                    case -2:
                        builder = new AlertDialog.Builder(BaseActivity.current())
                                .setMessage(R.string.permission_always_denied_warning)
                                .setPositiveButton(R.string.ok, new OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(
                                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                        Uri.fromParts("package", getContext().getPackageName(), null));
                                                BaseActivity.current().startActivity(intent);
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null);
                        break;
                }
                // Only the -2 case builds a dialog. It cannot be cancelled, so the user must
                // choose a button.
                if(builder != null)
                    builder.setTitle(getContext().getString(R.string.permision_warning))
                            .setCancelable(false)
                            .create()
                            .show();
            }
        });
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        Log.d("SPEECH", "onEndOfSpeech");
        // End of speech and errors both reset the listening state and tint, so the next tap starts
        // afresh.
        stopListening();
    }

    @Override
    public void onError(int error) {
        Log.d("SPEECH", "onError: " + error);
        stopListening();
    }

    @Override
    public void onResults(Bundle results) {
        // Final results are not used, and the field keeps the last partial text.
        Log.d("SPEECH", "onResults");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.d("SPEECH", "onPartialResults");
        ArrayList<String> texts = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // The first hypothesis replaces the whole field, and an empty or missing list leaves it
        // unchanged.
        if (texts != null && !texts.isEmpty())
            messageField.setText(texts.get(0));
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.d("SPEECH", "onEvent");
    }
}
