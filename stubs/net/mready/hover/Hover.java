// Stand-in for the Hover overlay library: shows HoverWindow subclasses over other apps through
// the WindowManager (overlay permission needed) and closes them by id.
package net.mready.hover;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class Hover {
    private static final Map<Integer, HoverWindow> windows = new HashMap<>();

    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** Shows a new window of windowClass under id, replacing the window already shown there. */
    public static void showWindow(Context context, int id, Class<? extends HoverWindow> windowClass) {
        closeWindow(context, id);
        HoverWindow window;
        try {
            window = windowClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create " + windowClass.getName(), e);
        }
        window.view = window.onCreateView(context);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        getWindowManager(context).addView(window.view, params);
        windows.put(id, window);
    }

    public static void closeWindow(Context context, int id) {
        HoverWindow window = windows.remove(id);
        if (window != null) {
            if (window.view != null) {
                getWindowManager(context).removeView(window.view);
                window.view = null;
            }
            window.onClose();
        }
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
