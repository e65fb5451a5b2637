package com.bridemex.radarbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

/**
 * Preference-screen counterpart of BaseFragment. It has the same pro-upgrade receiver and
 * show/hide tracking, reported through onFragmentShow() and onFragmentHide().
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements BackPressHandler {
    private boolean visible;


    /**
     * The same instance must reach both registerReceiver in onCreate() and unregisterReceiver in onDestroy().
     */
    private BroadcastReceiver proUpgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onProUpgradeMessage();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(proUpgradeReceiver, new IntentFilter("ProUpgradeMessage"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(proUpgradeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike BaseFragment, getUserVisibleHint() is not checked here. Show fires whenever no show is
        // outstanding.
        if (!visible) {
            onFragmentShow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (visible) {
            onFragmentHide();
        }
    }


    @Override
    public void startActivity(Intent intent) {
        // Bits are OR-ed in, so earlier pending flags are kept. Non-BaseActivity hosts just start
        // the intent.
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).pendingFlags |= BaseActivity.classifyIntent(intent);
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).pendingFlags |= BaseActivity.classifyIntent(intent);
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Captured before super.setUserVisibleHint() updates it, so a real change can be detected.
        boolean hasBeenVisible = super.getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        // Show/hide callbacks only fire when the value changed in an active lifecycle state.
        if (isVisibleToUser != hasBeenVisible && isResumed()) {
            if (isVisibleToUser)
                onFragmentShow();
            else
                onFragmentHide();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void onFragmentShow() {
        Log.d(this.getClass().getSimpleName(), "onFragmentShow()");
        visible = true;
    }

    public void onFragmentHide() {
        Log.d(this.getClass().getSimpleName(), "onFragmentHide()");
        visible = false;
    }

    public void onProUpgradeMessage() {
    }

    /**
     * True between a show callback and the next hide callback.
     */
    public boolean isShown() {
        return visible;
    }

    public NavigationFragment getHostFragment() {
        Fragment parent = getParentFragment();
        if (parent instanceof NavigationFragment) return (NavigationFragment) parent;
        return null;
    }

}
