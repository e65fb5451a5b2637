// Stand-in for the Google Mobile Ads AdView: a banner with no ad service; a load puts a plain
// 50dp placeholder in the view and answers onAdLoaded on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // The request is ignored and every load succeeds, so onAdFailedToLoad is never called,
        // unlike with the real banner.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getChildCount() == 0) {
                    View ad = new View(getContext());
                    ad.setBackgroundColor(0xFFCCCCCC);
                    int height = Math.round(50 * getResources().getDisplayMetrics().density);
                    addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, height));
                }
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }
}
