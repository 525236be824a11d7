/*
 * Inflates the left slide-out menu and turns row taps into calls on one listener. The hot spot,
 * setting and widget rows forward to the listener, the rate row opens the app's store page itself
 * without it, and the FAQ, about and graph rows are hidden when built. The listener is
 * null-checked on each tap, so taps before setOnActionFromSliderMenuLeft are ignored.
 */
package com.cyriren.passwifi.customview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vmb.wifipassword.view2017.R;

public class SliderMenuLeft extends RelativeLayout {
    private onActionFromSliderMenuLeft mOnActionFromSliderMenuLeft;
    /**
     * Only these rows are kept as fields; the hot spot and setting rows stay local to initView.
     */
    private LinearLayout llGraph,llRate,llWidget,llFQA,llAbout;
    public SliderMenuLeft(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public SliderMenuLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SliderMenuLeft(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.slider_menu_left, null);
        addView(view);

        LinearLayout llHotSpot = (LinearLayout) view.findViewById(R.id.llHotSpot);
        llHotSpot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnActionFromSliderMenuLeft!=null){
                    mOnActionFromSliderMenuLeft.onClickHotSpot();
                }
            }
        });

        LinearLayout llSetting = (LinearLayout) view.findViewById(R.id.llSetting);
        llSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnActionFromSliderMenuLeft!=null){
                    mOnActionFromSliderMenuLeft.onClickSetting();
                }
            }
        });

        llFQA = (LinearLayout) view.findViewById(R.id.llFQA);
        llFQA.setVisibility(GONE);

        llAbout = (LinearLayout) view.findViewById(R.id.llAbout);
        llAbout.setVisibility(GONE);

        llGraph = (LinearLayout) view.findViewById(R.id.llGraph);
        llGraph.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnActionFromSliderMenuLeft!=null){
                    mOnActionFromSliderMenuLeft.onClickGraph();
                }
            }
        });
        // The graph row keeps its listener but starts GONE, so onClickGraph fires only if
        // something makes the row visible again.
        llGraph.setVisibility(GONE);

        llRate = (LinearLayout) view.findViewById(R.id.llRate);
        llRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store id is the running app's package name. The store-app scheme is tried
                // first; when no activity handles it, the ActivityNotFoundException branch opens
                // the same id as a web page.
                final String appPackageName = getContext().getPackageName();
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException e) { // if there is no Google Play on device
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        llWidget = (LinearLayout) view.findViewById(R.id.llWidget);
        llWidget.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnActionFromSliderMenuLeft!=null){
                    mOnActionFromSliderMenuLeft.onClickWidget();
                }
            }
        });
    }

    /**
     * Callbacks for the menu rows; the rate row never reaches this listener because the view
     * handles it itself.
     */
    public interface onActionFromSliderMenuLeft{
        void onClickHotSpot();
        void onClickSetting();
        void onClick();
        void onClickGraph();
        void onClickWidget();
    }

    public void setOnActionFromSliderMenuLeft(onActionFromSliderMenuLeft mOnActionFromSliderMenuLeft) {
        this.mOnActionFromSliderMenuLeft = mOnActionFromSliderMenuLeft;
    }
}
