package com.bridemex.radarbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Base class for fragments that tracks whether they are currently shown and listens for the
 * pro upgrade broadcast.
 */
public class BaseFragment extends Fragment implements BackPressHandler {
    /**
     * True from onFragmentShow() until the next onFragmentHide(). It blocks a second show or
     * hide in a row.
     */
    private boolean visible;


    /**
     * One instance is registered in onCreate() and unregistered in onDestroy(). The same object must be passed to
     * both, so it is kept in a field.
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
        // Requires getUserVisibleHint() and no outstanding show. Repeated calls therefore do not deliver
        // onFragmentShow() twice.
        if (getUserVisibleHint() && !visible) {
            onFragmentShow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint() && visible) {
            onFragmentHide();
        }
    }

    /**
     * Record relevant intents as pending on owner activity.
     */
    @Override
    public void startActivity(Intent intent) {
        // Flags are OR-ed into pendingFlags, so bits from earlier starts are kept. The intent is
        // started even when the host is not a BaseActivity.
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
        // Read before super.setUserVisibleHint() so the comparison below sees the old value against the new one.
        boolean oldValue = super.getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        // Show/hide callbacks only fire when the value changed in an active lifecycle state.
        if (isVisibleToUser != oldValue && isResumed()) {
            if (isVisibleToUser)
                onFragmentShow();
            else
                onFragmentHide();
        }
    }

    /**
     * Subclasses override this method to return true if they handle the back press event.
     *
     * @return Whether the events has been handled. Default is false
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Subclasses override to implement onFragmentShow events. Remember to call super method.
     */
    public void onFragmentShow() {
        Log.d(this.getClass().getSimpleName(), "onFragmentShow()");
        // An override that skips this super call leaves visible stale. The next show or hide would
        // then be skipped or repeated.
        visible = true;
    }

    /**
     * Subclasses override to implement onFragmentHide events. Remember to call super method.
     */
    public void onFragmentHide() {
        Log.d(this.getClass().getSimpleName(), "onFragmentHide()");
        visible = false;
    }

    public void onProUpgradeMessage() {
    }

    /**
     * Returns null when there is no parent or the parent is not a NavigationFragment. Callers must
     * handle that.
     */
    public NavigationFragment getHostFragment() {
        Fragment parent = getParentFragment();
        if (parent instanceof NavigationFragment) {
            return (NavigationFragment) parent;
        }
        return null;
    }
}
