/*
 * Offers an upgrade choice in a dialog that cannot be cancelled: buy the pro upgrade, watch an ad,
 * or cancel. Any successful path runs a caller-supplied Runnable 100 ms later. The Runnable passes
 * through ObjectRegistry under an integer id kept in the arguments. A finished purchase is
 * signalled by the local "ProUpgradeMessage" broadcast, which runs the action. The ad path shows a
 * spinner and loads a rewarded video, and if that fails it loads an interstitial instead. The
 * action runs when a rewarded video closes after a reward, or when the interstitial closes or
 * fails to load.
 */
package com.bridemex.radarbot.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.renroren.util.ObjectRegistry;
import com.radar.germany.R;
import com.bridemex.billing.StoreManager;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.RadarHelper;

public class UpdateOptionsFragment extends DialogFragment {
    private static final String TAG = UpdateOptionsFragment.class.getSimpleName();

    private static final String ARG_UPDATE_ACTION = "ARG_UPDATE_ACTION";

    /**
     * Set on attach and checked before showing a loaded rewarded video.
     */
    BaseActivity host;
    private Runnable updateAction;
    /**
     * Saved in onCreate and used for the interstitial, because getContext() returns null once the
     * fragment is detached.
     */
    private Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        appContext = getContext();
        LocalBroadcastManager.getInstance(getContext()).
                registerReceiver(proUpgradeReceiver, new IntentFilter("ProUpgradeMessage"));
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).
                unregisterReceiver(proUpgradeReceiver);
        if (!getActivity().isChangingConfigurations())
            ObjectRegistry.getDefault().take(getArguments().getInt(ARG_UPDATE_ACTION));

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (BaseActivity)getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The Runnable is looked up by the registry id stored in newInstance. It is registered
        // again under a new id, so a dialog recreated after a configuration change finds it too;
        // onDestroy forgets it otherwise.
        updateAction = (Runnable) ObjectRegistry.getDefault().take(args.getInt(ARG_UPDATE_ACTION));
        args.putInt(ARG_UPDATE_ACTION, ObjectRegistry.getDefault().add(updateAction));

        // The item list closes the dialog on any tap, and the cancel item, index 2, just closes
        // it.
        return new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setTitle(R.string.update_options_alert_title)
                .setItems(new CharSequence[]{getString(R.string.update_option_update), getString(R.string.update_option_video), getString(R.string.cancel)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case 0:
                                        // Without finished store setup the tap does nothing. A
                                        // successful purchase reaches the action through
                                        // proUpgradeReceiver.
                                        if(StoreManager.isSetupDone())
                                            StoreManager.purchase(getString(R.string.sku_pro_upgrade), MainActivity.instance, 4000);
                                        break;

                                    case 1:
                                        showRewardedVideo();
                                        break;
                                }
                            }
                        })
                .create();
    }

    private RewardedVideoAd rewardedAd;
    private InterstitialAd interstitialAd;

    private void runUpdateAction() {
        // The Handler is bound to the calling thread's looper.
        if(updateAction != null)
            new Handler().postDelayed(updateAction, 100);
    }

    /**
     * A spinner with no way to cancel, shown while an ad loads and dismissed once one loads or the
     * interstitial fails.
     */
    private class WaitDialog extends ProgressDialog
    {
        public WaitDialog(Context context)
        {
            super(context);
            setProgressStyle(ProgressDialog.STYLE_SPINNER);
            setIndeterminate(true);
            setMessage(context.getString(R.string.wait));
            setCancelable(false);
        }
    }

    private WaitDialog waitDialog;

    RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {

        // Set by onRewarded before the close callback. Once set it stays true for this listener.
        public boolean rewarded = false;

        @Override
        public void onRewardedVideoAdLoaded() {
            Log.d(TAG, "Rewarded video loaded");
            // Skips showing the ad if the activity is already gone, which also leaves the spinner
            // up.
            if(!host.isDestroyed()) {
                waitDialog.dismiss();
                rewardedAd.show();
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            // Closing before the reward was granted runs no action.
            if(rewarded) {
                Log.d(TAG, "Reward ok");
                runUpdateAction();
            }
            else
                Log.d(TAG, "Rewarded video canceled");
        }

        @Override
        public void onRewarded(RewardItem reward) {
            rewarded = true;
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            Log.d(TAG, "Error loading rewarded video");
            // A failed rewarded video falls back to an interstitial, keeping the spinner up.
            loadInterstitial();
        }
    };

    private AdListener interstitialListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            Log.d(TAG, "Interstitial loaded");
            super.onAdLoaded();
            waitDialog.dismiss();
            interstitialAd.show();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            Log.d(TAG, "Error loading interstitial");
            super.onAdFailedToLoad(i);
            // Without any ad, the user still gets the action.
            waitDialog.dismiss();
            runUpdateAction();
        }

        @Override
        public void onAdClosed() {
            Log.d(TAG, "Interstitial closed");
            super.onAdClosed();
            // The interstitial grants the action on close, whether or not it was watched to the
            // end.
            runUpdateAction();
        }
    };

    private void showRewardedVideo()
    {
        Log.d(TAG, "Loading rewarded video...");
        waitDialog = new WaitDialog(getContext());
        waitDialog.show();

        rewardedAd = MobileAds.getRewardedVideoAdInstance(getContext());
        rewardedAd.setRewardedVideoAdListener(rewardListener);
        rewardedAd.loadAd(getString(R.string.interstitial_reward_id),
                RadarHelper.createAdRequest().build());
    }

    private void loadInterstitial() {
        Log.d(TAG, "Loading interstitial...");
        interstitialAd = new InterstitialAd(appContext);
        interstitialAd.setAdUnitId(appContext.getString(R.string.update_interstitial_id));
        interstitialAd.setAdListener(interstitialListener);
        interstitialAd.loadAd(RadarHelper.createAdRequest().build());
    }

    /**
     * Runs the action when the store reports a completed pro upgrade.
     */
    private BroadcastReceiver proUpgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            runUpdateAction();
        }
    };

    private static UpdateOptionsFragment newInstance(Runnable action)
    {
        UpdateOptionsFragment fragment = new UpdateOptionsFragment();
        Bundle args = new Bundle();
        // a Runnable can't go into a Bundle, so only its registry id is stored
        args.putInt(ARG_UPDATE_ACTION, ObjectRegistry.getDefault().add(action));
        fragment.setArguments(args);
        return fragment;
    }

    public static void showOptions(Runnable action)
    {
        // Shown on the current activity's support fragment manager, without a tag.
        newInstance(action).show(BaseActivity.current().getSupportFragmentManager(), null);
    }
}
