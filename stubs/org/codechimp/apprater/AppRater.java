// Stand-in for the rate prompt library that MainActivity calls: counts launches in the app's
// SharedPreferences and, after a few, offers once a dialog that opens the app's store page.
package org.codechimp.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    private static final int LAUNCHES_BEFORE_PROMPT = 5;

    /** Counts one launch and, once enough were counted, offers the rating dialog a single time. */
    public static void app_launched(final Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE);
        if (prefs.getBoolean("prompted", false))
            return;
        int launches = prefs.getInt("launches", 0) + 1;
        boolean prompt = launches >= LAUNCHES_BEFORE_PROMPT;
        prefs.edit().putInt("launches", launches).putBoolean("prompted", prompt).apply();
        if (!prompt)
            return;

        new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage("Enjoying the app? Please rate it in the store.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                        activity.startActivity(i);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
