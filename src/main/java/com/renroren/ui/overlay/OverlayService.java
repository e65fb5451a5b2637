/*
 * Keeps a list of overlay windows added through the window manager and exposes the running service
 * through a static instance, so holders and callers can reach it. onStartCommand sets that
 * instance and, on the first start, sends a local status-change broadcast. onDestroy removes every
 * listed window, clears the instance and broadcasts again. addOverlay inflates a layout or takes a
 * view, wires drag and close handles found by ids from a Bundle or the static defaults, then adds
 * the window. moveOverlay and removeOverlay act on those same holders and need onCreate to have
 * set up the window manager and list.
 */
package com.renroren.ui.overlay;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class OverlayService extends Service {
    private static final String TAG = OverlayService.class.getSimpleName();
    /**
     * Drag handle id used when the Bundle has none; setDefaultDragViewId changes it for overlays
     * added later.
     */
    private static int defaultDragViewId = 0;
    /**
     * Close button id used when the Bundle has none.
     */
    private static int defaultCloseButtonId = 0;
    private static OverlayService instance = null;

    private WindowManager windowManager;
    private ArrayList<OverlayHolder> overlays;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlays = new ArrayList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean hasStatusChanged = false;

        // The broadcast goes out only on the change from not running to running, so repeated start
        // commands do not notify again.
        if (instance == null) {
            hasStatusChanged = true;
        }

        instance = this;

        if (hasStatusChanged) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OverlayServiceStatusChangeMessage"));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        for (OverlayHolder holder : overlays) {
            windowManager.removeView(holder.getView());
        }

        // Cleared before the broadcast, so receivers that call isRunning see false.
        instance = null;

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OverlayServiceStatusChangeMessage"));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static OverlayService getInstance() {
        return instance;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    public static void setDefaultDragViewId(int id) {
        defaultDragViewId = id;
    }

    /** Return the type of Overlay to use depending on the Android Oreo
     * and later *
     * @return integer value representing the type of overlay to use */
    public static int getOverlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    public OverlayHolder addOverlay(int layoutResId, Bundle params) {
        // Inflating against a throwaway FrameLayout without attaching gives the root its
        // layout_width and layout_height as LayoutParams, which createLayoutParams copies into the
        // window size.
        return addOverlay(LayoutInflater.from(this).inflate(layoutResId, new FrameLayout(this), false), params);
    }

    public OverlayHolder addOverlay(View view, Bundle params) {
        // A null Bundle acts as an empty one, so every lookup below falls back to its default.
        params = params != null ? params : new Bundle();

        final OverlayHolder holder = new OverlayHolder(view);
        // When no view in the tree has the id, findViewById gives null and no drag handle is
        // wired.
        final View dragView = view.findViewById(params.getInt("OVERLAY_DRAG_VIEW_ID", defaultDragViewId));
        final View closeButton = view.findViewById(params.getInt("OVERLAY_CLOSE_BUTTON_ID", defaultCloseButtonId));

        if (dragView != null) {
            dragView.setOnTouchListener(holder.dragListener);
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(holder.closeListener);
        }

        WindowManager.LayoutParams windowParams = createLayoutParams(view, params);

        windowManager.addView(holder.getView(), windowParams);
        // Listed only once the window is added, so onDestroy removes only attached views.
        overlays.add(holder);
        return holder;
    }

    /**
     * Drops the holder from the list before detaching its window, so onDestroy will not try to
     * remove it again.
     */
    public void removeOverlay(OverlayHolder holder) {
        overlays.remove(holder);
        windowManager.removeView(holder.getView());
    }

    public void moveOverlay(OverlayHolder holder, int x, int y) {
        final Point displaySize= new Point();
        windowManager.getDefaultDisplay().getSize(displaySize);

        // Only the far edges are capped. With a display 1080 wide and a view 200 wide, xBound is
        // 880, so x 950 becomes 880; negative values pass through as they are.
        final int xBound = displaySize.x - holder.getView().getWidth();
        final int yBound = displaySize.y - holder.getView().getHeight();
        final int overlayX = x > xBound ? xBound : x;
        final int overlayY = y > yBound ? yBound : y;
        // These are the window params set when the view was added, so they are changed in place
        // and pushed back with updateViewLayout.
        final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) holder.getView().getLayoutParams();

        lp.x = overlayX;
        lp.y = overlayY;

        windowManager.updateViewLayout(holder.getView(), lp);
    }

    private WindowManager.LayoutParams createLayoutParams(View view, Bundle params) {
        // The view must already carry LayoutParams; their width and height become the window size
        // below.
        final ViewGroup.LayoutParams viewParams = view.getLayoutParams();

        // Not focusable, so key input keeps going to the window beneath; watching outside touch
        // lets this window be told of touches outside it.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getOverlayType(),
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        windowParams.gravity = params.getInt("OVERLAY_GRAVITY", Gravity.LEFT | Gravity.TOP);
        // A missing OVERLAY_X or OVERLAY_Y reads as 0, which puts the window at the gravity
        // corner.
        windowParams.x = params.getInt("OVERLAY_X");
        windowParams.y = params.getInt("OVERLAY_Y");
        windowParams.width = viewParams.width;
        windowParams.height = viewParams.height;

        return windowParams;
    }
}
