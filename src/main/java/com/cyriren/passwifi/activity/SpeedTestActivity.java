/*
 * Loads a speed test page in a WebView. A progress bar shows while the page loads, and if the page
 * fails an error text replaces it. A closable thumbnail appears once the page url contains
 * "result". onPageStarted clears isError, the error callbacks set it, and onPageFinished reads it
 * to choose between the error text and the page. On success, onPageFinished starts the waitingAds
 * poll through the shared handler, and that poll runs again every second until it shows the
 * thumbnail or the activity is destroyed. onDestroy drops pending posts before tearing down the
 * WebView, and the right action bar item reloads the page.
 */
package com.cyriren.passwifi.activity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyriren.passwifi.ads.Thumbnail;
import com.cyriren.passwifi.customview.BaseActionbar;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

public class SpeedTestActivity extends BaseActivity {
    private final String API_SPEED_TEST = "http://speedtest.example";
    private WebView wvSpeed;
    private TextView tvError;
    private ProgressBar pbWv;
    /**
     * Set by the error callbacks during a load and read once in onPageFinished. It is cleared at
     * each page start, so a refresh after a failure can still show the page.
     */
    private boolean isError = false;
    private Thumbnail thumbnail;
    private ImageView ivClose;
    /**
     * True once the thumbnail has been shown, which stops the poll from rescheduling itself.
     */
    private boolean isShowThumbnail = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speed_test_layout);

        BaseActionbar actionbar = (BaseActionbar) findViewById(R.id.actionbar);
        actionbar.setOnActionFromBaseActionbar(new BaseActionbar.onActionFromBaseActionbar() {
            @Override
            public void onClickMenuRight() {
                refresh();
            }

            @Override
            public void onClickMenuLeft() {
                onBackPressed();

            }

            @Override
            public void onClickMenuRight2() {

            }

            @Override
            public void onSearch(String s) {
            }
        });

        wvSpeed = (WebView) findViewById(R.id.wvSpeed);
        tvError = (TextView) findViewById(R.id.tvErrorWv);
        pbWv = (ProgressBar) findViewById(R.id.pbWv);
        thumbnail = (Thumbnail) findViewById(R.id.thumbnailMain);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivClose.setVisibility(View.GONE);
                thumbnail.setVisibility(View.GONE);
            }
        });
        wvSpeed.getSettings().setJavaScriptEnabled(true);

        wvSpeed.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Utils.e("error wv speed");
                // A failed image or script of a loaded page is not an error of the page.
                if (request.isForMainFrame()) isError = true;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Utils.e("error wv speed");
                if (request.isForMainFrame()) isError = true;
            }

            // SSL errors and the older error callback mark the load as failed with no main-frame
            // check, unlike the two callbacks above.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                Utils.e("error wv speed");
                isError = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Utils.e("error wv speed");
                isError = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Utils.d("onPageFinished wv speed");

                // Both branches hide the progress bar, but only a load without errors shows the
                // page.
                if (isError) {
                    pbWv.setVisibility(View.GONE);
                    tvError.setVisibility(View.VISIBLE);
                    wvSpeed.setVisibility(View.GONE);
                } else {
                    pbWv.setVisibility(View.GONE);
                    tvError.setVisibility(View.GONE);
                    wvSpeed.setVisibility(View.VISIBLE);
                    // Any earlier poll is dropped before posting, so repeated page finishes, such
                    // as after a refresh, keep a single poll chain.
                    handler.removeCallbacksAndMessages(null);
                    handler.post(waitingAds);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each load starts with a clean error state.
                isError = false;
                Utils.d("onPageStarted wv speed");
                pbWv.setVisibility(View.VISIBLE);
                tvError.setVisibility(View.GONE);
                wvSpeed.setVisibility(View.GONE);
            }
        });

        wvSpeed.loadUrl(API_SPEED_TEST);
    }

    /**
     * The handler is created along with the activity on the main thread, so waitingAds runs there
     * and may touch views.
     */
    Handler handler = new Handler();
    // polls the page url every second and shows the thumbnail once the result page is open
    Runnable waitingAds = new Runnable() {
        @Override
        public void run() {
             // After onDestroy, a run that still fires neither touches the views nor reschedules.
             if(!isDestroy){
                 try {
                     // getUrl can be null before any page has loaded, which makes contains throw.
                     // The empty catch swallows that, and the poll tries again a second later.
                     String url=wvSpeed.getUrl();
                     Utils.d("url wvSpeed: "+url);
                     if(url.contains("result")){
                         if(!isShowThumbnail){
                             isShowThumbnail=true;
                             thumbnail.setVisibility(View.VISIBLE);
                             ivClose.setVisibility(View.VISIBLE);
                         }
                     }else{
                         // This branch is reached only on a new chain started by onPageFinished,
                         // for example after a refresh. Clearing the flag there lets the next
                         // result page show the thumbnail again.
                         if(isShowThumbnail){
                             isShowThumbnail=false;
                         }
                     }

                 }catch (Exception ex){

                 }
                 // Polling stops once the thumbnail is shown, and only onPageFinished starts a new
                 // chain.
                 if(!isShowThumbnail){
                     handler.postDelayed(this,1000);
                 }
             }
        }
    };

    private boolean isDestroy=false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Utils.d("onDestroy");
            // Pending posts are cleared before isDestroy is set and the WebView is dropped, so a
            // queued poll cannot run against the destroyed view.
            handler.removeCallbacksAndMessages(null);
            isDestroy=true;
            destroyWebView();
        } catch (Exception ex) {

        }
    }

    /**
     * Loads a blank page, pauses the view and its timers, destroys it, and then nulls the field.
     * It must therefore come last in the activity's life, as it does in onDestroy.
     */
    public void destroyWebView() {
        wvSpeed.clearHistory();
        wvSpeed.clearCache(true);
        wvSpeed.loadUrl("about:blank");
        wvSpeed.onPause();
        wvSpeed.removeAllViews();
        wvSpeed.destroyDrawingCache();
        wvSpeed.pauseTimers();
        wvSpeed.destroy();
        wvSpeed = null;
    }

    /**
     * Reloading goes through onPageStarted again, which clears isError and shows the progress bar.
     */
    public void refresh() {
        wvSpeed.loadUrl(API_SPEED_TEST);
    }

}
