/*
 * Wraps one overlay view and supplies the touch and click listeners that OverlayService attaches
 * to its drag handle and close button. A drag turns raw screen coordinates into a new window
 * position, asks the running service to move the window, then tells an optional move listener. A
 * close click asks the service to remove the window. Both listeners reach the service through its
 * static instance, so they need it to be running.
 */
package com.renroren.ui.overlay;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class OverlayHolder {
    private MoveListener moveListener;

    protected final View view;

    View.OnTouchListener dragListener = new View.OnTouchListener() {
        private int downX;
        private int downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            final int rawX = (int) event.getRawX();
            final int rawY = (int) event.getRawY();

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // On down, store the finger's offset from the window origin. For example, a
                    // touch at raw x 300 on a window at x 100 stores 200, so later moves keep that
                    // point under the finger.
                    downX = rawX - lp.x;
                    downY = rawY - lp.y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // New position is the raw point minus the stored offset: with offset 200 and
                    // raw x 350, x becomes 150.
                    final int x = rawX - downX;
                    final int y = rawY - downY;
                    final OverlayService service = OverlayService.getInstance();

                    service.moveOverlay(OverlayHolder.this, x, y);

                    if (moveListener != null) {
                        moveListener.onMove(OverlayHolder.this, x, y);
                    }

                    break;
            }

            // Consuming every event, the down included, keeps the later move events coming to this
            // listener.
            return true;
        }
    };

    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OverlayService.getInstance().removeOverlay(OverlayHolder.this);
        }
    };

    OverlayHolder(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setMoveListener(MoveListener moveListener) {
        this.moveListener = moveListener;
    }

    /**
     * No-op base class; override onMove to follow drags. It gets the requested x and y, before the
     * service clamps them.
     */
    public static class MoveListener {
        public void onMove(OverlayHolder instance, int x, int y) {

        }
    }
}
