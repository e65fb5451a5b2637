// Stand-in for the Google Mobile Ads InterstitialAd: no ad service; a load answers onAdLoaded and
// show() answers onAdOpened then onAdClosed, on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // Every load succeeds even with no ad unit id set, although the real InterstitialAd
        // requires one before loadAd.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    // An ad is shown once; showing one that is not loaded does nothing.
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdOpened();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdClosed();
            }
        });
    }
}
