/*
 * Runs a three-step network test and shows the results on a dial with a needle. The test is ping,
 * then download, then upload. The ping task starts the download when it finishes, and the download
 * starts the upload only if it succeeds. The download and upload tasks append DAOStateSpeedTest
 * entries to listState from their background threads. On the UI thread, animationListener takes
 * one entry each time a needle rotation ends and starts the next rotation, so the needle animation
 * is also the loop that drives the display. The loop stops when a rotation is started without the
 * listener, which happens at the end of the upload or on a failure.
 */
package com.cyriren.passwifi.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.tuyenmonkey.mkloader.MKLoader;
import com.cyriren.passwifi.ads.AdsBannerView;
import com.cyriren.passwifi.ads.Thumbnail;
import com.cyriren.passwifi.customview.BaseActionbar;
import com.cyriren.passwifi.dao.DAOStateSpeedTest;
import com.cyriren.passwifi.util.CustomRequestBody;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Screen that owns the test tasks, the shared state list and every view they update. The nested
 * runnables hold the activity only weakly, so posted callbacks can run after it is gone and simply
 * return.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SpeedTestActivityNew2 extends BaseActivity {
    //url download + url upload
    private final String API_SPEED_TEST = "http://cdn.dl.fotoable.com/androidtools/speedtestfile.zip";
    private MKLoader mkPing;
    private TextView tvContentPing;
    private MKLoader mkDownload;
    private TextView tvContentDownload;
    private MKLoader mkUpload;
    private TextView tvContentUpload;
    private RelativeLayout rlTestAgain;
    //progress bar
    private ProgressBar pb;
    private ImageView iv1, iv2;
    //kim
    private ImageView ivKim, ivDongHo;
    /**
     * defaulDegrees below works out to -120 + -2 = -122, which is the needle's resting angle.
     */
    private float magicNumber = -2;
    /**
     * Holds the angle the last rotation was aimed at, so that each new RotateAnimation starts
     * where the previous one left the needle.
     */
    private float oldDegrees = 0F;
    private float defaulDegrees = -120 + magicNumber;//sử dụng cho 3 trường hợp. 1 là lúc bắt đầu, 2 là đứng yên khi 2 tiến trình download và upload, 3 là hoàn thành test đứng yên

    //ping
    private ImageView ivPing1, ivPing2;
    private TextView tvPinging;

    private TextView tvTempSpeed, tvTempSpeedDuoi;
    private Thumbnail thumbnail;
    /**
     * Built while the activity is constructed on the main thread, so the runnables posted here run
     * on the UI thread and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Flickers the live speed text: each run shows the whole-number part followed by two random
     * digits, then reposts itself 400 ms later. Count starts at 0 and the repost stops once it
     * passes 3, so there are four runs over about 1.2 s. For example, "5.72 Mbps" may appear as
     * "5.31", "5.08" and so on, while the unit goes into the second TextView.
     */
    private static class runnableTempSpeed implements Runnable {
        private WeakReference activityWeakReference;
        private String content = "";
        private int count = 0;

        public runnableTempSpeed(SpeedTestActivityNew2 activity, String content, int count) {
            this.activityWeakReference = new WeakReference(activity);
            this.content = content;
            this.count = count;
        }

        @Override
        public void run() {
            SpeedTestActivityNew2 activity = (SpeedTestActivityNew2) activityWeakReference.get();
            if (activity == null) {
                return;
            }

            // decimalFormat uses the default locale, so the fraction separator may be a dot or a
            // comma, and both are handled. A value with neither, such as the "0 …" under-1024
            // result, is shown whole, unit included.
            if (this.content.contains(".")) {
                String[] temp = this.content.split("\\.");
                activity.tvTempSpeed.setText(temp[0] + "." + activity.random.nextInt(10) + activity.random.nextInt(10));
            } else if (this.content.contains(",")) {
                String[] temp = this.content.split(",");
                activity.tvTempSpeed.setText(temp[0] + "," + activity.random.nextInt(10) + activity.random.nextInt(10));
            } else {
                activity.tvTempSpeed.setText(this.content);
            }

            // Only the first run sets the unit label. It is the word after the first space, which
            // getSpeed_bps always inserts.
            if (this.count == 0) {
                activity.tvTempSpeedDuoi.setText(this.content.split(" ")[1]);
            }

            // The next run gets a fresh runnable carrying the incremented count, rather than this
            // instance being reposted.
            this.count++;
            if (this.count <= 3) {
                activity.handler.postDelayed(new runnableTempSpeed(activity, this.content, this.count), 400);
            }
        }
    }

    /**
     * Posted with a delay so that the progress bar moves after the needle has started its swing;
     * the bar animates to the target value over 500 ms.
     */
    private static class runnableProgress implements Runnable {
        private WeakReference activityWeakReference;
        private int progress = 0;

        public runnableProgress(SpeedTestActivityNew2 activity, int progress) {
            this.activityWeakReference = new WeakReference(activity);
            this.progress = progress;
        }

        @Override
        public void run() {
            SpeedTestActivityNew2 activity = (SpeedTestActivityNew2) activityWeakReference.get();
            if (activity == null) {
                return;
            }
            setProgressBar(activity.pb, progress);
        }

        private void setProgressBar(ProgressBar pb, int progress) {
            try {
                ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", progress);
                animation.setDuration(500);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();
            } catch (Exception e) {
                Utils.e("error setprogress bar speed test: " + e.getMessage());
            }
        }
    }

    /**
     * Sets up the views, starts the first needle swing to the rest angle and starts the ping. The
     * first swing's end is what begins consuming listState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature and fullscreen flags are requested before setContentView, because
        // Android rejects window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speed_test_layout_new2);

        ((AdsBannerView) findViewById(R.id.ads_banner)).loadAds();

        thumbnail = (Thumbnail) findViewById(R.id.thumbnail);
        BaseActionbar actionbar = (BaseActionbar) findViewById(R.id.actionbar);
        actionbar.setOnActionFromBaseActionbar(new BaseActionbar.onActionFromBaseActionbar() {
            @Override
            public void onClickMenuRight() {
            }

            @Override
            public void onClickMenuLeft() {
                onBackPressed();
            }

            @Override
            public void onClickMenuRight2() {
            }

            @Override
            public void onSearch(String textSearch) {
            }
        });

        mkPing = (MKLoader) findViewById(R.id.mkPing);
        tvContentPing = (TextView) findViewById(R.id.rlContentPing_tv);

        ivKim = (ImageView) findViewById(R.id.ivKim);

        ivDongHo = (ImageView) findViewById(R.id.ivDongHo);

        mkDownload = (MKLoader) findViewById(R.id.mkDownload);
        tvContentDownload = (TextView) findViewById(R.id.rlContentDownload_tv);

        mkUpload = (MKLoader) findViewById(R.id.mkUpload);
        tvContentUpload = (TextView) findViewById(R.id.rlContentUpload_tv);

        pb = (ProgressBar) findViewById(R.id.pb);
        iv1 = (ImageView) findViewById(R.id.iv1);
        iv2 = (ImageView) findViewById(R.id.iv2);

        tvTempSpeed = (TextView) findViewById(R.id.tvTempSpeed);
        tvTempSpeedDuoi = (TextView) findViewById(R.id.tvTempSpeedDuoi);

        tvPinging = (TextView) findViewById(R.id.tvPinging);
        ivPing1 = (ImageView) findViewById(R.id.ivPing1);
        ivPing2 = (ImageView) findViewById(R.id.ivPing2);

        // Rotates from 0 to the rest angle around a fixed pivot inside the needle image. fillAfter
        // keeps the needle at the end angle instead of letting it snap back.
        RotateAnimation rotateAnim = new RotateAnimation(0, defaulDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.93617f);
        oldDegrees = defaulDegrees;
        rotateAnim.setDuration(2000);
        rotateAnim.setFillAfter(true);
        ivKim.setAnimation(rotateAnim);
        rotateAnim.setAnimationListener(animationListener);
        rotateAnim.start();
        // Ping runs in parallel with this 2-second swing. Its later tasks fill listState, which
        // the swing's listener starts reading when it ends.
        new ping().execute();

        rlTestAgain = (RelativeLayout) findViewById(R.id.rlTestAgain);
        // Test again restarts everything. It is reachable only after the upload ends or a failure,
        // and those rotations run without the listener, so the state loop has already stopped.
        rlTestAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is reset and the list cleared together. Otherwise entries from the
                // previous run would be replayed or skipped.
                currentPositionState = 0;
                listState.clear();
                tvContentPing.setText("");
                tvContentUpload.setText("");
                tvContentDownload.setText("");

                rlTestAgain.setVisibility(View.GONE);

                // The thumbnail is hidden only after it has faded out. The ping indicator is made
                // visible at alpha 0 so that inPinging can fade it in.
                ViewPropertyObjectAnimator.animate(thumbnail).alpha(0).addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        thumbnail.setVisibility(View.GONE);
                    }
                }).setDuration(500).start();

                tvPinging.setAlpha(0);
                ivPing1.setAlpha(0F);
                ivPing2.setAlpha(0F);

                tvPinging.setVisibility(View.VISIBLE);
                ivPing1.setVisibility(View.VISIBLE);
                ivPing2.setVisibility(View.VISIBLE);

                // This rotation carries animationListener, which restarts the polling loop before
                // the new ping adds any states.
                RotateAnimation rotateAnim = new RotateAnimation(oldDegrees, defaulDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.93617f);
                oldDegrees = defaulDegrees;
                rotateAnim.setDuration(2000);
                rotateAnim.setFillAfter(true);
                ivKim.setAnimation(rotateAnim);
                rotateAnim.setAnimationListener(animationListener);
                rotateAnim.start();

                new ping().execute();
            }
        });
    }

    /**
     * Set by the ping task before it starts and cleared after it ends. inPinging and outPinging
     * check it to stop their fade loop.
     */
    private boolean isPinging = false;

    /**
     * Fades the pinging label in over 500 ms, and its end calls outPinging. The two calls
     * alternate until isPinging is false, and the last fade in progress still finishes.
     */
    private void inPinging() {
        if (isPinging) {
            ViewPropertyObjectAnimator.animate(tvPinging).alpha(1F).addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    outPinging();
                }
            }).setDuration(500).start();

            ViewPropertyObjectAnimator.animate(ivPing2).alpha(1.0F).setDuration(500).start();
        }
    }

    /**
     * Mirror of inPinging: fades the label out and then hands back to inPinging.
     */
    private void outPinging() {
        if (isPinging) {
            ViewPropertyObjectAnimator.animate(tvPinging).alpha(0F).addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    inPinging();
                }
            }).setDuration(500).start();

            ViewPropertyObjectAnimator.animate(ivPing2).alpha(0F).setDuration(500).start();
        }
    }

    //temp
    private List<DAOStateSpeedTest> listState = Collections.synchronizedList(new ArrayList<DAOStateSpeedTest>());
    /**
     * Index of the next listState entry to show. Only animationListener advances it, one entry per
     * rotation end, and the click handler resets it. listState is a synchronized list because the
     * background tasks append to it while this listener reads it.
     */
    private int currentPositionState = 0;

    /**
     * Heart of the display loop, running once each time a needle rotation ends.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        // Every branch that calls startRotate with true keeps the loop alive. States 4, 5 and 6
        // pass false and end it. The default branch starts no rotation, so an unknown state also
        // halts the loop.
        @Override
        public void onAnimationEnd(Animation animation) {
            // Nothing new has been queued yet. A one-second swing to rest with the listener acts
            // as a poll: it checks again when the swing ends.
            if (currentPositionState >= listState.size()) {
                startRotate(defaulDegrees, 1000, true);
            } else {
                final DAOStateSpeedTest daoStateSpeedTest = listState.get(currentPositionState);

                // State codes as this class uses them: 11 download starting, 1 download sample, 3
                // download done, 5 download failed, 22 upload starting, 2 upload sample, 4 upload
                // done, 6 upload failed.
                switch (listState.get(currentPositionState).getState()) {
                    case 0:
                        startRotate(defaulDegrees, 1000, true);

                        Utils.d("state = 0");
                        break;//trang thai khong lam gi ca
                    case 1://downloading
                        Utils.d("state = 1. downloading");
                        // The angle for a sample comes from DAOStateSpeedTest relative to the rest
                        // angle. The swing takes 1.5 s, so at most one sample is shown per swing
                        // even if several are queued.
                        final float toDegrees = daoStateSpeedTest.getDegrees(defaulDegrees);
                        startRotate(toDegrees, 1500, true);

                        // The speed value is bits per second (setSpeed stores bytes times 8);
                        // getSpeed_bps labels it kbps, mbps or gbps after dividing by 1024 per step.
                        handler.post(new runnableTempSpeed(SpeedTestActivityNew2.this, getSpeed_bps(daoStateSpeedTest.getSpeed()), 0));
                        // The bar moves one second after the swing begins, to the progress value
                        // the entry reports.
                        handler.postDelayed(new runnableProgress(SpeedTestActivityNew2.this, daoStateSpeedTest.getprogress()), 1000);
                        break;
                    // Same display as a download sample, fed by samples from the upload task's
                    // progress callback.
                    case 2://uploading
                        Utils.d("state = 2. uploading");

                        final float toDegreesUpload = daoStateSpeedTest.getDegrees(defaulDegrees);
                        startRotate(toDegreesUpload, 1500, true);

                        handler.post(new runnableTempSpeed(SpeedTestActivityNew2.this, getSpeed_bps(daoStateSpeedTest.getSpeed()), 0));
                        handler.postDelayed(new runnableProgress(SpeedTestActivityNew2.this, daoStateSpeedTest.getprogress()), 1000);
                        break;
                    // Download finished: hide its loader and show the average of every state-1
                    // sample in the list.
                    case 3:
                        Utils.d("state = 3. end download");
                        mkDownload.setVisibility(View.GONE);
                        double tempSpeed = 0;
                        int countDownload = 0;
                        // Example: two samples of 8,000,000 and 4,000,000 average to 6,000,000.
                        // getSpeed_bps then divides by 1024 twice, giving 5.72 in the mbps unit.
                        for (int i = 0; i < listState.size(); i++) {
                            if (listState.get(i).getState() == 1) {
                                countDownload++;
                                tempSpeed += listState.get(i).getSpeed();
                            }
                        }
                        // Averages the samples of state 1: one a second, and one for the last
                        // partial second, so a download shorter than a second has one too.
                        tvContentDownload.setText(getSpeed_bps(tempSpeed / countDownload));//bps

                        // The needle returns to rest over 2 s with the listener still attached, so
                        // the upload entries that follow keep flowing.
                        startRotate(defaulDegrees, 2000, true);

                        tvTempSpeed.setText("");
                        tvTempSpeedDuoi.setText("");

                        handler.postDelayed(new runnableProgress(SpeedTestActivityNew2.this, 100), 500);
                        break;
                    // Upload finished, which is the end of the test. The needle returns to rest
                    // without the listener, so no more entries are read until Test again.
                    case 4:
                        Utils.d("state = 4. end upload");

                        mkUpload.setVisibility(View.GONE);
                        double tempSpeedUpload = 0;
                        int countUpload = 0;
                        for (int i = 0; i < listState.size(); i++) {
                            if (listState.get(i).getState() == 2) {
                                countUpload++;
                                tempSpeedUpload += listState.get(i).getSpeed();
                            }
                        }
                        // Same averaging over the state 2 samples.
                        tvContentUpload.setText(getSpeed_bps(tempSpeedUpload / countUpload));//bps

                        startRotate(defaulDegrees, 2000, false);

                        tvTempSpeed.setText("");
                        tvTempSpeedDuoi.setText("");

                        // Closing sequence: the progress ring and images fade over 1.5 s. Then the
                        // Test again button fades in and the dial and needle fade out. Once the
                        // dial is gone, the thumbnail fades in.
                        handler.postDelayed(new runnableProgress(SpeedTestActivityNew2.this, 100), 500);
                        //cuoi cung, an color layer di de hien content
                        ViewPropertyObjectAnimator.animate(pb).alpha(0F).addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                pb.setVisibility(View.GONE);
                                iv1.setVisibility(View.GONE);
                                iv2.setVisibility(View.GONE);

                                rlTestAgain.setAlpha(0);
                                rlTestAgain.setVisibility(View.VISIBLE);
                                ViewPropertyObjectAnimator.animate(rlTestAgain).alpha(1F).setDuration(1500).start();

                                ViewPropertyObjectAnimator.animate(ivDongHo).alpha(0F).addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        ivDongHo.setVisibility(View.INVISIBLE);
                                        ivKim.setVisibility(View.INVISIBLE);

                                        thumbnail.setVisibility(View.VISIBLE);
                                        ViewPropertyObjectAnimator.animate(thumbnail).alpha(1F).setDuration(1000).start();
                                    }
                                }).setDuration(1000).start();

                                ViewPropertyObjectAnimator.animate(ivKim).alpha(0F).setDuration(1000).start();
                            }
                        }).setDuration(1500).start();

                        ViewPropertyObjectAnimator.animate(iv1).alpha(0.0F).setDuration(1500).start();
                        ViewPropertyObjectAnimator.animate(iv2).alpha(0.0F).setDuration(1500).start();

                        break;
                    // There is no break here, so a failed download also runs every state-6 step:
                    // both results show N/A and the test ends. A download failure never starts the
                    // upload, so no state 6 follows it.
                    case 5:
                        Utils.d("state = 5. fail download");
                        tvContentDownload.setText("N/A");
                    case 6:
                        Utils.d("state = 5. fail upload");
                        tvContentUpload.setText("N/A");

                        // Both loaders are hidden because the test ends here whichever half
                        // failed. The fades match state 4 but use 1-second durations.
                        mkDownload.setVisibility(View.GONE);
                        mkUpload.setVisibility(View.GONE);
                        ViewPropertyObjectAnimator.animate(pb).alpha(0F).addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                pb.setVisibility(View.GONE);
                                iv1.setVisibility(View.GONE);
                                iv2.setVisibility(View.GONE);

                                rlTestAgain.setAlpha(0);
                                rlTestAgain.setVisibility(View.VISIBLE);
                                ViewPropertyObjectAnimator.animate(rlTestAgain).alpha(1F).setDuration(1500).start();

                                ViewPropertyObjectAnimator.animate(ivDongHo).alpha(0F).addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        ivDongHo.setVisibility(View.INVISIBLE);
                                        ivKim.setVisibility(View.INVISIBLE);

                                        thumbnail.setVisibility(View.VISIBLE);
                                        ViewPropertyObjectAnimator.animate(thumbnail).alpha(1F).setDuration(1000).start();
                                    }
                                }).setDuration(1000).start();

                                ViewPropertyObjectAnimator.animate(ivKim).alpha(0F).setDuration(1000).start();
                            }
                        }).setDuration(1000).start();

                        ViewPropertyObjectAnimator.animate(iv1).alpha(0.0F).setDuration(1000).start();
                        ViewPropertyObjectAnimator.animate(iv2).alpha(0.0F).setDuration(1000).start();

                        // Passed without the listener, which ends the state loop as state 4 does.
                        startRotate(defaulDegrees, 2000, false);
                        break;
                    // Download starting: the progress ring is reset to 0. The ring and its images,
                    // which may still be hidden from a previous run's ending, are made visible at
                    // alpha 0 and faded in over one second.
                    case 11:
                        Utils.d("state = 11. bat dau download");
                        mkDownload.setVisibility(View.VISIBLE);

                        pb.setAlpha(0F);
                        iv1.setAlpha(0F);
                        iv2.setAlpha(0F);

                        pb.setVisibility(View.VISIBLE);
                        setProgressBar(0);//bat dau xoay
                        iv1.setVisibility(View.VISIBLE);
                        iv2.setVisibility(View.VISIBLE);

                        ViewPropertyObjectAnimator.animate(pb).alpha(1F).setDuration(1000).start();
                        ViewPropertyObjectAnimator.animate(iv1).alpha(1.0F).setDuration(1000).start();
                        ViewPropertyObjectAnimator.animate(iv2).alpha(1.0F).setDuration(1000).start();


                        startRotate(defaulDegrees, 2000, true);

                        // The ping indicator is hidden here because the first state after ping is
                        // this one, and isPinging may still let its fade loop run until the
                        // current fade ends.
                        ivPing1.setVisibility(View.GONE);
                        tvPinging.setVisibility(View.GONE);
                        ivPing2.setVisibility(View.GONE);

                        ivDongHo.setAlpha(0.0F);//vi mac dinh ivKim la 0. lan dau tien test, ivKim hien ra
                        ivKim.setAlpha(0.0F);

                        ivDongHo.setVisibility(View.VISIBLE);//vi mac dinh ivKim la 0. lan dau tien test, ivKim hien ra
                        ivKim.setVisibility(View.VISIBLE);

                        ViewPropertyObjectAnimator.animate(ivDongHo).alpha(1F).setDuration(1500).start();
                        ViewPropertyObjectAnimator.animate(ivKim).alpha(1F).setDuration(1500).start();

                        break;
                    // Upload starting: show its loader and reset the ring. The dial is already
                    // visible from state 11.
                    case 22:
                        Utils.d("state = 22. bat dau upload");

                        mkUpload.setVisibility(View.VISIBLE);
                        setProgressBar(0);//xoay progress khi bat dau upload
                        startRotate(defaulDegrees, 2000, true);
                        break;
                    default:
                        break;
                }

                // The index is advanced only after a state is handled. The empty-list branch above
                // leaves it unchanged, so the same position is checked again on the next poll.
                currentPositionState++;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Starts every needle swing after the first from oldDegrees, then records toDegrees as the new
     * start. The flag decides whether the swing's end feeds the next listState entry.
     */
    private void startRotate(float toDegrees, int duration, boolean isAddListener) {
        RotateAnimation rotateAnim = new RotateAnimation(oldDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.93617f);
        oldDegrees = toDegrees;
        rotateAnim.setDuration(duration);
        rotateAnim.setFillAfter(true);
        // With no listener, nothing runs when this swing ends, and that is how the display loop
        // stops.
        if (isAddListener) rotateAnim.setAnimationListener(animationListener);
        else Utils.d("ket thuc animation while");
        ivKim.setAnimation(rotateAnim);
        rotateAnim.start();
    }

    /**
     * Measures round-trip time with the device's ping binary. Its result, even an empty one,
     * always leads on to the download task.
     */
    class ping extends AsyncTask<Void, Void, String> {

        /**
         * Runs on the UI thread before the background work, so the blinking indicator starts with
         * the request.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mkPing.setVisibility(View.VISIBLE);
            isPinging = true;
            inPinging();
        }

        /**
         * Sends four echo requests and reads the whole output, which returns once the process
         * closes its stream. Returns an average like "13 ms", or an empty string if no reply time
         * was found or anything threw.
         */
        @Override
        protected String doInBackground(Void... voids) {
            try {
                Process process = Runtime.getRuntime().exec("/system/bin/ping -c 4 google.com");
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                char[] buffer = new char[4096];
                StringBuffer output = new StringBuffer();
                int read;
                while ((read = reader.read(buffer)) > 0) {
                    output.append(buffer, 0, read);
                }
                reader.close();
                String result = output.toString();
                //get ping time
                if (result != null && !result.equals("") && result.contains("time=")) {
                    // Each piece after the first begins with one reply's time. For example,
                    // "…time=12.3 ms…time=14.1 ms" gives 12.3 and 14.1, averaging 13.2 and shown
                    // as "13 ms".
                    String[] tempTime = result.split("time=");
                    // Guards the edge case where splitting drops every piece because nothing
                    // surrounds the marker.
                    if (tempTime.length == 0) {
                        return "";
                    }
                    String[] arrayTime = new String[tempTime.length - 1];

                    float tempTong = 0;
                    for (int i = 0; i < arrayTime.length; i++) {
                        arrayTime[i] = tempTime[i + 1].split(" ")[0];
                        tempTong += Float.valueOf(arrayTime[i]);
                    }

                    // The "0" pattern rounds the average to a whole number of milliseconds.
                    DecimalFormat decimalFormat = new DecimalFormat("0");
                    tempTong = tempTong / arrayTime.length;

                    return decimalFormat.format(tempTong) + " ms";
                }
            } catch (Exception e) {
                Utils.e("error ping speed test: " + e.getMessage());
            }
            return "";
        }

        /**
         * An empty result means the ping failed. The user gets a toast and N/A, but the download
         * still starts.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mkPing.setVisibility(View.GONE);

            if (!s.equals("")) {
                tvContentPing.setText(s);
            } else {
                Toast.makeText(activity, getResources().getString(R.string.speed_test_connect_faile), Toast.LENGTH_SHORT).show();
                tvContentPing.setText("N/A");
            }

            new download().execute();

            // Cleared after the download has been started. The blinking then stops at the end of
            // its current fade.
            isPinging = false;
        }
    }

    /**
     * Downloads the test file to external storage, adding one state-1 sample per second of elapsed
     * time and one for the last partial second, then queues state 3 and starts the upload, or
     * queues state 5 on any exception.
     */
    class download extends AsyncTask<Void, Long, Boolean> {

        /**
         * Queued first, so the display switches to its download layout before any samples arrive.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listState.add(new DAOStateSpeedTest(11));
        }

        /**
         * Streams the test file to a fixed external-storage path, which the upload task reads
         * back. Returns false on any exception, which onPostExecute turns into state 5.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                URL url = new URL(API_SPEED_TEST);
                URLConnection conection = url.openConnection();
                conection.connect();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                OutputStream output = new FileOutputStream("/sdcard/speedtest.zip");

                // Reads up to 512 KiB per call. Any call can return fewer bytes, so the byte
                // counts come from count and not from the buffer size.
                byte data[] = new byte[1024 * 512];
                long speedDownload = 0;
                long total = 0;
                long timeTemp = System.currentTimeMillis();
                int count;
                // speedDownload counts bytes since the last sample, and total counts bytes since
                // the start.
                while ((count = input.read(data)) != -1) {
                    speedDownload += count;
                    total += count;

                    long hieuTime = System.currentTimeMillis() - timeTemp;
                    // Example: 3,000,000 bytes counted when 1,500 ms have passed gives 1.5 s and a
                    // sample of 2,000,000 bytes per second. Dividing by the real elapsed time
                    // corrects for reads that overshoot one second.
                    if (hieuTime >= 1000) {
                        double chia = hieuTime / 1000.0;//doi ra giay
                        speedDownload = (long) (speedDownload / chia);

                        DAOStateSpeedTest daoStateSpeedTest = new DAOStateSpeedTest();
                        daoStateSpeedTest.setState(1);
                        daoStateSpeedTest.setTotal(total);
                        daoStateSpeedTest.setSpeed(speedDownload);
                        // listState is appended from this background thread while the UI thread
                        // reads it in animationListener; the list is synchronized.
                        listState.add(daoStateSpeedTest);

                        // Both counters restart, so the next sample covers only the following
                        // interval.
                        speedDownload = 0;
                        timeTemp = System.currentTimeMillis();
                    }
                    output.write(data, 0, count);
                }
                // Bytes read since the last full second would otherwise never be sampled. For a
                // file that downloads in under a second, this is the only state-1 entry.
                if (speedDownload > 0) addLastSample(1, speedDownload, timeTemp, total);
                output.flush();
                output.close();
                input.close();
                return true;
            } catch (Exception e) {
                Utils.e("Error download file: " + e.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Success queues the download-done state and chains the upload. Failure queues state
            // 5, which ends the test without an upload.
            if (aBoolean) {
                listState.add(new DAOStateSpeedTest(3));
                new upload().execute();
            } else {
                listState.add(new DAOStateSpeedTest(5));
            }
        }
    }

    /**
     * Uploads the file written by the download task as a multipart form, sampling speed once per
     * second from the request body's progress callbacks, and once for the last partial second.
     */
    class upload extends AsyncTask<Void, Long, Boolean> {
        /**
         * speed and total are updated by the progress callback while the request is being written.
         * timeTemp marks the start of the current one-second interval.
         */
        private double speed = 0;
        private long total = 0;

        private long timeTemp = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listState.add(new DAOStateSpeedTest(22));
        }

        /**
         * Sends the downloaded file back to the same URL. A missing file returns false straight
         * away, which becomes state 6.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            File fileUpload = new File("/sdcard/speedtest.zip");
            if (!fileUpload.exists()) return false;
            else {
                CustomRequestBody requestBody = new CustomRequestBody(MediaType.parse("text/plain"), fileUpload);
                requestBody.setOnUpdateProgress(new CustomRequestBody.onUpdateProgress() {
                    @Override
                    public void onUpdate(long progress) {
                        // Each callback value is added as bytes since the previous call. speed
                        // holds the bytes for the current interval, and total holds the bytes for
                        // the whole upload.
                        speed += progress;
                        total += progress;

                        long hieuTime = System.currentTimeMillis() - timeTemp;
                        if (hieuTime >= 1000) {
                            double chia = hieuTime / 1000.0;//doi ra giay
                            // Turns the interval's bytes into bytes per second. For example,
                            // 600,000 bytes over 1,200 ms gives 500,000.
                            speed = speed / chia;

                            DAOStateSpeedTest daoStateSpeedTest = new DAOStateSpeedTest();
                            daoStateSpeedTest.setState(2);
                            daoStateSpeedTest.setSpeed(speed);
                            daoStateSpeedTest.setTotal(total);
                            listState.add(daoStateSpeedTest);

                            // The interval restarts only after a sample is queued. Callbacks under
                            // a second apart keep adding to the same interval.
                            speed = 0;
                            timeTemp = System.currentTimeMillis();
                        }
                    }
                });
                try {
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("abc", "speedtest.zip", requestBody)
                            .build();
                    Request request = new Request.Builder()
                            .url(API_SPEED_TEST)
                            .post(formBody)
                            .build();

                    // Connect, write and read timeouts of 10 s each. A stalled upload throws and
                    // ends as state 6.
                    OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
                    // The interval clock starts just before the call, so the first sample measures
                    // from when sending begins.
                    timeTemp = System.currentTimeMillis();
                    // The response is not examined, so any completed call counts as success; only
                    // an exception leads to state 6. It is closed at once.
                    okHttpClient.newCall(request).execute().close();
                    // Samples the bytes sent since the last full second, as the download task
                    // does.
                    if (speed > 0) addLastSample(2, speed, timeTemp, total);

                    return true;
                } catch (Exception e) {
                    Utils.e("error upload audio file: " + e.getMessage());
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Either result is queued for the UI loop. State 4 and state 6 both end the test
            // display.
            if (aBoolean) listState.add(new DAOStateSpeedTest(4));
            else listState.add(new DAOStateSpeedTest(6));
        }
    }

    /**
     * Adds the sample of the last partial second: the bytes moved since timeTemp over the time
     * they took, as the per-second samples are.
     */
    private void addLastSample(int state, double bytes, long timeTemp, long total) {
        // The floor of 1 ms keeps the divisor above zero when the interval has barely begun. For
        // example, 250,000 bytes over 250 ms gives 0.25 s and 1,000,000 per second.
        double chia = Math.max(System.currentTimeMillis() - timeTemp, 1) / 1000.0;//doi ra giay
        DAOStateSpeedTest daoStateSpeedTest = new DAOStateSpeedTest();
        daoStateSpeedTest.setState(state);
        daoStateSpeedTest.setTotal(total);
        daoStateSpeedTest.setSpeed(bytes / chia);
        listState.add(daoStateSpeedTest);
    }

    /**
     * Scales by 1024 per step and stops at the first step below 1024, using two decimals for every
     * unit above the lowest. Example: 1,500,000 gives 1464.84 in the first step, which is not
     * below 1024, so it scales again to 1.43 in the mbps unit.
     */
    private String getSpeed_bps(double bit) {
        String result = "";
        // Anything under 1024 is shown as a flat "0" in the kbps unit, with no separator.
        // runnableTempSpeed then shows that text whole.
        if (bit < 1024) {
            result = "0 " + getResources().getString(R.string.speed_test_connect_kbps);
        } else {
            double tempKb = bit / 1024;
            if (tempKb < 1024) {
                result = decimalFormat.format(tempKb) + " " + getResources().getString(R.string.speed_test_connect_kbps);
            } else {
                double tempMb = tempKb / 1024;
                if (tempMb < 1024) {
                    result = decimalFormat.format(tempMb) + " " + getResources().getString(R.string.speed_test_connect_mbps);
                } else {
                    double tempgb = tempMb / 1024;
                    result = decimalFormat.format(tempgb) + " " + getResources().getString(R.string.speed_test_connect_gbps);
                }
            }
        }
        return result;
    }

    /**
     * Used at states 11 and 22 to send the ring back to 0 at once. The later values are set
     * through the delayed runnableProgress.
     */
    private void setProgressBar(int progress) {
        try {
            ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", progress);
            animation.setDuration(500);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        } catch (Exception e) {
            Utils.e("error setprogress bar speed test: " + e.getMessage());
        }
    }

    //random
    private Random random = new Random();
    /**
     * Formats scaled speeds with two decimals. The separator follows the default locale, which is
     * why runnableTempSpeed checks for both "." and ",". The random field above supplies that
     * runnable's flicker digits.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");
}
