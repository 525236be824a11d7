// Stand-in for the native ad ("thumbnail") view of the ads library: an empty container that
// shows no ad.
package com.cyriren.passwifi.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class Thumbnail extends LinearLayout {

    public Thumbnail(Context context) {
        super(context);
    }

    public Thumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
