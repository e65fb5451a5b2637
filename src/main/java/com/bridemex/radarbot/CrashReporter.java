/*
 * Sends diagnostics about settings to Crashlytics ahead of an exception, so that the report
 * arrives with the state that led to it. reportSettingsError logs the device id, the three
 * distance and speed arrays from Settings2 and, when SettingsFragment.instance exists, its three
 * list preferences, and logs the exception last. The two private formatters turn arrays and
 * preferences into single readable lines, and the three public methods pass straight through to
 * Crashlytics.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.bridemex.http.DeviceIds;

public class CrashReporter {

	public static void reportSettingsError(Context context, Exception e) {

		// Check device ID
		logMessage(DeviceIds.getDeviceId(context));

		// Check distances arrays
		logWithPriority(Log.DEBUG, "SettingsException", formatIntArray("AppSettings.Distancias_Aviso_Inicial", Settings2.initialDistances));
		logWithPriority(Log.DEBUG, "SettingsException", formatIntArray("AppSettings.Distancias_Aviso_Final", Settings2.permanentDistances));
		logWithPriority(Log.DEBUG, "SettingsException", formatIntArray("AppSettings.UserSpeedLimit", Settings2.speedLimits));

		// Check ListPreferences
		SettingsFragment fragment = SettingsFragment.instance;
		// No SettingsFragment may exist when the error occurs, so the preference lines are skipped
		// in that case.
		if (fragment != null) {
			logWithPriority(Log.DEBUG, "SettingsException", formatListPreference("SettingsFragment.DistAvisoInicial", fragment.alertDistancePref));
			logWithPriority(Log.DEBUG, "SettingsException", formatListPreference("SettingsFragment.DistAvisoPermanente", fragment.permanentAlertDistancePref));
			logWithPriority(Log.DEBUG, "SettingsException", formatListPreference("SettingsFragment.UserSpeedLimit", fragment.userSpeedLimitPref));
		}

		// Log exception to Crashlytics
		logException(e);
	}

	public static void logMessage(String message) {
		Crashlytics.log(message);
	}

	public static void logWithPriority(int priority, String tag, String message) {
		Crashlytics.log(priority, tag, message);
	}

	public static void logException(Exception e) {
		Crashlytics.logException(e);
	}

	/**
	 * Renders tag and array on one line. With tag "T" and {100, 200} the result is "T = [100,
	 * 200]", an empty array gives "T = []" and null gives "T = null".
	 */
	private static String formatIntArray(String tag, int[] array) {
		StringBuilder sb = new StringBuilder();
		sb.append(tag).append(" = ");
		if (array == null) {
			sb.append("null");
		} else {
			sb.append('[');
			for (int i=0; i<array.length; i++) {
				sb.append(array[i]);
				if (i < array.length-1) sb.append(", ");
			}
			sb.append(']');
		}
		return sb.toString();
	}

	/**
	 * Pairs each entry value with its entry as "value:entry", after the current value. With value
	 * "b", entryValues {"a","b"} and entries {"A"} the result is "T = b -> [a:A, b:null]", padding
	 * the shorter array with "null".
	 */
	private static String formatListPreference(String tag, ListPreference pref) {
		StringBuilder sb = new StringBuilder();
		sb.append(tag);
		if (pref == null) {
			sb.append(" = null");
		} else {
			CharSequence[] entries = pref.getEntries();
			CharSequence[] entryValues = pref.getEntryValues();
			CharSequence value = pref.getValue();

			sb.append(String.format(" = %s -> [", value));

			// The single "null" appears only when both arrays are null. If only one is null, its
			// length counts as 0 and every pair shows "null" on that side.
			if (entries == null && entryValues == null) {
				sb.append("null");
			} else {
				int n1 = entries == null ? 0 : entries.length;
				int n2 = entryValues == null ? 0 : entryValues.length;
				int n = Math.max(n1, n2);
				for (int i = 0; i < n; i++) {
					CharSequence val = (i < n2) ? entryValues[i] : "null";
					CharSequence entry = (i < n1) ? entries[i] : "null";
					sb.append(val).append(':').append(entry);
					if (i < n - 1) sb.append(", ");
				}
			}
			sb.append(']');
		}
		return sb.toString();
	}
}
