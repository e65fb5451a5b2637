/*
 * Looks up a country code for a coordinate pair on a background thread through
 * RadarHelper.geocodeCountry, then passes that code to the caller's Callback on the main thread.
 * Whether the task finishes or is cancelled, the callback receives the code, which may be null.
 */
package com.bridemex.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bridemex.radarbot.RadarHelper;

public class FindCountryTask extends AsyncTask<Double, Void, String> {
    private FindCountryTask.Callback callback;
    private Context context;

    public FindCountryTask(Context context, FindCountryTask.Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    protected String doInBackground(Double... params) {
        // execute must be given at least two Double values; the first two are passed on in that
        // order.
        String code = RadarHelper.geocodeCountry(this.context, params[0], params[1]);
        Log.d("FindCountryTask", "doInBackground: " + code);
        return code;
    }

    protected void onPostExecute(String code) {
        Log.d("FindCountryTask", "onPostExecute: " + code);
        this.notifyCallback(code);
    }

    /**
     * AsyncTask calls either onPostExecute or onCancelled, never both, so the callback fires once
     * in either case.
     */
    protected void onCancelled(String code) {
        this.notifyCallback(code);
    }

    private void notifyCallback(String code) {
        this.callback.onCountryFound(code);
    }

    public interface Callback {
        void onCountryFound(String countryCode);
    }
}
