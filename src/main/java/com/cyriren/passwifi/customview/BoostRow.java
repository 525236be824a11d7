/*
 * Shows one step of a boost animation: start fades in a spinner and brightens the message, then
 * after a randomized wait swaps the spinner for a check mark, dims the text and reports
 * onDone(position+1), which lets a caller move on to the next row. gone fades every part out and
 * reports onGone(this) once the 500 ms fades end, and visible fades the message back in.
 */
package com.cyriren.passwifi.customview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

import java.util.Random;

public class BoostRow extends RelativeLayout {
    private onActionFromBoostRow mOnActionFromBoostRow;
    private TextView tvMessage;
    private ProgressBar pb;
    private ImageView ivCheck;
    /**
     * Stays 0 with the XML constructors, so such a row reports onDone(1).
     */
    private int position = 0;

    public BoostRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public BoostRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BoostRow(Context context,int position) {
        super(context);
        this.position = position;
        initView();
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.boots_layout_row, null);
        addView(view);

        tvMessage = (TextView) view.findViewById(R.id.tvMessage_boost);
        pb = (ProgressBar) view.findViewById(R.id.pb_boost);
        ivCheck = (ImageView) view.findViewById(R.id.ivCheck);
    }

    public void start() {
        ViewPropertyObjectAnimator.animate(pb).alpha(1).setDuration(500).start();
        tvMessage.setTextColor(Color.WHITE);
        // new Handler() binds to the calling thread's Looper, so start must run on a thread that
        // has one. The wait is timeDefaultRunningBoost plus
        // Random.nextInt(timeRandomRunningBoost), which adds 0 up to one less than that bound and
        // throws if the bound is not positive.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewPropertyObjectAnimator.animate(pb).alpha(0).setDuration(500).start();
                ViewPropertyObjectAnimator.animate(ivCheck).alpha(1).setDuration(500).start();
                // Alpha 0x4D out of 0xFF gives white at about 30% opacity for a finished step.
                tvMessage.setTextColor(Color.parseColor("#4DFFFFFF"));
                if (mOnActionFromBoostRow != null) {
                    mOnActionFromBoostRow.onDone(position+1);
                }
            }
        }, Utils.timeDefaultRunningBoost + new Random().nextInt(Utils.timeRandomRunningBoost));
    }

    public void gone() {
        ViewPropertyObjectAnimator.animate(pb).alpha(0).setDuration(500).start();
        ViewPropertyObjectAnimator.animate(tvMessage).alpha(0).setDuration(500).start();
        ViewPropertyObjectAnimator.animate(ivCheck).alpha(0).setDuration(500).start();

        // The 500 ms wait matches the fade length, so the listener hears onGone only after the row
        // is invisible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mOnActionFromBoostRow != null) {
                    mOnActionFromBoostRow.onGone(BoostRow.this);
                }
            }
        }, 500);

    }

    public void visible() {
        ViewPropertyObjectAnimator.animate(tvMessage).alpha(1).setDuration(500).start();
    }

    public void setMessage(String msg) {
        tvMessage.setText(msg);
    }

    public interface onActionFromBoostRow {
        void onDone(int position);

        void onGone(View v);
    }

    public void setOnActionFromBoostRow(onActionFromBoostRow mOnActionFromBoostRow) {
        this.mOnActionFromBoostRow = mOnActionFromBoostRow;
    }

}
