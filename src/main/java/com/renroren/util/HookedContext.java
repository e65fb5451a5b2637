/*
 * Wraps a Context so that its application context hands out a window manager that forwards to the
 * real one but catches failures from addView. Each getApplicationContext call builds a new inner
 * wrapper. That wrapper's getSystemService returns a new forwarding window manager for
 * WINDOW_SERVICE and defers to the base for other names. A BadTokenException from addView is
 * logged and passed to the listener field, and any other Throwable is logged, so callers adding a
 * window see no exception. The other WindowManager methods go straight to the wrapped instance.
 */
package com.renroren.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Region;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class HookedContext extends ContextWrapper {
    /**
     * Read by the forwarding window manager when addView fails with a bad token; nothing is
     * notified while it is null.
     */
    private BadTokenListener badTokenListener;

    public HookedContext(Context base) {
        super(base);
    }

    public static Context wrap(Context baseContext) {
        // An existing HookedContext is returned as is, so wrapping twice does not nest wrappers.
        return (baseContext instanceof HookedContext) ? baseContext : new HookedContext(baseContext);
    }

    @Override
    public Context getApplicationContext() {
        // Only the application context is replaced; getSystemService on this object itself still
        // goes to the base unchanged.
        return new HookedAppContext(getBaseContext().getApplicationContext());
    }

    public interface BadTokenListener {
        void onBadToken(View view);
    }

    private final class HookedAppContext extends ContextWrapper {
        private HookedAppContext(Context base) {
            super(base);
        }

        @Override
        public Object getSystemService(String name) {
            if (Context.WINDOW_SERVICE.equals(name)) {
                WindowManager windowManager = (WindowManager) getBaseContext().getSystemService(name);
                return new HookedWindowManager(windowManager);
            } else {
                return super.getSystemService(name);
            }
        }
    }

    private final class HookedWindowManager implements WindowManager {
        private final WindowManager target;

        private HookedWindowManager(WindowManager target) {
            this.target = target;
        }

        @Override
        public Display getDefaultDisplay() {
            return target.getDefaultDisplay();
        }

        @Override
        public void removeViewImmediate(View view) {
            target.removeViewImmediate(view);
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Because the error is swallowed, the caller carries on as if the view was added; only
            // the listener learns of a bad token.
            try {
                Log.d("WindowManagerWrapper", "WindowManager's addView(view, params) has been hooked." );

                target.addView(view, params);
            } catch (BadTokenException e) {
                Log.i("WindowManagerWrapper", e.getMessage());

                if (badTokenListener != null) {
                    badTokenListener.onBadToken(view);
                }
            } catch (Throwable e) {
                Log.e("WindowManagerWrapper", "[addView]", e);
            }
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            target.updateViewLayout(view, params);
        }

        @Override
        public void removeView(View view) {
            target.removeView(view);
        }

        @Override
        public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
            target.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        @Override
        public Region getCurrentImeTouchRegion() {
            return target.getCurrentImeTouchRegion();
        }
    }
}
