/*
 * Downloads the country's radar database on a background thread into a ".tmp" file beside the
 * current database file. The finished file is renamed into place only if the task was not
 * cancelled and any hosting activity is still alive. The constructor logs an analytics event and,
 * for a BaseActivity context, builds a cancellable progress dialog whose cancel also cancels this
 * task. onPreExecute shows the dialog and onProgressUpdate forwards percentages to it. The outcome
 * reaches the handler as an UPDATED, CANCELED or ERROR message, and doInBackground always returns
 * null.
 */
package com.bridemex.radarbot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.radar.germany.R;
import com.bridemex.radarbot.alert.RadarDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DatabaseDownloadTask extends AsyncTask<Void, Integer, String> {

	/**
	 * Created only when the context is a BaseActivity and null otherwise, so every use is guarded
	 * by a null check or by isActivityValid(), which needs a non-null activity.
	 */
	private ProgressDialog progressDialog;
	private BaseActivity activity;
	private Context context;
	/**
	 * Optional; when null the result messages are simply not sent.
	 */
	private Handler handler;

	@Override
	protected String doInBackground(Void... params) {
		return download(params);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		updateProgress(progress);
	}

	public DatabaseDownloadTask(Context cnx, Handler handler) {

		this.handler = handler;
		this.context = cnx;

		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(cnx);
		if( firebaseAnalytics != null ) {
			firebaseAnalytics.logEvent("updateDatabase", null);
		}

		// Only a BaseActivity context gets a progress dialog; any other Context downloads without
		// UI.
		if(cnx!=null && (cnx instanceof BaseActivity)){
			this.activity = (BaseActivity) cnx;
		}

		if(activity != null) {
			this.progressDialog = new ProgressDialog(context);
			this.progressDialog.setMessage(cnx.getString(R.string.actualizando_bd));
			this.progressDialog.setIndeterminate(false);
			this.progressDialog.setCancelable(true);
			this.progressDialog.setMax(100);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling sets isCancelled(), which ends the read loop and makes download()
					// delete the temp file and report CANCELED.
					DatabaseDownloadTask.this.cancel(true);
				}
			});
		}

	}

	protected String download(Void... params) {
		int count;

		// The country is read from RadarHelper.countryName when the download runs, not when the
		// task is built.
		final String url = String.format("https://api.radar-host.example/ws/ws_download_database.php?pais=%s&password=PASSWORD_PLACEHOLDER",RadarHelper.countryName);
		try {

			String name = RadarDatabase.getCurrentDbFileName();

			URL url1 = new URL(url);
			Log.d("URL DOWNL: ",url1.getHost() + url1.getPath());
			URLConnection conection = url1.openConnection();
			conection.connect();
			// this will be useful so that you can show a tipical 0-100% progress bar
			int lenghtOfFile = conection.getContentLength();
			// downlod the file
			InputStream input = new BufferedInputStream(url1.openStream());
			// Writing to a temp name keeps the existing database file intact until the new one is
			// complete.
			OutputStream output = new FileOutputStream(RadarHelper.databaseDir + name + ".tmp");
			byte data[] = new byte[8192];
			long total = 0;
			// Stops at end of stream or on cancellation. With a length of 2,000,000 and 500,000
			// bytes read, progress is 500,000 * 100 / 2,000,000 = 25; an unknown length (-1 or 0)
			// publishes no progress.
			while ((count = input.read(data)) != -1 && !isCancelled()) {
				// total is a long, so total * 100 cannot overflow for large files.
				total += count;
				// publishing the progress....
				if (lenghtOfFile > 0) publishProgress((int)(total * 100 / lenghtOfFile));
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();

			// Valid means not cancelled and, when an activity was given, that activity is neither
			// finishing nor destroyed; a plain Context skips the activity check.
			boolean valid = !(isCancelled() || (activity != null && !isActivityValid()));
			if(valid) {
				new File(RadarHelper.databaseDir, name + ".tmp").renameTo(new File(RadarHelper.databaseDir, name));
				if(progressDialog != null)
					progressDialog.dismiss();
				String date = RadarDatabase.getCurrentDate();
				// The current date is stored as the installed database version.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString(RadarDatabase.DB_VERSION_PREF_KEY, date).apply();
				RadarDatabase.checkDatabase();
				// The first fix is cleared only when a tracker instance exists.
				if(GPSTracker.instance != null){
					GPSTracker.instance.clearFirstFix();
				}
				if(handler != null) handler.sendEmptyMessage(RadarHelper.ResultCallback.UPDATED);

			} else {
				// Discards the partial download so it is never mistaken for a complete file.
				new File(RadarHelper.databaseDir, name + ".tmp").delete();
				if(handler != null) handler.sendEmptyMessage(RadarHelper.ResultCallback.CANCELED);
			}

		} catch (Exception e) {
			// Any failure (bad URL, I/O error) dismisses the dialog and reports ERROR.
			Log.d("Exception", "Error");
			if(progressDialog != null)
				progressDialog.dismiss();
			if(handler != null) handler.sendEmptyMessage(RadarHelper.ResultCallback.ERROR);
		}
		// Callers get the outcome from the handler message, not from this return value.
		return null;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		// The dialog is shown only while the activity is alive, and any exception from show() is
		// ignored.
		if(isActivityValid()) {
			try {
				progressDialog.show();
			} catch (Exception ex){
			}
		}
	}


	protected void updateProgress(Integer... progress){
		super.onProgressUpdate(progress);
		if(isActivityValid()) {
			try {
				progressDialog.setProgress(progress[0]);
			} catch (Exception ex){
			}
		}
	}

	private boolean isActivityValid(){
		// The activity counts as usable only if it exists and is neither finishing nor destroyed.
		return activity!=null && !(activity.isFinishing() || activity.isActivityDestroyed());
	}

}
