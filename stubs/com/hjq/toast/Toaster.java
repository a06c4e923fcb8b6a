// Stand-in for the Toaster library (com.github.getActivity:Toaster, not served): shows
// android.widget.Toast with the layout set by setView, whose @android:id/message TextView gets the
// text.
package com.hjq.toast;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class Toaster {

    private static final int SHORT_TEXT_LENGTH = 20;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static Context context;

    private static IToastStrategy strategy = new ToastStrategy();

    private static int layoutId;

    private static Integer gravity;

    private static int xOffset;

    private static int yOffset;

    private static Toast current;

    private Toaster() {
    }

    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    public static void setStrategy(IToastStrategy toastStrategy) {
        strategy = toastStrategy;
    }

    public static void setView(int id) {
        layoutId = id;
    }

    public static void setGravity(int g, int x, int y) {
        gravity = g;
        xOffset = x;
        yOffset = y;
    }

    /** Short for up to 20 characters, long otherwise. */
    public static void show(CharSequence text) {
        show(text, text != null && text.length() > SHORT_TEXT_LENGTH ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static void show(int id) {
        show(text(id));
    }

    public static void showShort(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showShort(int id) {
        showShort(text(id));
    }

    public static void showLong(CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void showLong(int id) {
        showLong(text(id));
    }

    public static void cancel() {
        HANDLER.post(() -> {
            if (current != null) {
                current.cancel();
                current = null;
            }
        });
    }

    private static CharSequence text(int id) {
        try {
            return context.getResources().getText(id);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }

    private static void show(CharSequence text, int duration) {
        if (context == null) {
            throw new IllegalStateException("Toaster has not been initialized");
        }
        if (text == null || text.length() == 0) {
            return;
        }
        HANDLER.post(() -> {
            // With the queue strategy, the toast on screen is left in place and the new one goes
            // to Android at once, while the library itself holds it back until the current toast
            // ends.
            if (current != null && strategy.isImmediately()) {
                current.cancel();
            }
            Toast toast = new Toast(context);
            if (layoutId != 0) {
                View view = LayoutInflater.from(context).inflate(layoutId, null);
                TextView message = view.findViewById(android.R.id.message);
                if (message != null) {
                    message.setText(text);
                }
                toast.setView(view);
            } else {
                toast = Toast.makeText(context, text, duration);
            }
            toast.setDuration(duration);
            if (gravity != null) {
                toast.setGravity(gravity, xOffset, yOffset);
            }
            current = toast;
            toast.show();
        });
    }
}
