/*
 * Lets the user set a daily mobile data limit in GB or MB, shows what that limit adds up to over a
 * week and a month, and saves the figure and the unit to the shared preferences. onCreate binds
 * the views first. setupValue then loads the stored figure and unit and paints the unit toggle.
 * setupListener wires the toggle, the delayed text watcher and the save button. Each of these
 * paths ends in caculData, which rebuilds the week and month labels from the field text and isGB.
 * Saving reports RESULT_OK, while the back arrow or a save whose text does not parse reports
 * RESULT_CANCELED.
 */
package com.cyriren.passwifi.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyriren.passwifi.customview.BaseActionbar;
import com.cyriren.passwifi.util.DelayedTextWatcher;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class SetLimitsActivity extends BaseActivity {
    private TextView tvGB, tvMB, tvWeek, tvMonth;
    private EditText editText;
    private BaseActionbar actionbar;
    /**
     * Unit picked by the toggle: caculData reads it for the labels and the save button stores it.
     * setupValue overwrites this initial value from preferences.
     */
    private boolean isGB = true;
    private Button btSave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_limits_layout);

        // setupLayout has to run first because the other two steps use the bound views. The text
        // watcher is added only after setupValue fills the field, so that first setText does not
        // reach it, and setupValue calls caculData itself instead.
        setupLayout();
        setupValue();
        setupListener();
    }

    private void setupLayout() {
        tvGB = (TextView) findViewById(R.id.tvGB);
        tvMB = (TextView) findViewById(R.id.tvMB);
        editText = (EditText) findViewById(R.id.etSetLimits);
        actionbar = (BaseActionbar) findViewById(R.id.actionbar);
        tvWeek = (TextView) findViewById(R.id.tvWeek);
        tvMonth = (TextView) findViewById(R.id.tvMonth);
        btSave = (Button) findViewById(R.id.btSave);
    }

    private void setupValue() {
        // With nothing stored yet, this falls back to GB and a figure of 0, so a first visit shows
        // "0 GB" for both week and month.
        isGB = activity.pref.getBoolean(Utils.PREF_KEY_DATA_USAGE_MOBILE_ISGB, true);
        if (isGB) {
            tvGB.setTextColor(Color.WHITE);
            tvGB.setBackgroundResource(R.drawable.bg_bt_set_limits);

            tvMB.setTextColor(ContextCompat.getColor(activity, R.color.gray));
            tvMB.setBackgroundColor(Color.TRANSPARENT);
        } else {
            tvMB.setTextColor(Color.WHITE);
            tvMB.setBackgroundResource(R.drawable.bg_bt_set_limits);

            tvGB.setTextColor(ContextCompat.getColor(activity, R.color.gray));
            tvGB.setBackgroundColor(Color.TRANSPARENT);
        }
        // Concatenating with "" turns the stored int into field text, which caculData then parses
        // back.
        editText.setText("" + activity.pref.getInt(Utils.PREF_KEY_DATA_USAGE_MOBILE, 0));
        caculData();
    }

    private void caculData() {
        try {
            // A figure too long for an int, or one with a sign or stray characters, also throws
            // here and ends in the catch below.
            int value = Integer.valueOf(editText.getText().toString());
            String kieuDuLieu = isGB ? " GB" : " MB";
            // A week counts as 7 days and a month as a flat 30 days of the daily figure: 50 MB a
            // day gives "350 MB" and "1500 MB".
            int dataLimitsWeek=7 * value;
            int dataLimitsMonth=30 * value;
            tvWeek.setText(dataLimitsWeek + kieuDuLieu);
            tvMonth.setText(dataLimitsMonth + kieuDuLieu);

            // US symbols keep a dot as the decimal separator whatever the device locale is.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            NumberFormat df = new DecimalFormat("0.00", otherSymbols);
            // Once a total reaches 1024 of its unit, the next larger unit is appended with two
            // decimals. For 50 MB the month is 1500 and 1500 / 1024 = 1.4648, so it reads "1500 MB
            // - 1.46 GB", while the week of 350 stays bare.
            if (dataLimitsWeek >= 1024) {
                // The float cast keeps the fraction, which integer division would drop.
                float over = (float) dataLimitsWeek / 1024;
                if (isGB) {
                    tvWeek.append(" - " + df.format(over) + " TB");
                } else {
                    tvWeek.append(" - " + df.format(over) + " GB");
                }
            }
            if (dataLimitsMonth>= 1024) {
                float over = (float) dataLimitsMonth/ 1024;
                if (isGB) {
                    tvMonth.append(" - "  + df.format(over) + " TB");
                } else {
                    tvMonth.append(" - " + df.format(over) + " GB");
                }
            }
        } catch (Exception ex) {
            // an empty or unreadable figure has no week or month figures
            tvWeek.setText("");
            tvMonth.setText("");
        }
    }

    private void setupListener() {
        // Both toggle handlers repaint the pair the same way setupValue does, then flip isGB and
        // recompute at once instead of waiting for the text watcher.
        tvGB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvGB.setTextColor(Color.WHITE);
                tvGB.setBackgroundResource(R.drawable.bg_bt_set_limits);

                tvMB.setTextColor(ContextCompat.getColor(activity, R.color.gray));
                tvMB.setBackgroundColor(Color.TRANSPARENT);
                isGB = true;
                caculData();
            }
        });

        tvMB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                tvMB.setTextColor(Color.WHITE);
                tvMB.setBackgroundResource(R.drawable.bg_bt_set_limits);

                tvGB.setTextColor(ContextCompat.getColor(activity, R.color.gray));
                tvGB.setBackgroundColor(Color.TRANSPARENT);
                isGB = false;
                caculData();
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true tells the framework the Done action is handled, so its own
                // handling of Done is skipped. Every other action returns false and keeps the
                // default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Utils.d("editText onDone");
                    return true;
                }
                return false;
            }
        });

        // Edits reach caculData only through afterTextChangedDelayed of this watcher, which is
        // built with a delay of 500.
        editText.addTextChangedListener(new DelayedTextWatcher(500) {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChangedDelayed(Editable editable) {
                caculData();
            }
        });

        actionbar.setOnActionFromBaseActionbar(new BaseActionbar.onActionFromBaseActionbar() {
            @Override
            public void onClickMenuRight() {

            }

            @Override
            public void onClickMenuRight2() {

            }

            @Override
            public void onClickMenuLeft() {
                // The back arrow reports a cancel so the caller knows nothing was saved.
                setResult(RESULT_CANCELED);
                onBackPressed();
            }

            @Override
            public void onSearch(String s) {

            }
        });

        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // An empty field is stored as 0 instead of letting valueOf throw. Text that
                    // does not parse throws before commit, so nothing from this press is written
                    // and the result is RESULT_CANCELED.
                    if (editText.getText().toString().equals("")) {
                        activity.editor.putInt(Utils.PREF_KEY_DATA_USAGE_MOBILE, 0);
                    } else {
                        activity.editor.putInt(Utils.PREF_KEY_DATA_USAGE_MOBILE, Integer.valueOf(editText.getText().toString()));
                    }
                    activity.editor.putBoolean(Utils.PREF_KEY_DATA_USAGE_MOBILE_ISGB, isGB);
                    // commit writes synchronously, so the values are stored before the result is
                    // set and the screen closes.
                    activity.editor.commit();
                    setResult(RESULT_OK);
                } catch (Exception ex) {
                    setResult(RESULT_CANCELED);
                }
                // The screen closes whether the save succeeded or not.
                onBackPressed();
            }
        });
    }
}
