package com.cyriren.passwifi.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.at.grabner.circleprogress.CircleProgressView;
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.bluehomestudio.progressimage.ProgressPicture;
import com.cyriren.passwifi.adapter.RunningAppAdapter;
import com.cyriren.passwifi.ads.Thumbnail;
import com.cyriren.passwifi.customview.BaseActionbar;
import com.cyriren.passwifi.customview.BoostRow;
import com.cyriren.passwifi.traffic.database.AppDataUsageDayItem;
import com.cyriren.passwifi.util.ManagerBackgroundApp;
import com.cyriren.passwifi.util.SharedPreferencesGlobalUtil;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

import java.util.ArrayList;

public class BootsActivity extends BaseActivity {
    private BaseActionbar actionbar;
    private LinearLayout llBoost, llGrantPermission, llRunningAppsStart;
    private BoostRow[] boostRow;
    private ImageView ivLoading, ivCheck, ivCloseGrantPermission, ivGrantPermission;
    private ProgressPicture ivLoading2;
    private ListView lvRunningApps;
    private RunningAppAdapter runningAppAdapter;
    private TextView tvResultTitle, tvResultMessage, tvGrantPermission, tvGrantPermissionMessage, tvRunningApps, tvRunningAppsStart, tvSpeedUp;
    private RelativeLayout rlLoading, rlRunningApps;
    private CircleProgressView circleProgressView;
    private ManagerBackgroundApp managerBackgroundApp;
    private Thumbnail thumbnail;
    private int am40DP = 0;
    private String[] arrayCheck;
    private ArrayList<AppDataUsageDayItem> listAppUsaging = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boots_layout);
        arrayCheck = getResources().getStringArray(R.array.boost_wifi);
        // The row array is sized from the string array, so the number of boost steps follows the
        // resource.
        boostRow = new BoostRow[arrayCheck.length];
        // This is the negative of one 40-unit row height. A row with this bottom margin is pulled
        // up under the row above it, so it stays collapsed until its margin is animated back to 0.
        am40DP = 0 - Utils.genpx(activity, 40);
        managerBackgroundApp = new ManagerBackgroundApp(this);

        setupLayout();
        setupValue();
        setupListener();
    }

    private void setupLayout() {
        actionbar = (BaseActionbar) findViewById(R.id.actionbar);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        circleProgressView = (CircleProgressView) findViewById(R.id.circleProgress);
        // The progress circle is stopped at first, so it spins only once the scan actually starts.
        circleProgressView.stopSpinning();
        ivLoading = (ImageView) findViewById(R.id.ivIconLoading);
        ivLoading2 = (ProgressPicture) findViewById(R.id.ivLoading2);
        llBoost = (LinearLayout) findViewById(R.id.llBoost);
        ivCheck = (ImageView) findViewById(R.id.ivCheck);
        tvResultMessage = (TextView) findViewById(R.id.tvResultMessage);
        tvResultTitle = (TextView) findViewById(R.id.tvResultTitle);
        llGrantPermission = (LinearLayout) findViewById(R.id.main_layout_grant_permission);
        tvGrantPermission = (TextView) findViewById(R.id.tvGrantPermission);
        ivCloseGrantPermission = (ImageView) findViewById(R.id.ivCloseGrantPermission);
        ivGrantPermission = (ImageView) findViewById(R.id.ivGrantPermission);
        tvGrantPermissionMessage = (TextView) findViewById(R.id.tvGrantPermissionMessage);
        tvRunningAppsStart = (TextView) findViewById(R.id.tvRunningAppsStart);
        llRunningAppsStart = (LinearLayout) findViewById(R.id.llRunningAppsStart);
        thumbnail = (Thumbnail) findViewById(R.id.thumbnail);
        rlRunningApps = (RelativeLayout) findViewById(R.id.rlRunningApps);
        tvRunningApps = (TextView) findViewById(R.id.tvRunningApps);
        lvRunningApps = (ListView) findViewById(R.id.lvRunningApps);
        tvSpeedUp = (TextView) findViewById(R.id.tvClearn);
    }

    private void setupValue() {
        // The adapter is given listAppUsaging itself. Later changes to that list show after
        // notifyDataSetChanged.
        runningAppAdapter = new RunningAppAdapter(this, listAppUsaging);
        lvRunningApps.setAdapter(runningAppAdapter);
        runningAppAdapter.notifyDataSetChanged();

        // Clearing first keeps rows from being added twice if this setup runs again.
        llBoost.removeAllViews();
        for (int i = 0; i < arrayCheck.length; i++) {
            boostRow[i] = new BoostRow(activity, i);
            boostRow[i].setMessage(arrayCheck[i]);
            boostRow[i].setOnActionFromBoostRow(new BoostRow.onActionFromBoostRow() {
                @Override
                public void onGone(View v) {
                    // A finished row removes itself from the container, so llBoost shrinks as the
                    // sequence advances.
                    llBoost.removeView(v);
                }

                @Override
                public void onDone(final int positionNext) {
                    // Case n slides row (length - 8 + n) out from its collapsed spot by animating
                    // its bottom margin back to 0. With the ten-entry layout that is row n + 2, so
                    // case 1 reveals row 3 and case 7 reveals row 9. Cases 8 and 9 instead grow
                    // the last row's bottom margin to one and two row heights. The array needs at
                    // least seven entries, or the index goes negative.
                    switch (positionNext) {
                        case 1:
                            ViewPropertyObjectAnimator.animate(boostRow[arrayCheck.length - 7])
                                    .bottomMargin(0)
                                    .setDuration(500)
                                    .start();
                            break;

                        case 2:
                            ViewPropertyObjectAnimator.animate(boostRow[arrayCheck.length - 6])
                                    .bottomMargin(0)
                                    .setDuration(500)
                                    .start();
                            break;
                        case 3:
                            ViewPropertyObjectAnimator.animate(boostRow[arrayCheck.length - 5])
                                    .bottomMargin(0)
                                    .setDuration(500)
                                    .start();
                            break;
                        case 4:
                            ViewPropertyObjectAnimator.animate(boostRow[arrayCheck.length - 4])
                                    .bottomMargin(0)
                                    .setDuration(500)
                                    .start();
                            break;
                        case 5:
                            ViewPropertyObjectAnimator.animate(boostRow[arrayCheck.length - 3])
                                    .bottomMargin(0)
                                    .setDuration(500)
                                    .start();
                            break;
                        case 6:
                            ViewPropertyObjectAnimator.animate(boostRow[arrayCheck.length - 2])
                                    .bottomMargin(0)
                                    .setDuration(500)
                                    .start();
                            break;
                        case 7:
                            ViewPropertyObjectAnimator.animate(boostRow[arrayCheck.length - 1])
                                    .bottomMargin(0)
                                    .setDuration(500)
                                    .start();
                            break;
                        case 8:
                            ViewPropertyObjectAnimator.animate(boostRow[arrayCheck.length - 1])
                                    .bottomMargin(Utils.genpx(activity, 40))
                                    .setDuration(500)
                                    .start();
                            break;

                        case 9:
                            ViewPropertyObjectAnimator.animate(boostRow[arrayCheck.length - 1])
                                    .bottomMargin(Utils.genpx(activity, 40) * 2)
                                    .setDuration(500)
                                    .start();
                            break;
                    }

                    // The half-second delay matches the 500 ms margin animation started above, so
                    // rows swap after the slide settles.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // From position 2 on, each step keeps a moving window of three rows.
                            // It reveals the row after the next one and hides the row two back.
                            // For example, positionNext = 3 makes row 4 visible, hides row 1 and
                            // starts row 3.
                            if (positionNext >= 2) {
                                try {
                                    // Near the end positionNext + 1 runs past the array. The
                                    // resulting index exception is swallowed here, so the last
                                    // steps just skip the reveal.
                                    if (boostRow[positionNext + 1] != null)
                                        boostRow[positionNext + 1].visible();
                                } catch (Exception e) {

                                }
                                try {
                                    if (boostRow[positionNext - 2] != null)
                                        boostRow[positionNext - 2].gone();
                                } catch (Exception e) {

                                }
                            }
                            // At the final call positionNext equals the length. The start is
                            // skipped through the swallowed index exception, and the
                            // end-of-sequence branch below runs instead.
                            try {
                                if (boostRow[positionNext] != null)
                                    boostRow[positionNext].start();
                            } catch (Exception e) {

                            }
                            // Reaching positionNext equal to the row count means the last row has
                            // reported done. Only then is that row hidden and, one second later,
                            // the spinner stopped and the background app list requested.
                            if (positionNext == arrayCheck.length) {
                                if (boostRow[positionNext - 1] != null) {
                                    boostRow[positionNext - 1].gone();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                circleProgressView.stopSpinning();
                                                ivLoading2.stopAnimationAndHide();

                                                managerBackgroundApp.getListUsaging();
                                            } catch (Exception e) {
                                                Utils.e("error end boost wifi: " + e.getMessage());
                                            }
                                        }
                                    }, 1000);

                                }
                            }
                        }
                    }, 500);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    Utils.genpx(activity, 40));
            // Rows after the first three start collapsed under the previous one (negative bottom margin)
            switch (i) {
                case 0:
                    params.setMargins(0, 0, 0, 0);
                    break;

                case 1:
                    params.setMargins(0, 0, 0, 0);
                    break;

                case 2:
                    params.setMargins(0, 0, 0, 0);
                    break;
                case 3:
                    params.setMargins(0, 0, 0, am40DP);
                    break;
                case 4:
                    params.setMargins(0, 0, 0, am40DP);
                    break;
                case 5:
                    params.setMargins(0, 0, 0, am40DP);
                    break;
                case 6:
                    params.setMargins(0, 0, 0, am40DP);
                    break;
                case 7:
                    params.setMargins(0, 0, 0, am40DP);
                    break;
                case 8:
                    params.setMargins(0, 0, 0, am40DP);
                    break;
                case 9:
                    params.setMargins(0, 0, 0, am40DP);
                    break;
            }
            llBoost.addView(boostRow[i], params);
        }
        // The first three rows are shown up front, so the resource array must hold at least three
        // entries.
        boostRow[0].visible();
        boostRow[1].visible();
        boostRow[2].visible();


        // The scan starts here only when usage access is already granted. Otherwise it is started
        // from onActivityResult after the settings screen returns.
        if (hasPermissionToReadNetworkHistory()) {
            Utils.d("da co quyen");
            circleProgressView.spin();
            boostRow[0].start();
            ivLoading2.startAnimation();
        }
    }

    private void setupListener() {
        actionbar.setOnActionFromBaseActionbar(new BaseActionbar.onActionFromBaseActionbar() {
            @Override
            public void onClickMenuLeft() {
                BootsActivity.this.onBackPressed();
            }

            @Override
            public void onSearch(String content) {

            }

            @Override
            public void onClickMenuRight() {

            }

            @Override
            public void onClickMenuRight2() {

            }
        });

        // Closing the grant panel only hides it and does not start the scan.
        ivCloseGrantPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llGrantPermission.setVisibility(View.GONE);
            }
        });
        tvGrantPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestReadNetworkHistoryAccess();
            }
        });

        tvRunningAppsStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        tvSpeedUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One clearing at a time: a second tap would start a second chain on the same list.
                tvSpeedUp.setOnClickListener(null);

                // Both the package name and the process name are passed, since an item's process
                // can be named differently from its package.
                ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                for (int i = 0; i < listAppUsaging.size(); i++) {
                    Utils.d("packageName: " + listAppUsaging.get(i).getPackage_name() + " processName: " + listAppUsaging.get(i).getProcessName());
                    am.killBackgroundProcesses(listAppUsaging.get(i).getPackage_name());
                    am.killBackgroundProcesses(listAppUsaging.get(i).getProcessName());
                }


                // The list is only animated away after all kill requests have been issued in the
                // loop above.
                animationClearList();

            }
        });
    }

    /**
     * This method recurses through animation callbacks. Each pass animates the icon of the first
     * app, removes that app, then calls itself again. The empty list is the base case and shows
     * the done screen. Each app takes three chained 1500 ms animations, about 4.5 s, so five apps
     * take about 22.5 s.
     */
    private void animationClearList() {
        if (listAppUsaging.size() == 0) {
            circleProgressView.stopSpinning();
            tvResultTitle.setText(getResources().getString(R.string.boost_done));
            tvResultMessage.setText(getResources().getString(R.string.boost_done_message));

            tvResultMessage.setVisibility(View.VISIBLE);
            tvResultTitle.setVisibility(View.VISIBLE);
            // This is the same done sequence used when the scan finds nothing: grow check, fade
            // loading area, shrink check, then show thumbnail.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivCheck.getLayoutParams();
            params.height = 0;
            params.width = 0;
            ivCheck.setLayoutParams(params);
            ivCheck.setAlpha(0f);
            ivCheck.setVisibility(View.VISIBLE);

            // The running-apps panel slides down by its own height while fading out, at the same
            // time as the check grows.
            ViewPropertyObjectAnimator.animate(rlRunningApps)
                    .alpha(0f)
                    .translationY(rlRunningApps.getHeight())
                    .setDuration(2000)
                    .start();

            ViewPropertyObjectAnimator.animate(ivCheck)
                    .alpha(1f)
                    .width(Utils.genpx(activity, 170))
                    .height(Utils.genpx(activity, 170))
                    .addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            ViewPropertyObjectAnimator.animate(rlLoading)
                                    .alpha(0f)
                                    .addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            rlLoading.setVisibility(View.GONE);
                                            ViewPropertyObjectAnimator.animate(ivCheck)
                                                    .width(Utils.genpx(activity, 70))
                                                    .height(Utils.genpx(activity, 70))
                                                    .addListener(new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            super.onAnimationEnd(animation);

                                                            thumbnail.setVisibility(View.VISIBLE);
                                                            ViewPropertyObjectAnimator.animate(thumbnail)
                                                                    .alpha(1f)
                                                                    .translationY(0)
                                                                    .setDuration(2000)
                                                                    .start();

                                                        }
                                                    })
                                                    .setDuration(1000)
                                                    .start();
                                            ViewPropertyObjectAnimator.animate(tvResultMessage)
                                                    .alpha(1)
                                                    .setDuration(1000)
                                                    .start();
                                            ViewPropertyObjectAnimator.animate(tvResultTitle)
                                                    .alpha(1)
                                                    .setDuration(1000)
                                                    .start();
                                        }
                                    }).setDuration(1000)
                                    .start();

                        }
                    })
                    .setDuration(2000)
                    .start();


            return;
        }
        // Alpha is reset to 0 before the icon is shown, so it fades in rather than popping in.
        ivLoading.setAlpha(0f);
        ivLoading.setVisibility(View.VISIBLE);
        activity.loadImageIconApp(ivLoading, listAppUsaging.get(0).getPackage_name());
        // The spinner is started only if idle, because this runs once per removed app.
        if (!circleProgressView.ismSpin()) {
            circleProgressView.spin();
        }
        ViewPropertyObjectAnimator.animate(ivLoading)
                .alpha(1f)
                .height(Utils.genpx(activity, 50))
                .width(Utils.genpx(activity, 50))
                .addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ViewPropertyObjectAnimator.animate(ivLoading)
                                .alpha(1f)
                                .addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);

                                        // The drop distance is read from the icon's current
                                        // height, which is about 50 units after the first
                                        // animation has grown it.
                                        ViewPropertyObjectAnimator.animate(ivLoading)
                                                .translationY(ivLoading.getHeight() * 2)
                                                .alpha(0f)
                                                .height(Utils.genpx(activity, 0))
                                                .width(Utils.genpx(activity, 0))
                                                .addListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        // The translation is reset before the next pass,
                                                        // which would otherwise start from the dropped
                                                        // position.
                                                        ivLoading.setTranslationY(0);
                                                        // The list is only shrunk after the drop animation
                                                        // ends, so the adapter and count text stay in step
                                                        // with what is shown.
                                                        listAppUsaging.remove(0);
                                                        runningAppAdapter.notifyDataSetChanged();
                                                        // "xxx" in the string resource is the placeholder
                                                        // for the count of apps still listed.
                                                        tvRunningApps.setText(getResources().getString(R.string.boost_background_usage_running_message).replace("xxx", listAppUsaging.size() + ""));
                                                        animationClearList();
                                                    }
                                                })
                                                .setDuration(1500)
                                                .start();
                                    }
                                })
                                .setDuration(1500)
                                .start();
                    }
                })
                .setDuration(1500)
                .start();

    }

    private void requestReadNetworkHistoryAccess() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Request code 1001 must match the case handled in onActivityResult.
        startActivityForResult(intent, 1001);
    }

    /**
     * @return {@code true} if permission is granted, {@code false} otherwise.
     */
    private boolean hasPermissionToReadNetworkHistory() {
        // Below API 23 no usage-access check is made, and the method always reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            final int mode = appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), getPackageName());
            // While access is missing, a listener is registered and the grant panel is shown. The
            // method returns false so callers do not start the scan.
            if (mode != AppOpsManager.MODE_ALLOWED) {
                appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, getApplicationContext().getPackageName(),
                        new AppOpsManager.OnOpChangedListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onOpChanged(String op, String packageName) {
                                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                        android.os.Process.myUid(), getPackageName());
                                // The cancel toast appears only if the change still leaves access
                                // not allowed.
                                if (mode != AppOpsManager.MODE_ALLOWED) {
                                    Toast.makeText(activity, getResources().getString(R.string.usage_new_request_cancel), Toast.LENGTH_SHORT).show();
                                }
                                // The watcher unregisters itself after the first change, so each
                                // failed check adds one short-lived listener.
                                appOps.stopWatchingMode(this);
                            }
                        });
                Toast.makeText(activity, getResources().getString(R.string.usage_new_request_title), Toast.LENGTH_SHORT).show();
                llGrantPermission.setVisibility(View.VISIBLE);
                // "xxx" in the message is replaced with the app name string.
                tvGrantPermissionMessage.setText(getResources().getString(R.string.grant_permission_usage_data_message).replace("xxx", getResources().getString(R.string.app_name)));
                // A null check comes before equals because the stored language may be absent. The
                // alternate help image is used only for "en".
                if (SharedPreferencesGlobalUtil.getValue(this, "language") != null) {
                    if (SharedPreferencesGlobalUtil.getValue(this, "language").equals("en"))
                        ivGrantPermission.setImageResource(R.drawable.help_usage_data4);
                }
                return false;
            }
        }
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returning from the usage access settings re-checks the grant. The scan starts only
            // if access is now allowed; if not, the grant panel is shown again.
            case 1001: {
                if (hasPermissionToReadNetworkHistory()) {
                    llGrantPermission.setVisibility(View.GONE);
                    // Start failures are ignored here, so a failed start leaves the screen idle
                    // rather than crashing.
                    try {
                        circleProgressView.spin();
                        boostRow[0].start();
                        ivLoading2.startAnimation();
                    } catch (Exception e) {

                    }

                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The incoming items are copied into the existing list, not swapped in, because the adapter
     * holds this same list instance. Replacing the field would leave the adapter showing stale
     * data.
     */
    public void finishScan(final ArrayList<AppDataUsageDayItem> listApp) {

        listAppUsaging.clear();
        listAppUsaging.addAll(listApp);

        for (int i = 0; i < listAppUsaging.size(); i++) {
            Utils.v("packageName: " + listAppUsaging.get(i).getPackage_name());
        }

        // An empty result skips the running-apps panel and goes straight to the done animation.
        if (listAppUsaging.size() != 0) {
            // Every UI change here is posted through runOnUiThread, so this method can be called
            // from a background thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rlRunningApps.setVisibility(View.VISIBLE);
                            // The delay gives the newly visible panel time to be laid out, so
                            // getHeight returns its real size for the slide-in offset. The spinner
                            // is also stopped only when the panel starts to appear.
                            rlRunningApps.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The panel starts one full height below its place and slides
                                    // up to 0.
                                    rlRunningApps.setTranslationY(rlRunningApps.getHeight());
                                    circleProgressView.stopSpinning();
                                    ivLoading2.stopAnimationAndHide();

                                    ViewPropertyObjectAnimator.animate(rlRunningApps)
                                            .alpha(1f)
                                            .translationY(0)
                                            .setDuration(2500)
                                            .start();
                                }
                            }, 1500);
                            tvRunningApps.setText(getResources().getString(R.string.boost_background_usage_running_message).replace("xxx", listAppUsaging.size() + ""));
                            runningAppAdapter.notifyDataSetChanged();
                        }
                    });

                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    circleProgressView.stopSpinning();
                    ivLoading2.stopAnimationAndHide();


                    tvResultTitle.setText(getResources().getString(R.string.boost_done));
                    tvResultMessage.setText(getResources().getString(R.string.boost_done_message));

                    tvResultMessage.setVisibility(View.VISIBLE);
                    tvResultTitle.setVisibility(View.VISIBLE);
                    // The check icon starts at zero size and fully transparent. It then grows to
                    // 170, shrinks to 70 once the loading area has faded, and only after that is
                    // the thumbnail revealed.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivCheck.getLayoutParams();
                    params.height = 0;
                    params.width = 0;
                    ivCheck.setLayoutParams(params);
                    ivCheck.setAlpha(0f);
                    ivCheck.setVisibility(View.VISIBLE);

                    ViewPropertyObjectAnimator.animate(ivCheck)
                            .alpha(1f)
                            .width(Utils.genpx(activity, 170))
                            .height(Utils.genpx(activity, 170))
                            .addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    ViewPropertyObjectAnimator.animate(rlLoading)
                                            .alpha(0f)
                                            .addListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                    rlLoading.setVisibility(View.GONE);
                                                    ViewPropertyObjectAnimator.animate(ivCheck)
                                                            .width(Utils.genpx(activity, 70))
                                                            .height(Utils.genpx(activity, 70))
                                                            .addListener(new AnimatorListenerAdapter() {
                                                                @Override
                                                                public void onAnimationEnd(Animator animation) {
                                                                    super.onAnimationEnd(animation);

                                                                    thumbnail.setVisibility(View.VISIBLE);
                                                                    ViewPropertyObjectAnimator.animate(thumbnail)
                                                                            .alpha(1f)
                                                                            .translationY(0)
                                                                            .setDuration(2000)
                                                                            .start();

                                                                }
                                                            })
                                                            .setDuration(1000)
                                                            .start();
                                                    ViewPropertyObjectAnimator.animate(tvResultMessage)
                                                            .alpha(1)
                                                            .setDuration(1000)
                                                            .start();
                                                    ViewPropertyObjectAnimator.animate(tvResultTitle)
                                                            .alpha(1)
                                                            .setDuration(1000)
                                                            .start();
                                                }
                                            }).setDuration(1000)
                                            .start();

                                }
                            })
                            .setDuration(2000)
                            .start();
                }
            });
        }
    }

}
