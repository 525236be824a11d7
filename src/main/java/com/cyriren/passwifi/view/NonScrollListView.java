package com.cyriren.passwifi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView that does not scroll by itself: it takes the height of all its rows, so it can sit
 * inside a ScrollView.
 */
public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a very large size lets the list measure every row instead of a screen's
        // worth. The shift by 2 keeps the size clear of the two top bits a MeasureSpec uses for
        // its mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // The measured full height goes into the layout params, so the parent lays the list out at
        // that height.
        params.height = getMeasuredHeight();
    }
}
