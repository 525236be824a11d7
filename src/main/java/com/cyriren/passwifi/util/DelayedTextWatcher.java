package com.cyriren.passwifi.util;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that reports the text only after it has stayed unchanged for the given delay in
 * milliseconds.
 */
public abstract class DelayedTextWatcher implements TextWatcher {
    private final long delay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Editable editable;
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            afterTextChangedDelayed(editable);
        }
    };

    public DelayedTextWatcher(long delay) {
        this.delay = delay;
    }

    public abstract void afterTextChangedDelayed(Editable s);

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        editable = s;
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delay);
    }
}
