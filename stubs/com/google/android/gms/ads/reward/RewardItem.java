// Stand-in for the Google Mobile Ads RewardItem: the reward a stand-in rewarded video hands out.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
