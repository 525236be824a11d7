// Stand-in for the Hover overlay library's window: a window floating over other apps. A subclass
// builds its content in onCreateView; Hover adds that view as a system overlay and removes it.
package net.mready.hover;

import android.content.Context;
import android.view.View;

public abstract class HoverWindow {
    View view;

    /** The window's content, built when Hover shows it. */
    protected abstract View onCreateView(Context context);

    /** Called after Hover has taken the window off the screen. */
    protected void onClose() {
    }
}
