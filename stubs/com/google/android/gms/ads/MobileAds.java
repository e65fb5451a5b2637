// Stand-in for the Google Mobile Ads MobileAds: no ad service; the rewarded video it hands out
// loads at once and, once shown, opens, starts, rewards and closes on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {
    private static final String TAG = "MobileAds";
    private static RewardedVideoAd rewardedVideoAd;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        Log.d(TAG, "initialize " + applicationId);
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null)
            rewardedVideoAd = new LocalRewardedVideoAd();
        return rewardedVideoAd;
    }

    private static final class LocalRewardedVideoAd implements RewardedVideoAd {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private RewardedVideoAdListener listener;
        private String loadedAdUnitId;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(final String adUnitId, AdRequest request) {
            // Every load succeeds and replaces any earlier unit, so onRewardedVideoAdFailedToLoad
            // is never called, unlike with the real ad.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadedAdUnitId = adUnitId;
                    if (listener != null)
                        listener.onRewardedVideoAdLoaded();
                }
            });
        }

        // The reward is one item whose type is the ad unit the video was loaded for.
        @Override
        public void show() {
            if (loadedAdUnitId == null)
                return;
            final String adUnitId = loadedAdUnitId;
            loadedAdUnitId = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null)
                        return;
                    // All four callbacks run in one posted task with no playing time between
                    // opening and closing, where a real video plays first.
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                    listener.onRewarded(new RewardItem() {
                        @Override
                        public String getType() {
                            return adUnitId;
                        }

                        @Override
                        public int getAmount() {
                            return 1;
                        }
                    });
                    listener.onRewardedVideoAdClosed();
                }
            });
        }
    }
}
