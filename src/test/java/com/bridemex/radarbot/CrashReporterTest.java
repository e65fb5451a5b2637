/*
 * Checks what gets reported when a stored list setting holds a value its list lacks. The test sets
 * the initial-alert list preference to such a value and lets the main looper run. It then gathers
 * every log line under the two reporting tags and compares them, in order, with the expected
 * report.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;

import com.bridemex.http.DeviceIds;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Settings error reports: what CrashReporter hands the Crashlytics stand-in (Logcat). */
public class CrashReporterTest extends AppTest {

    @Test
    public void aListValueOutsideItsListIsReportedWithTheSettingsLists() throws Exception {
        MainActivity main = SettingsTest.startOnSettingsTab();
        // Cleared after start-up so the report holds only what the bad value causes.
        ShadowLog.clear();
        // a value the list no longer holds, as one stored by an older list would be
        ((ListPreference) SettingsFragment.instance.findPreference("key_dist_aviso1")).setValue("9");
        SettingsTest.idle();

        // The setting falls back to 0, the first entry, instead of keeping 9.
        assertEquals(0, Settings2.getInstance().initialAlertDistance);
        List<String> report = new ArrayList<>();
        // A logged exception adds its message, and a plain log line adds its text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals("Crashlytics") || item.tag.equals("SettingsException"))
                report.add(item.throwable != null ? item.throwable.getMessage() : item.msg);
        // The final -1 is what ListPreference.findIndexOfValue returns for a value that is not
        // among the entry values.
        assertEquals(Arrays.asList(DeviceIds.getDeviceId(main),
                "AppSettings.Distancias_Aviso_Inicial = [0, 200, 300, 500, 800, 1000]",
                "AppSettings.Distancias_Aviso_Final = [0, 50, 100, 150, 200]",
                "AppSettings.UserSpeedLimit = [0, 50, 80, 100, 120, 130]",
                "SettingsFragment.DistAvisoInicial = 9 -> [0:Depends on the speed, 1:200 m, 2:300 m, 3:500 m, 4:800 m, 5:1000 m]",
                "SettingsFragment.DistAvisoPermanente = 0 -> [0:Depends on the speed, 1:50 m, 2:100 m, 3:150 m, 4:200 m]",
                "SettingsFragment.UserSpeedLimit = 0 -> [0:None, 1:50 km/h, 2:80 km/h, 3:100 km/h, 4:120 km/h, 5:130 km/h]",
                "Invalid ListPreference value: -1"), report);
    }
}
