/*
 * Static helpers shared across the app for country lookup, database update checks and downloads,
 * the pro-upgrade flag, the alert audio stream, overlay dialogs and night-mode colours. Country
 * lookup goes from the last known location to the Geocoder and falls back to the device locale.
 * The country list is lazily parsed from the countries.json asset and cached. Update checks ask
 * RadarWebService for a newer database version and report back through StatusCallback codes or a
 * Runnable. Downloads run in DatabaseDownloadTask and report ResultCallback codes through a
 * Handler. Static fields such as alertDialog and databaseDir are shared state read and written by
 * other classes.
 */
package com.bridemex.radarbot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.renroren.ui.overlay.OverlayService;
import com.radar.germany.R;
import com.bridemex.http.FindCountryTask;
import com.bridemex.http.HttpResponse;
import com.bridemex.io.StreamUtils;
import com.bridemex.radarbot.alert.Country;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.ui.CountrySelectionDialog;
import com.bridemex.radarbot.ui.UpdateOptionsFragment;
import com.bridemex.ui.Toaster;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarHelper
{
    public static double latitude;
    public static double longitude;
    public static String countryName;
    public static boolean suppressed = false;
    /**
     * Shared alert dialog; RadarAlertDialog.showAlert sets it back to null when showing fails.
     */
    public static RadarAlertDialog alertDialog;
    /**
     * Joined to the database file name with no separator added, so it must end with a path
     * separator.
     */
    public static String databaseDir;
    public static String lastCountry = null;

    /**
     * Tries GPS first and falls back to the network provider; returns null without location
     * permission or when neither provider has a fix.
     */
    public static Location getLastKnownLocation(Context ctx)
    {
        Location loc = null;
        if (RadarApp.hasLocationPermission())
        {
            LocationManager mgr = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
            loc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) loc = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return loc;
    }

    /**
     * Returns null when there is no last known location or the geocoder gives no country; this
     * blocks like geocodeCountry.
     */
    public static String getCountryFromLocation(Context ctx)
    {
        String code = null;
        Location loc = getLastKnownLocation(ctx);
        if (loc != null)
        {
            code = geocodeCountry(ctx,loc.getLatitude(),loc.getLongitude());
        }
        return code;
    }

    /**
     * Geocoder.getFromLocation runs synchronously and may block on network I/O, so keep this off
     * the main thread. An IOException is logged and gives null, as does an address without a
     * country code.
     */
    public static String geocodeCountry(Context context, double lat, double lng)
    {
        Geocoder geocoder = new Geocoder(context);
        String postalCode = null;
        try
        {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null)
            {
                Address address = addresses.get(0);
                // Lowercased to match the codes stored by loadCountries, e.g. "DE" becomes "de".
                postalCode = address.getCountryCode().toLowerCase();
                Log.d("COUNTRY", "getFromLocation: " + postalCode);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return postalCode;
    }

    /**
     * Runs the lookup in FindCountryTask with the coordinates as parameters and reports the result
     * through the callback.
     */
    public static void detectCountryAsync(Context ctx,double lat, double lng,FindCountryTask.Callback callback)
    {
        Log.d("COUNTRY","getLocationCountry (async)...");
        FindCountryTask task = new FindCountryTask(ctx,callback);
        task.execute(lat,lng);
    }


    /*
     Este método obtiene el country desde el location
     */
    public static String getCurrentCountry()
    {
        // Goes through the blocking geocoder, so this belongs off the main thread too.
        Context ctx = RadarApp.getAppContext();
        String country = getCountryFromLocation(ctx);
        if (country == null)
        {
            // Falls back to the country of the device locale when the location gives no result.
            Configuration config = ctx.getResources().getConfiguration();
            country = config.locale.getCountry().toLowerCase();
        }
        return country;
    }

    /**
     * Cache filled once by loadCountries.
     */
    private static String countriesFile = null;
    private static Country[] countries = null;

    public static Country[] getCountries()
    {
        // If loading failed, countries is still null, so the next call tries again.
        if (countries == null) loadCountries();
        return countries;
    }

    public static String getCountryName(String code)
    {
        String name = null;
        // The input is lowercased because stored codes are lowercased at load; the method returns
        // null when no code matches.
        code = code.toLowerCase();
        for (Country c : getCountries())
        {
            if (c.code.equals(code))
            {
                name = c.name;
                break;
            }
        }
        return name;
    }

    public static int getCountryIndex(String code)
    {
        int index = -1;

        if (code != null)
        {
            code = code.toLowerCase();

            Country[] countries = getCountries();
            // Scans from the end, so if a code appears twice the later index wins; returns -1 for
            // a null or unknown code.
            for (int i = countries.length - 1; i >= 0; i--)
            {
                if (countries[i].code.equals(code))
                {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    private static void loadCountries()
    {
        try
        {
            Context ctx = RadarApp.getAppContext();
            String text = StreamUtils.readAsset(ctx, "countries.json");
            JSONArray json = new JSONArray(text);
            // The array is assigned before the loop, so if an entry lacks "Name" or "Code" the
            // exception is caught below and the later slots stay null.
            countries = new Country[json.length()];
            for (int i = 0; i < json.length(); i++)
            {
                JSONObject item = json.getJSONObject(i);
                Country c = new Country();
                c.name = item.getString("Name");
                c.code = item.getString("Code").toLowerCase();
                countries[i] = c;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the caller's listener so a null listener is allowed; the picker opens on
     * BaseActivity.current().
     */
    public static void showCountryPicker(final CountrySelectionDialog.SelectionListener l)
    {
        CountrySelectionDialog.show(BaseActivity.current(), new CountrySelectionDialog.SelectionListener()
        {
            @Override
            public void onSelectionChanged(int index, boolean postCountry)
            {
                if (l != null) l.onSelectionChanged(index, postCountry);
            }
        });
    }

    /**
     * 0 keeps the screen on and 1 clears that flag; 2 and any other value leave the window flags
     * as they are.
     */
    public static void setKeepScreenOn(int opt)
    {
        Window window = MainActivity.instance.getWindow();
        switch (opt)
        {
            case 0:
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 1:
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 2:
                break;
        }
    }

    /**
     * Codes reported by checkForUpdates.
     */
    public interface StatusCallback
    {
        public static final int ERROR = 2;
        public static final int UPDATED = 3;
        public static final int UPDATEABLE = 4;

        public void onResult(int status);
    }

    /**
     * Codes sent as Message.what by the download task and passed through unchanged to the callback
     * in downloadDatabase.
     */
    public interface ResultCallback
    {
        public static final int UPDATED = 0;
        public static final int CANCELED = 1;
        public static final int ERROR = 2;

        public void onResult(int status);
    }

    /**
     * Bit flags for the options argument of checkForUpdates; for example 5 (CHECK_TOAST |
     * CHECK_UPDATEABLE) enables both.
     */
    public static final int CHECK_TOAST = 1;
    public static final int CHECK_UPDATEABLE = 4;

    /**
     * The callback receives exactly one code: UPDATEABLE when the server reports a new version,
     * UPDATED when there is none, and ERROR on a failed request or a missing "new_version".
     */
    public static void checkForUpdates(final StatusCallback callback, final int options)
    {
        final int currentDbVersion = RadarDatabase.getDbVersion();
        RadarWebService.checkUpdateDatabase(currentDbVersion, new RadarWebService.ResponseListener()
        {
            @Override
            public void onResponse(JSONObject response, HttpResponse http_response)
            {
                // A null http_response is treated as a successful request with a parsed body.
                if (http_response == null)
                {
                    try
                    {
                        int newVersion = response.getInt("new_version");
                        if (newVersion != 0)
                        {
                            if (callback != null) callback.onResult(StatusCallback.UPDATEABLE);
                        }
                        else if (currentDbVersion == 0 && (options & CHECK_UPDATEABLE) != 0)
                        {
                            if (BaseActivity.isActive(BaseActivity.current()))
                            {
                                new AlertDialog.Builder(BaseActivity.current())
                                        .setTitle(R.string.warning)
                                        .setMessage(R.string.bb_no_database)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                if (callback != null) callback.onResult(StatusCallback.UPDATED);
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                            else if (callback != null) callback.onResult(StatusCallback.UPDATED);
                        }
                        else
                        {
                            if ((options & CHECK_TOAST) != 0)
                            {
                                Toaster.makeText(BaseActivity.current(), R.string.bb_no_update, Toast.LENGTH_LONG).show();
                            }
                            if (callback != null) callback.onResult(StatusCallback.UPDATED);
                        }
                    }
                    catch (JSONException e)
                    {
                        if (callback != null) callback.onResult(StatusCallback.ERROR);
                    }
                }
                else
                {
                    if ((options & CHECK_TOAST) != 0)
                    {
                        Toaster.makeText(BaseActivity.current(), R.string.bb_down_err, Toast.LENGTH_LONG).show();
                    }
                    if (callback != null) callback.onResult(StatusCallback.ERROR);
                }
            }
        });
    }

    /**
     * Without the "gift_free_updates" feature, the runnable is handed to the update options screen
     * instead of being run now.
     */
    public static void runIfUnlocked(Runnable runnable)
    {
        if (!AppFeatures.isFeatureEnabled(RadarApp.getAppContext(), "gift_free_updates"))
        {
            UpdateOptionsFragment.showOptions(runnable);
        }
        else
        {
            runnable.run();
        }
    }

    /**
     * Calls runnable when no update is needed, when the user declines or cancels, or when the
     * version check is skipped. It does not call runnable when an update starts or when the
     * activity is no longer active.
     */
    public static void checkUpdateAndRun(final Activity activity, final Runnable runnable)
    {
        // Skips the network check when the saved database version string equals the current date.
        if (!RadarDatabase.getCurrentDate().equals(RadarDatabase.getInstance().getSavedDbVersion()))
        {
            RadarWebService.checkUpdateDatabase(RadarDatabase.getInstance().version, new RadarWebService.ResponseListener()
            {
                @Override
                public void onResponse(JSONObject response, HttpResponse http_response)
                {
                    try
                    {
                        int newVersion = response != null ? response.optInt("new_version") : 0;
                        // A failed check, or an answer without a version, counts as no update.
                        // Auto-update only with both the gift and the updateAuto setting.
                        // Otherwise the user is asked, provided the activity is still active.
                        if (newVersion != 0)
                        {
                            if (AppFeatures.isFeatureEnabled(activity, "gift_free_updates")
                                    && Settings2.getInstance().updateAuto)
                            {
                                startUpdate(activity);
                            }
                            else if (BaseActivity.isActive(activity))
                            {
                                new AlertDialog.Builder(activity)
                                        .setTitle(R.string.update_alert_title)
                                        .setMessage(R.string.update_alert_message)
                                        .setPositiveButton(R.string.yes_update, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                runIfUnlocked(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        startUpdate(activity);
                                                    }
                                                });
                                            }
                                        })
                                        .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                if (runnable != null) runnable.run();
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                if (runnable != null) runnable.run();
                                            }
                                        })
                                        .show();
                            }
                        }
                        else
                        {
                            if (runnable != null) runnable.run();
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            });
        }
        else
        {
            if (runnable != null) runnable.run();
        }
    }

    /**
     * Passes a null callback, so when the download finishes the handler resumes GPS tracking
     * instead of reporting a code.
     */
    public static void startUpdate(Context ctx)
    {
        downloadDatabase(ctx, null);
    }

    public static void downloadDatabase(final Context ctx, final ResultCallback callback)
    {
        // Created without a Looper, so it binds to the calling thread's looper; this method must
        // be called on a thread that has one, such as the main thread.
        Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (ctx != null)
                {
                    switch (msg.what)
                    {
                        case ResultCallback.UPDATED:
                            Toaster.makeText(ctx, ctx.getString(R.string.bb_down_ok), Toast.LENGTH_SHORT).show();
                            break;
                        case ResultCallback.CANCELED:
                            Toaster.makeText(ctx, ctx.getString(R.string.bb_down_cancel), Toast.LENGTH_SHORT).show();
                            break;
                        case ResultCallback.ERROR:
                            Toaster.makeText(ctx, ctx.getString(R.string.bb_down_err), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }

                // If the expected database file is still missing after the download,
                // RadarDatabase.checkDatabase runs.
                File f = new File(databaseDir + RadarDatabase.getCurrentDbFileName());
                if (!f.exists()) RadarDatabase.checkDatabase();

                // A caller's callback replaces the GPS restart; without a callback, the tracker's
                // first fix is cleared and updates resume.
                if (callback != null) callback.onResult(msg.what);
                else if (GPSTracker.instance != null)
                {
                    GPSTracker.instance.clearFirstFix();
                    GPSTracker.instance.resumeUpdates();
                }
            }
        };

        DatabaseDownloadTask task = new DatabaseDownloadTask(ctx, handler);
        task.execute();
    }

    public static boolean isLockedFeature(int feature)
    {
        return isProUpgraded() && isFeatureEnabled(feature);
    }
    public static boolean isFeatureEnabled(int feature)
    {
        return false;
    }

    /**
     * Writes and broadcasts only when the value actually changes; commit writes synchronously, so
     * the broadcast receivers read the new value.
     */
    public static void setProUpgraded(boolean upgraded)
    {
        SharedPreferences prefs = RadarApp.getAppContext().getSharedPreferences("PRO_UPGRADE_PREFERENCES", Context.MODE_PRIVATE);
        if (upgraded != prefs.getBoolean("PRO_UPGRADE_PREF_KEY", false))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PRO_UPGRADE_PREF_KEY", upgraded);
            editor.commit();
            LocalBroadcastManager.getInstance(RadarApp.getAppContext()).sendBroadcast(new Intent("ProUpgradeMessage"));
        }
    }

    /**
     * Returns true only when "PRO_UPGRADE_PREF_KEY" is false or absent in both the default
     * preferences and "PRO_UPGRADE_PREFERENCES"; after setProUpgraded(true) it returns false.
     */
    public static final boolean isProUpgraded()
    {
        boolean flv = PreferenceManager.getDefaultSharedPreferences(RadarApp.getAppContext()).getBoolean("PRO_UPGRADE_PREF_KEY",false);
        boolean sync = RadarApp.getAppContext().getSharedPreferences("PRO_UPGRADE_PREFERENCES",Context.MODE_PRIVATE).getBoolean("PRO_UPGRADE_PREF_KEY",false);
        return !flv && !sync;
    }

    public static AdRequest.Builder createAdRequest()
    {
        return new AdRequest.Builder();
    }

    // Volumen de alertas
    public static int getAlertStreamType()
    {
        Settings2 settings = Settings2.getInstance();
        int streamType = AudioManager.STREAM_ALARM;
        switch(settings.soundOutput)
        {
            case 1:
                streamType = AudioManager.STREAM_VOICE_CALL;
                break;
            case 2:
                streamType = AudioManager.STREAM_MUSIC;
                break;
        }
        return streamType;
    }

    public static void setAlertVolumeToMax()
    {
        AudioManager mgr = (AudioManager) RadarApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 set the volume without showing the system volume UI.
        int streamType = getAlertStreamType();
        int maxVol = mgr.getStreamMaxVolume(streamType);
        mgr.setStreamVolume(streamType,maxVol,0);
    }

    /**
     * False only while BaseActivity reports the first resume.
     */
    public static boolean shouldShowAds()
    {
        return !BaseActivity.isFirstResume();
    }

    public static boolean canDrawOverlay()
    {
        // Below API 23 there is no runtime overlay check, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.canDrawOverlays(RadarApp.getAppContext());
        }
        else
        {
            return true;
        }
    }

    /**
     * Must be applied before the dialog is shown, since the window type cannot change once the
     * window is added; returns the same dialog for chaining.
     */
    public static <T extends Dialog>T applyOverlayType(T dialog)
    {
        Window wnd = dialog.getWindow();
        if (wnd != null)
        {
            wnd.setType(OverlayService.getOverlayType());
        }
        return dialog;
    }

    public static void showDialog(Dialog dlg)
    {
        // The overlay window type is applied only while BaseActivity.isFirstResume() is true.
        if (!shouldShowAds()) dlg = applyOverlayType(dlg);
        dlg.show();
    }

    public static void warnOverlayLocked(Context ctx)
    {
        // The toast appears only while the background service runs and the
        // "gift_background_alerts" feature is off.
        if (RadarApp.isServiceRunning())
        {
            if (!AppFeatures.isFeatureEnabled(ctx, "gift_background_alerts"))
            {
                Toaster.makeText(ctx, R.string.overlay_locked_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static int getNightModeColor(int index)
    {
        String[] colors = RadarApp.getAppContext().getResources().getStringArray(R.array.night_mode_colors);
        // An out-of-range index falls back to the first colour; entries are colour strings parsed
        // by Color.parseColor.
        if (index < 0 || index >= colors.length) index = 0;
        return Color.parseColor(colors[index]);
    }

    /**
     * Inverse of getNightModeColor; a colour not in the list maps to 0, i.e. the first colour.
     */
    public static int getNightModeIndex(int color)
    {
        String[] colors = RadarApp.getAppContext().getResources().getStringArray(R.array.night_mode_colors);
        for (int i = 0; i < colors.length; i++)
        {
            if (color == Color.parseColor(colors[i])) return i;
        }
        return 0;
    }
}
