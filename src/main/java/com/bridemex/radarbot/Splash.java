/*
 * Runs the startup sequence. After a one-second delay it asks for location permission and makes
 * sure a radar country is chosen and its database file exists, downloading it when the update
 * check says so. It may then show an interstitial before it finishes and starts MainActivity with
 * the launch extras. Each step calls the next from a callback, in the order updateTimeTask,
 * checkPermissionsAndStart, startWithSelectedCountry, chooseDatabase or loadDatabase,
 * downloadDatabase, showInterstitialAndStart and startMainActivity. Meanwhile, as a store
 * listener, it sets up billing when StoreManager reports no setup and marks the pro upgrade once
 * the inventory holds the upgrade SKU.
 */
package com.bridemex.radarbot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.radar.germany.R;
import com.bridemex.radarbot.alert.Country;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.ui.CountrySelectionDialog;
import com.bridemex.billing.StoreManager;
import com.bridemex.billing.util.BillingResult;
import com.bridemex.ui.Toaster;

import java.io.File;
import java.util.ArrayList;

public class Splash extends BaseActivity implements StoreManager.StoreListener {
    /**
     * Delay in milliseconds between onCreate and the permission step.
     */
    protected int splashDelay = 1000;
    /**
     * Longest wait in milliseconds for the interstitial to load before MainActivity starts without
     * it.
     */
    protected int adTimeoutMs = 8000;

    boolean adTimedOut;
    Handler adTimeoutHandler;
    Handler handler;

    /**
     * Latest Splash to run onCreate; downloadDatabase uses it as the Toast context.
     */
    static public Splash currentInstance = null;
    Bundle intentExtras;

    InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, getString(R.string.app_admob_id));
        // Runs after super.onCreate, so Splash.current() inside initStoreBilling already returns
        // this instance.
        initStoreBilling();
        intentExtras = getIntent().getExtras();
        setContentView(R.layout.splash);
        currentInstance = this;
        RemoteConfig.fetchRemoteConfig();
        TextView textApp = (TextView) findViewById(R.id.titleAppLocal);
        String localTitle = getString(R.string.local_title);
        if (!localTitle.isEmpty())
            textApp.setText (localTitle);
        else
            textApp.setVisibility (View.GONE);
        Toaster.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        handler = new Handler(Looper.getMainLooper());
        // Main-looper handler. onDestroy removes this task, so a splash closed within splashDelay
        // never starts the permission flow.
        handler.postDelayed(updateTimeTask, splashDelay);
	}

	private void initStoreBilling() {
		// Check if the initialization was made
		if (!StoreManager.isSetupDone()) {
			// Add the skus to query
			ArrayList<String> proSkus = new ArrayList<>();
			proSkus.add(getString(R.string.sku_pro_upgrade));
			// Call this only once
			StoreManager.setSkus(proSkus);
			// Initialization and SKU setup happen only while setup is not done. The listener is
			// added on every onCreate and removed in onDestroy, so each live Splash receives store
			// events.
			StoreManager.initialize(Splash.current(), getString(R.string.app_public_key));
		}
		StoreManager.addListener(this);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
		StoreManager.removeListener(this);
        handler.removeCallbacks(updateTimeTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (GPSTracker.instance != null)
            GPSTracker.instance.stopOverlay();
    }

    /**
     * A saved country counts only if its code matches an entry in RadarHelper.getCountries(). A
     * null or unknown code opens the picker; otherwise loading starts with no check options.
     */
    void startWithSelectedCountry() {
        String country = Settings2.getMapCountry();
        boolean hasDatabase = false;
        if (country != null) {
            Country[] countries = RadarHelper.getCountries();
            for(Country c : countries) {
                // Codes are compared with equals, so the case must match exactly.
                if (c.code.equals (country)) {
                    hasDatabase = true;
                    break;
                }
            }
        }
        if (!hasDatabase)
            chooseDatabase();
        else
            loadDatabase(0);
    }

    /**
     * checkOptions is passed unchanged to checkForUpdates: none from startup, CHECK_UPDATEABLE
     * after the country picker. Any exception is caught with no further step, so the flow stops
     * there with the loading indicator still showing.
     */
    public void loadDatabase(final int checkOptions) {
        // Show the loading indicator
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        try {
            // The country is read from Settings2 again here, so after the picker it is the code
            // chooseDatabase just saved.
            RadarDatabase.setCountry(Settings2.getMapCountry());
            File db = new File(RadarHelper.databaseDir);
            if (!db.exists()) {
                db.mkdirs();
            }
            db = new File(db, RadarDatabase.getCurrentDbFileName());
            // Only a missing file runs the update check; an existing file goes straight to the
            // interstitial step whatever checkOptions holds.
            if(!db.exists()) { //When running for the first time
                RadarHelper.checkForUpdates(new RadarHelper.StatusCallback() {
                    @Override
                    public void onResult(int status) {
                        // UPDATEABLE: the database has to be downloaded
                        if (status == RadarHelper.StatusCallback.UPDATEABLE)
                            downloadDatabase();
                        else
                            showInterstitialAndStart();
                    }
                }, checkOptions);
            } else //If not the first time
                showInterstitialAndStart();
        } catch(Exception e) {
            // Loading errors are ignored
        }
    }

	private void downloadDatabase() {
		// Every message, including a what value that no case matches, ends in
		// showInterstitialAndStart, so the chain moves on once the task reports.
		Handler resultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case RadarHelper.ResultCallback.UPDATED:
						Toaster.makeText(currentInstance, getString(R.string.bb_down_ok), Toast.LENGTH_SHORT).show();
						//Save the current database version on preferences
						String version = RadarDatabase.getCurrentDate();
						// commit writes synchronously; bd_ver stores the date RadarDatabase
						// reports for the current database.
						getSharedPreferences("BD_VERSION", Activity.MODE_PRIVATE)
								.edit().putString("bd_ver", version).commit();
						break;
					case RadarHelper.ResultCallback.CANCELED:
						Toaster.makeText(currentInstance, getString(R.string.bb_down_cancel), Toast.LENGTH_SHORT).show();
						break;
					case RadarHelper.ResultCallback.ERROR:
						Toaster.makeText(currentInstance, getString(R.string.bb_down_err), Toast.LENGTH_SHORT).show();
						break;
				}

				showInterstitialAndStart();
			}
		};

		new DatabaseDownloadTask(this, resultHandler).execute();
	}


	//#region Permissions
	private void checkPermissionsAndStart() {
		// Runtime permission requests exist from Android 6.0 (API 23); older versions go straight
		// to the country check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			requestLocationPermissions();
		else
            startWithSelectedCountry();
	}


    private void requestLocationPermissions() {
		requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
					                    Manifest.permission.ACCESS_FINE_LOCATION }, new PermissionCallback() {
			@Override
			public void onPermissionResult(int status) {
				// status uses BaseActivity's codes: PERMISSION_GRANTED continues, -1 shows a retry
				// dialog and -2 a dialog that opens the app's settings page. Both dialogs are
				// non-cancelable, so the user must pick a button.
				boolean done = false;
				AlertDialog.Builder warning = null;

				switch (status) {
					case PackageManager.PERMISSION_GRANTED:
						done = true;
						break;
					case -1:	//Warning, is required
						warning = new AlertDialog.Builder(Splash.this).setMessage(R.string.permission_denied_warning)
								.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The permissions are asked for again through a 10 ms
										// post, outside the dialog's click callback.
										new Handler().postDelayed(new Runnable() {
											@Override
											public void run() {
												requestLocationPermissions();
											}
										}, 10);
									}
								})
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
						break;
					case -2:
						warning = new AlertDialog.Builder(Splash.this)
								.setMessage(R.string.permission_always_denied_warning)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
														Uri.fromParts("package",
																getPackageName(), null));
												// Opens this app's details screen in system settings
												// and finishes the splash, so the startup chain is
												// not resumed here.
												Splash.this.startActivity(intent);
												finish();
											}
										});
									}
								});
						break;
				}

				if (!done) {
					if (warning != null)
						warning.setTitle(getString(R.string.permision_warning)).setCancelable(false).create().show();
				}

				if (done)
					startWithSelectedCountry();
			}
        });
    }
    //#endregion

    public void showInterstitialAndStart() {
	    boolean showInterstitial = true;

        RadarDatabase.getInstance();
	    SharedPreferences prefs = current().getSharedPreferences("FIRSTUSEAPP", MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();

	    //Conseguimos el valor del boolean
	    if(prefs.getBoolean("isFirstUseApp", true)) {
		    Log.d("+++ USE APP", "PRIMER USO");

		    //Guardamos el valor en false
		    editor.putBoolean("isFirstUseApp", false);
		    // commit clears the first-use flag at once, so only the first call ever takes the
		    // RemoteConfig branch.
		    editor.commit();

		    if (!RemoteConfig.shouldShowInterstitial())
		    	showInterstitial = false;

	    } else {
		    Log.d("+++ USE APP", "SIGUIENTES USOS");
        }

	    // The interstitial is requested only when RadarHelper.isProUpgraded() is true and the
	    // first-use check allowed it. For example, a first use with shouldShowInterstitial false
	    // goes straight to startMainActivity.
	    if (!RadarHelper.isProUpgraded() || !showInterstitial) {
		    startMainActivity();
		    return;
	    }

	    adTimedOut = false;
        // If adTimeoutMs passes and interstitialAd.isLoaded() is false, adTimedOut is set and the
        // listener detached. A late onAdLoaded() callback then does nothing, and MainActivity starts.
        adTimeoutHandler = new Handler(Looper.getMainLooper());
        // The timeout task reads interstitialAd, which is assigned further down in this same call
        // before the 8000 ms can pass.
        adTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d ("AD TIME OUT", "Cancel interstitial Show");

                if (!interstitialAd.isLoaded()) {
                    adTimedOut = true;
                    interstitialAd.setAdListener(null);
                    startMainActivity();
                }

            }
        }, adTimeoutMs);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
		interstitialAd.setAdListener (new AdListener() {
			@Override
			public void onAdLoaded() {
				if (!adTimedOut) {
					findViewById(R.id.loading_layout).setVisibility(View.INVISIBLE);
					// The loading layout is hidden and the timeout cancelled, so the timeout
					// cannot start MainActivity while the ad is about to show.
					adTimeoutHandler.removeCallbacksAndMessages(null);

					//To give time to make the transition
					new Handler (Looper.getMainLooper())
						.postDelayed(new Runnable () {
							@Override
							public void run () {
								// show() runs one second after the load; onAdClosed then starts
								// MainActivity.
								interstitialAd.show();
							}
						}, 1000);
				}
			}

			@Override
			public void onAdClosed () {
				startMainActivity();
			}

			@Override
			public void onAdFailedToLoad (int errorCode) {
				// A failure cancels the timeout, so startMainActivity runs once from here and not
				// again when adTimeoutMs runs out.
				adTimeoutHandler.removeCallbacksAndMessages(null);
				startMainActivity();
			}
		});
		interstitialAd.loadAd (RadarHelper.createAdRequest().build());
    }

    private void startMainActivity() {
        Intent entryIntent = new Intent(getApplicationContext(), MainActivity.class);
        if (intentExtras != null) {
            // The splash's launch extras travel as one nested Bundle under the FCM_DATA key; with
            // no extras the intent carries none.
            entryIntent.putExtra("com.bridemex.radarbot_free.FCM_DATA", intentExtras);
        }
        // finish() sets bit 0x2 before startActivity ORs in the classifyIntent bit. pendingFlags
        // is therefore nonzero at onPause, and the pause bit 0x1 is not added.
        finish();
        startActivity(entryIntent);
    }

    /* Background process to be Executed after the Splash delay */
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            Log.d ("APP", "mUpdateTimeTask entrada");
            // Runs once on the main looper after splashDelay and starts the permission step.
            checkPermissionsAndStart();
        }
    };

    void chooseDatabase() {
        // Hides the loading indicator while the picker is up; loadDatabase shows it again after a
        // selection.
        findViewById(R.id.loading_layout).setVisibility(View.INVISIBLE);
        RadarHelper.showCountryPicker(new CountrySelectionDialog.SelectionListener() {
            @Override
            public void onSelectionChanged(int index, boolean isSelected) {
                // index refers to RadarHelper.getCountries(); CHECK_UPDATEABLE tells loadDatabase
                // the request came from the picker.
                Country country = RadarHelper.getCountries()[index];
                Settings2.setMapCountry(country.code);
                loadDatabase(RadarHelper.CHECK_UPDATEABLE);
            }
        });
    }

	//#region Billing
	@Override
	public void onResult(int event, BillingResult result, Object data) {
		Log.d ("onStoreEvent", result.toString());
		boolean isSuccess = result.isSuccess();
		String upgradeSku = getString(R.string.sku_pro_upgrade);

		switch (event) {
			case 1: // Setup
				if (isSuccess) {
					// A successful setup triggers the inventory query, whose result comes back
					// here as event 2; a failed setup stops there.
					StoreManager.queryInventory();
				}
				break;
			case 2: // Inventory
				if (isSuccess && StoreManager.getInventory().hasPurchase(upgradeSku)) {
					// This only sets the upgrade flag to true; this listener never clears it.
					RadarHelper.setProUpgraded (true);
				}
				break;
		}
	}
    //#endregion
}
