package com.cyriren.passwifi.activity;

import android.os.Bundle;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.cyriren.passwifi.global.WifiApplication;
import com.cyriren.passwifi.util.AppIconRequestHandler;
import com.cyriren.passwifi.util.Utils;

/**
 * Base of every screen: keeps itself in activity, the application's default preferences and its one editor,
 * and loads app icons through the application's icon Picasso.
 */
public class BaseActivity extends AppCompatActivity {
    public BaseActivity activity;
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses' anonymous listeners use activity as their Context, for example new
        // Intent(activity, ...).
        activity = this;
        // pref and editor are the application's single instances, so every screen writes through
        // this same editor.
        pref = getWifiApplication().pref;
        editor = getWifiApplication().editor;
    }

    /**
     * Screen tracking set-up. This build sends no analytics, so it only logs the screen shown.
     */
    protected void setupGA() {
        Utils.d("screen: " + getClass().getSimpleName());
    }

    public WifiApplication getWifiApplication() {
        // This cast works only while WifiApplication is the manifest's application class;
        // otherwise it throws ClassCastException.
        return (WifiApplication) getApplication();
    }

    /**
     * Shows the launcher icon of the installed app packageName in imageView.
     */
    public void loadImageIconApp(ImageView imageView, String packageName) {
        // Only the icon Picasso gets this uri: the scheme constant, a colon, then the package
        // name.
        getWifiApplication().getPicassoIconApp()
                .load(AppIconRequestHandler.SCHEME_APP_ICON + ":" + packageName)
                .into(imageView);
    }
}
