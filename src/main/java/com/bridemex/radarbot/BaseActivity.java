/*
 * Tracks, across every activity derived from it, when the app as a whole leaves and returns to the
 * foreground, and adds permission and banner-ad helpers. Each instance ORs bits into pendingFlags
 * as it finishes, starts another activity, backs out or sees Home or Recents. onPause reads those
 * bits to decide whether the app is going to background and sends PauseAppMessage; the next
 * onResume then sends ResumeAppMessage once. A static list of ActivityRecord objects, shared by
 * all instances, follows the live activities and survives recreation through an id kept in the
 * saved state. Banner loading runs from onResume and onConfigurationChanged, and permission
 * results return through callbacks keyed by request code.
 */
package com.bridemex.radarbot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.renroren.util.HomeKeyWatcher;
import com.radar.germany.R;
import com.bridemex.ui.ITBanner;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseActivity extends AppCompatActivity implements HomeKeyWatcher.HomeKeyListener {
	/**
	 * Last BaseActivity to run onCreate, onStart or onResume. Nothing clears it in onDestroy, so
	 * it can still point at a destroyed instance.
	 */
	static private BaseActivity currentActivity;
	/**
	 * Shared by all instances in the order records were added. onResume prunes records whose
	 * activity finished or was closed with Back, then appends its own record if it is absent.
	 */
	private static ArrayList<ActivityRecord> activityStack = new ArrayList<ActivityRecord>();
	/**
	 * True until the first onResume of the process. onPause sets it again whenever it decides the
	 * app is going to background, so the next onResume broadcasts ResumeAppMessage once.
	 */
	private static boolean firstResume = true;

	// Pending Input Events
	protected int pendingFlags;

	// Keep state of activity
	private boolean resumed;
	private boolean destroyed;

	// Banner
	private boolean bannerLoaded;
	private HomeKeyWatcher homeKeyWatcher;
	private ActivityRecord activityRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the saved-state lookup, so current() already returns this instance during a
		// subclass's onCreate; Splash.initStoreBilling relies on that.
		currentActivity = this;
		destroyed = false;

		// Restore the current activity record
		if (savedInstanceState != null) {
			// Ids start at 1, so a bundle without this key yields 0 and matches no record. An
			// unmatched id leaves activityRecord null until onResume creates a fresh record.
			int id = savedInstanceState.getInt("com.renroren.activity.ACTIVITY_ID");
			for (ActivityRecord r : activityStack) {
				if (id == r.id) {
					activityRecord = r;
					// Reattaching lets checkFlag read the new instance's live pendingFlags instead
					// of the value destroy copied when the old instance went away.
					activityRecord.activity = this;
					break;
				}
			}
		}

		// Paired with the unregister in onDestroy; each ProUpgradeMessage re-runs
		// hideBannerIfAdsDisabled.
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("ProUpgradeMessage"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without a record nothing is written, and onCreate then reads the id back as 0.
		if (activityRecord != null)
			outState.putInt("com.renroren.activity.ACTIVITY_ID", activityRecord.id);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
		// destroy copies pendingFlags into the record, so a later onResume can still see 0x2 or
		// 0x10 after this instance is gone. An activity destroyed before its first resume has none.
		if (activityRecord != null)
			activityRecord.destroy();
		// Drops a scheduled one-minute banner retry so it does not run after the activity is
		// destroyed.
		if (bannerRetryHandler != null)
			bannerRetryHandler.removeCallbacksAndMessages(null);

		if (activityStack.contains(activityRecord)) {
			Log.d("STACK", activityStack.toString());
		}

		super.onDestroy();
		destroyed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		currentActivity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// The watcher is created in each onResume and dropped here, so Home and Recents presses
		// are recorded only while the activity is resumed.
		homeKeyWatcher.stopWatch();
		homeKeyWatcher = null;

		// Update pending flags
		if (pendingFlags == 0)
			pendingFlags |= 0x1;  //Flag for pause

		// Check if the app is in background
		if (hasFlag(0x69) ||
				hasFlag(0x10) && activityStack.size() == 1) //Check for BACK
		{
			// 0x69 is 0x40|0x20|0x8|0x1: Recents, Home, a start outside BaseActivity, or a pause
			// with no other cause, since 0x1 is added only when no bit was set. For example,
			// opening a settings screen sets 0x8 and this branch runs, while starting another
			// BaseActivity sets only 0x4 and it is skipped. Back (0x10) counts only when this is
			// the sole record in the stack.
			firstResume = true;
			LocalBroadcastManager.getInstance(this)
					.sendBroadcastSync(new Intent("com.renroren.activity.PauseAppMessage"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Flags describe what happened since the last resume, so they are cleared first. This
		// instance's own record then reads 0 and survives the pruning below.
		pendingFlags = 0;
		currentActivity = this;
		resumed = true;
		homeKeyWatcher = new HomeKeyWatcher(this).setHomeKeyListener(this).startWatch();

		// Make sure the window flag is reset
		releaseWindowFlag();

		// Do the state
		refreshBanner();

		// Remove all activity records marked for finish
		for (int i = activityStack.size() - 1; i >= 0; --i) {
			// The loop walks from the end, so remove(i) does not shift entries that are still to
			// be checked.
			ActivityRecord r = activityStack.get(i);
			// 0x12 is 0x10|0x2. checkFlag reads live flags for attached records and the copy made
			// by destroy for detached ones.
			if (r.checkFlag(0x12)) //Finished or closed with BACK
			{
				activityStack.remove(i);
			}
		}

		// Check for activity record creation
		if (activityRecord == null) {
			// Created only when onCreate restored no record, so an activity gets a new id on its
			// first resume.
			activityRecord = new ActivityRecord(getClass(), this);
		}

		// If the activity is not in the stack, then add it
		if (!activityStack.contains(activityRecord)) {
			// contains uses ActivityRecord.equals, which compares ids, so a restored record is not
			// added twice.
			activityStack.add(activityRecord);
		}

		Log.d("STACK", activityStack.toString());


		// Just notify if this was the first Resume
		if (firstResume) {
			firstResume = false;
			LocalBroadcastManager.getInstance(this)
					.sendBroadcastSync(new Intent("com.renroren.activity.ResumeAppMessage"));
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// resetBanner clears bannerLoaded, so refreshBanner requests a fresh ad for the new
		// configuration whenever RadarHelper.isProUpgraded() is true.
		resetBanner();
		refreshBanner();
	}

	@Override
	public void finish() {
		// Mark the activity finished
		pendingFlags |= 0x2;
		super.finish();
	}

	@Override
	public void startActivity(Intent intent) {
		// Starting another BaseActivity adds 0x4, anything else 0x8. holdWindowFlag blocks touches
		// until the next onResume calls releaseWindowFlag.
		pendingFlags |= classifyIntent(intent);
		holdWindowFlag();
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		pendingFlags |= classifyIntent(intent);
		holdWindowFlag();
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		// The sender's target is not classified; it always adds 0x8, which onPause treats as going
		// to background.
		pendingFlags |= 0x8;
		holdWindowFlag();
		super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
	}

	protected static int classifyIntent(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component != null) {
			// Check to see if this intent points inside the current app
			try {
				// Loads the component's class by name. A class that is not a BaseActivity, a name
				// that fails to load, or an intent with no component all fall through to 0x8.
				Class clazz = Class.forName(component.getClassName());
				if (BaseActivity.class
						.isAssignableFrom(clazz)) {
					return 0x4;
				}
			} catch (ClassNotFoundException e) {
				// Safe enough just to ignore this exception
			}
		}

		return 0x8;
	}


	@Override
	public void onBackPressed() {
		pendingFlags |= 0x10;
		super.onBackPressed();
	}

	/////////////////////////////////
	//
	// HomeKeyListener
	//
	/////////////////////////////////
	@Override
	public void onHomePressed() {
		// Home and Recents bits come from the watcher started in onResume. Both lie inside 0x69,
		// so the following onPause reports background.
		pendingFlags |= 0x20;
	}

	@Override
	public void onRecentApps() {
		pendingFlags |= 0x40;
	}


	public void releaseWindowFlag() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted with runOnUiThread, so any thread may call it; holdWindowFlag sets the
				// same flag whenever another activity is launched.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		});
	}

	public void holdWindowFlag() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		});
	}

	/////////////////////////////////
	//
	// Base Getters
	//
	/////////////////////////////////
	static public BaseActivity current() {
		return currentActivity;
	}

	static public boolean isActive(Activity activity) {
		// A non-BaseActivity is judged by isFinishing alone. For a BaseActivity, destroyed becomes
		// true only after super.onDestroy returns.
		return activity != null && !activity.isFinishing() && (!(activity instanceof BaseActivity) || !((BaseActivity) activity).isActivityDestroyed());
	}

	// Detect if this is the first resume since the application started
	public static boolean isFirstResume() {
		return firstResume;
	}

	public boolean isCurrent() {
		return this == currentActivity;
	}

	public final boolean hasFlag(int flag) {
		// True if any bit of the mask is set; for example, hasFlag(0x12) holds when only 0x2 is
		// set.
		return (pendingFlags & flag) != 0;
	}

	public boolean isActivityDestroyed() {
		return destroyed;
	}



	/////////////////////////////////
	//
	// Support for permissions
	//
	/////////////////////////////////
	public interface PermissionCallback {
		void onPermissionResult(int resultCode);
	}

	private class PermissionRequest {
		int requestCode;
		String[] permissions;
		PermissionCallback callback;
	}

	/**
	 * Per-instance counter and map, so codes and pending requests do not survive activity
	 * recreation. A result for an unknown code is dropped without any callback.
	 */
	int permissionRequestCode = 0;
	HashMap<Integer, PermissionRequest> pendingPermissionRequests = new HashMap<Integer, PermissionRequest>();

	public void requestPermission(String permission, PermissionCallback callback) {
		requestPermissions(new String[] {permission}, callback);
	}

	public void requestPermissions(String[] permissions, PermissionCallback callback) {
		// Check if all the permissions are granted
		boolean grantedAll = true;
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				grantedAll = false;
				break;
			}
		}

		// An empty array leaves grantedAll true, so the callback gets PERMISSION_GRANTED at once,
		// before this method returns, with no system request.
		if (grantedAll) {
			if (callback != null)
				callback.onPermissionResult(PackageManager.PERMISSION_GRANTED);
		} else {
			PermissionRequest request = new PermissionRequest();
			// Pre-increment makes the first code 1.
			request.requestCode = ++permissionRequestCode;
			request.permissions = permissions;
			request.callback = callback;
			pendingPermissionRequests.put(request.requestCode, request);
			ActivityCompat.requestPermissions(this, request.permissions, 
					request.requestCode);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,
				permissions, grantResults);
		// remove both looks the entry up and clears it, so each request reports at most once.
		PermissionRequest request = pendingPermissionRequests.remove(requestCode);
		if (request != null) {
			// Map the result
			int result = 0;
			// Result codes are 0 (PERMISSION_GRANTED) when every permission is granted, and -1
			// when the first denied permission still allows a rationale or the counts differ (an
			// empty grantResults for a two-permission request gives -1). They are -2 when
			// shouldShowRequestPermissionRationale is false for the first denied one.
			// Splash.requestLocationPermissions switches on these values.
			if (grantResults.length == request.permissions.length) {
				for (int i = 0; i < permissions.length; ++i) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						if (shouldShowRequestPermissionRationale(permissions[i]))
							result = -1;
						else
							result = -2;
						break;
					}
				}
			}
			else {
				result = -1;
			}

			// Report back the result
			if (request.callback != null)
				request.callback.onPermissionResult(result);
		}
	}


	/////////////////////////////////
	//
	// Receive in background
	//
	/////////////////////////////////
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//Check if buy ads removal
			BaseActivity.this.hideBannerIfAdsDisabled();
		}
	};

	public void hideBannerIfAdsDisabled() {
		// Hides the banner only while RadarHelper.isProUpgraded() is false, matching
		// refreshBanner, which loads ads only when it is true.
		if (!RadarHelper.isProUpgraded()) {
			// Hide banner
			setBannerVisibility(View.GONE);
		}
	}



	/////////////////////////////////
	//
	// Banner Support
	//
	/////////////////////////////////

	private ITBanner banner;
	/**
	 * Non-null only while a retry after a network error is scheduled; loadBannerAd clears it
	 * before every load.
	 */
	Handler bannerRetryHandler;


	public void setBannerVisibility(int visibility) {
		if (banner != null)
			banner.setVisibility(visibility);
	}

	public void resetBanner() {
		// Clearing bannerLoaded makes the next refreshBanner request a new ad.
		bannerLoaded = false;

		if (banner != null) {
			setBannerVisibility(View.GONE);
			banner.reset();
		}
	}



	private void refreshBanner() {
		if (banner == null) {
			// Hay activities que no tienen banner
			banner = (ITBanner) findViewById(R.id.adView);
			// A layout without R.id.adView leaves banner null, so the lookup repeats on each
			// refresh and every visibility call does nothing.
			setBannerVisibility(View.GONE);
		}

		// Check if the banner needs to be reloaded after a reset
		if (!RadarHelper.isProUpgraded()) {
			// Hide banner
			setBannerVisibility(View.GONE);
		} else if (!bannerLoaded) {
			// Set before the request so later resumes do not start a second load; a failure clears
			// it again through resetBanner.
			bannerLoaded = true;
			requestBanner();
		}


	}

	private void loadBannerAd() {
		if (banner == null)
			return;

		if (bannerRetryHandler != null) {
			// Cancels any scheduled retry so only one load is pending.
			bannerRetryHandler.removeCallbacksAndMessages(null);
			bannerRetryHandler = null;
		}

		AdRequest adRequest = RadarHelper.createAdRequest().build();
		banner.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				setBannerVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// resetBanner hides the view and clears bannerLoaded, so the next onResume
				// requests again even when no retry is scheduled.
				resetBanner();
				Log.d ("+++ Error", "onAdFailedToLoad: " + errorCode);
				if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
					// new Handler() binds to the looper of the thread running this callback; 1 *
					// 60000 ms is one minute.
					bannerRetryHandler = new Handler();
					bannerRetryHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.d("+++ Retry", "Load Banner");
							loadBannerAd();
							}
						}, 1 * 60000); //Wait a minute to retry
				}
			}
		});

		banner.loadAd(adRequest);
	}

	public void requestBanner() {
		loadBannerAd();
	}


	/////////////////////////////////
	//
	// Activity records
	//
	/////////////////////////////////
	private static class ActivityRecord {
		/**
		 * Starts at 1 and only increments, so ids are unique within the process and 0 never
		 * matches a record.
		 */
		private static int nextId = 1;
		int flags;
		int id;
		Class activityClass;
		BaseActivity activity;

		public ActivityRecord(Class activityClass, BaseActivity activity) {
			this(nextId++, activityClass, activity);
		}

		public ActivityRecord(int id, Class activityClass, BaseActivity activity) {
			this.id = id;
			this.activityClass = activityClass;
			this.activity = activity;
		}

		// Keep the last flags of the activity and release it
		final void destroy() {
			if (activity != null) {
				// The else branch stores 1, the pause bit, which the 0x12 check in onResume does
				// not match.
				flags = activity.pendingFlags;
				activity = null;
			} else {
				flags = 1;
			}
		}

		final boolean checkFlag(int flag) {
			if (activity != null) {
				flags = activity.pendingFlags;
			}
			return (flags & flag) != 0;
		}

		@Override
		public boolean equals(Object o) {
			// Identity is the id alone, so a record reattached to a new instance equals the one
			// already in the stack.
			return o != null && o instanceof ActivityRecord && ((ActivityRecord) o).id == id;
		}

		@Override
		public String toString() {
			return activity != null ? activity.toString() : "Destroyed " + activityClass.toString();
		}
	}
}
