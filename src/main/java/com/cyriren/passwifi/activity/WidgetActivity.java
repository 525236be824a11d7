/*
 * Shows the widget layout with an action bar whose left item closes the screen. The other action
 * bar events are left empty and do nothing.
 */
package com.cyriren.passwifi.activity;

import android.os.Bundle;

import com.cyriren.passwifi.customview.BaseActionbar;
import com.vmb.wifipassword.view2017.R;

public class WidgetActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_layout);
        final BaseActionbar actionbar = (BaseActionbar) findViewById(R.id.actionbar);
        actionbar.setOnActionFromBaseActionbar(new BaseActionbar.onActionFromBaseActionbar() {
            @Override
            public void onClickMenuRight() {

            }

            @Override
            public void onClickMenuRight2() {
            }

            @Override
            public void onClickMenuLeft() {
                // This is the only action bar event with behaviour; it leaves the screen the same
                // way the system back key does.
                onBackPressed();
            }

            @Override
            public void onSearch(String s) {
            }
        });
    }
}
