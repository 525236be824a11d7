/*
 * Shows saved Wi‑Fi networks behind a root check, with a live download and upload readout and a
 * search filter. onCreate builds the views, creates the two lists and the adapter, and registers a
 * bandwidth callback on the shared ThreadUpdateBandwidth. After 500 ms it decides from a stored
 * preference whether to load. Loading runs FindWifiPass on its own thread over both lists, and its
 * success callback refreshes the adapter on the UI thread. search rebuilds listShowWifi from
 * listNetworks, so listNetworks is the full set and listShowWifi is the subset the adapter shows.
 */
package com.cyriren.passwifi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyriren.passwifi.adapter.WifiPassAdapter;
import com.cyriren.passwifi.ads.AdsFullScreen;
import com.cyriren.passwifi.customview.BaseActionbar;
import com.cyriren.passwifi.global.CallbackSuccess;
import com.cyriren.passwifi.model.NetworkModel;
import com.cyriren.passwifi.util.DeviceUtil;
import com.cyriren.passwifi.util.FindWifiPass;
import com.cyriren.passwifi.util.NetworkParser;
import com.cyriren.passwifi.util.RootUtil;
import com.cyriren.passwifi.util.SharedPreferencesGlobalUtil;
import com.cyriren.passwifi.util.ThreadUpdateBandwidth;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

import java.util.ArrayList;

public class WifiPassActivity extends BaseActivity {
	private View layoutNotRoot, btnHelpNotRoot;
	private BaseActionbar actionbar;
	/**
	 * listNetworks holds every network found; listShowWifi is the same object handed to the
	 * adapter, so it is cleared and refilled in place rather than reassigned.
	 */
	private ArrayList<NetworkModel> listNetworks, listShowWifi;
	private WifiPassAdapter adapter;
	private ListView listView;
	private TextView tvWifiName, tvDown, tvUp;
	private ProgressBar pb ;
	/**
	 * Kept as a field so onDestroy can remove the exact instance that setupValue added.
	 */
	private ThreadUpdateBandwidth.CallbackBandwidth callbackBandwidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_pass_layout);

		setupLayout();

		setupValue();

		setupListener();

		// The Handler is created on the main thread, so loadPassWifiLocal runs on the UI thread
		// 500 ms after the views and listeners are set up.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadPassWifiLocal();
			}
		}, 500);

	}

	private void setupLayout() {
		actionbar = (BaseActionbar) findViewById(R.id.actionbar);
		actionbar.getIvRight().setPadding(Utils.genpx(activity, 15), Utils.genpx(activity, 15), Utils.genpx(activity, 15),
				Utils.genpx(activity, 15));
		// The search icon stays hidden until a root check passes and loading starts.
		actionbar.getIvRight().setVisibility(View.GONE);

		layoutNotRoot = findViewById(R.id.wifi_pass_layout_not_root);
		btnHelpNotRoot = findViewById(R.id.wifi_pass_btn_not_root_help);
		listView = (ListView) findViewById(R.id.wifi_pass_listview);
		tvWifiName = (TextView) findViewById(R.id.tvWifi_name);
		tvDown = (TextView) findViewById(R.id.tvHome_down);
		tvUp = (TextView) findViewById(R.id.tvHome_up);
		pb = (ProgressBar)findViewById(R.id.pb);
	}

	private void setupValue() {
		listNetworks = new ArrayList<>();
		listShowWifi = new ArrayList<>();
		adapter = new WifiPassAdapter(activity, listShowWifi);
		listView.setAdapter(adapter);

		tvWifiName.setText(DeviceUtil.getWifiName(activity));

		ThreadUpdateBandwidth threadUpdateBandwidth = ThreadUpdateBandwidth.getInstance(activity);
		callbackBandwidth = new ThreadUpdateBandwidth.CallbackBandwidth() {

			@Override
			public void update(String strDown, String strUp) {
				// update may be called from the bandwidth thread, so view changes are posted to
				// the UI thread; any exception while setting the texts is swallowed.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							tvWifiName.setText(DeviceUtil.getWifiName(activity));

							tvDown.setText(strDown);
							tvUp.setText(strUp);
						} catch (Exception e) {
						}
					}
				});
			}
		};
		threadUpdateBandwidth.addCallbackBandwidth(callbackBandwidth);
		// ThreadUpdateBandwidth is a shared instance. The callback is added on every creation and
		// removed in onDestroy; start() runs only if the thread is not already running.
		if (!threadUpdateBandwidth.isRunning()) {
			threadUpdateBandwidth.start();
		}
	}

	private void setupListener() {
		actionbar.setOnActionFromBaseActionbar(new BaseActionbar.onActionFromBaseActionbar() {
			
			@Override
			public void onClickMenuRight2() {

			}
			
			@Override
			public void onClickMenuRight() {
				// The right action bar icon toggles the search field.
				actionbar.visibleOrGoneEt();
			}
			
			@Override
			public void onClickMenuLeft() {
				onBackPressed();
			}

			@Override
			public void onSearch(String key) {
				search(key);
			}
		});

		btnHelpNotRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help button ignores the stored flag and runs the root checks again.
				loadPassWifiLocal(true);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AdsFullScreen.showAds(activity);
			}
		});
	}

	/**
	 * A null flag (never checked) or any value other than "true" shows the not-root layout without
	 * probing. When the flag is "true", the checks are repeated so a device that has lost root is
	 * marked "false".
	 */
	private void loadPassWifiLocal() {
		String rootedValue = SharedPreferencesGlobalUtil.getValue(activity, Utils.PREF_KEY_ROOTED);
		if (rootedValue == null) {
			actionbar.getIvRight().setVisibility(View.GONE);
			layoutNotRoot.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		} else {
			if (rootedValue.equals("true")) {
				// da la rooted roi
				// load lay password
				NetworkParser networkParser = new NetworkParser();

				// Both RootUtil and NetworkParser must report root before passwords load; if
				// either fails, "false" is stored so later launches skip the probe.
				if (RootUtil.isDeviceRooted()) {
					if (networkParser.IsRooted()) {
						SharedPreferencesGlobalUtil.setValue(activity, Utils.PREF_KEY_ROOTED, "true");
						layoutNotRoot.setVisibility(View.GONE);
						actionbar.getIvRight().setVisibility(View.VISIBLE);
						// FindWifiPass fills both lists off the UI thread; the progress bar stays
						// visible until onSuccess hides it.
						new FindWifiPass(activity, listNetworks, listShowWifi, new CallbackSuccess() {
							@Override
							public void onSuccess() {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										adapter.notifyDataSetChanged();
										pb.setVisibility(View.GONE);
									}
								});
							}
						}).start();
					} else {
						SharedPreferencesGlobalUtil.setValue(activity, Utils.PREF_KEY_ROOTED, "false");
						actionbar.getIvRight().setVisibility(View.GONE);
						layoutNotRoot.setVisibility(View.VISIBLE);
						pb.setVisibility(View.GONE);
					}
				} else {
					SharedPreferencesGlobalUtil.setValue(activity, Utils.PREF_KEY_ROOTED, "false");
					actionbar.getIvRight().setVisibility(View.GONE);
					layoutNotRoot.setVisibility(View.VISIBLE);
					pb.setVisibility(View.GONE);
				}
			} else {
				actionbar.getIvRight().setVisibility(View.GONE);
				layoutNotRoot.setVisibility(View.VISIBLE);
				pb.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs the root checks without reading the stored flag and saves the outcome, "true" or
	 * "false", for the next onCreate.
	 */
	private void loadPassWifiLocal(boolean b) {
		NetworkParser networkParser = new NetworkParser();

		if (RootUtil.isDeviceRooted()) {
			if (networkParser.IsRooted()) {
				SharedPreferencesGlobalUtil.setValue(activity, Utils.PREF_KEY_ROOTED, "true");
				layoutNotRoot.setVisibility(View.GONE);
				actionbar.getIvRight().setVisibility(View.VISIBLE);
				new FindWifiPass(activity, listNetworks, listShowWifi, new CallbackSuccess() {
					@Override
					public void onSuccess() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
								pb.setVisibility(View.GONE);
							}
						});
					}
				}).start();
			} else {
				SharedPreferencesGlobalUtil.setValue(activity, Utils.PREF_KEY_ROOTED, "false");
				actionbar.getIvRight().setVisibility(View.GONE);
				layoutNotRoot.setVisibility(View.VISIBLE);
				pb.setVisibility(View.GONE);
			}
		} else {
			SharedPreferencesGlobalUtil.setValue(activity, Utils.PREF_KEY_ROOTED, "false");
			actionbar.getIvRight().setVisibility(View.GONE);
			layoutNotRoot.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * Case-insensitive substring filter over SSIDs. For example, the key "home" keeps "MyHome" and
	 * "HOME_5G" and drops "Office". An empty key restores the full list.
	 */
	private void search(String value) {
		if (!value.equals("")) {
			// search
			ArrayList<NetworkModel> tempNetworks = new ArrayList<>();
			tempNetworks.addAll(listNetworks);

			for (int i = 0; i < tempNetworks.size(); i++) {

				if (!tempNetworks.get(i).getSsid().toUpperCase().contains(value.toUpperCase())) {
					// Removing an item shifts later items left, so i-- makes the loop re-check the
					// element now at index i.
					tempNetworks.remove(i--);
				}
			}
			listShowWifi.clear();
			listShowWifi.addAll(tempNetworks);
			adapter.notifyDataSetChanged();
			// Selection index 0 is the first row, so the first match shows.
			listView.setSelection(0);
		} else {
			listShowWifi.clear();
			listShowWifi.addAll(listNetworks);
			adapter.notifyDataSetChanged();
			listView.setSelection(0);
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches this activity's callback from the shared bandwidth thread so it no longer
		// touches these views; the thread is not stopped here.
		ThreadUpdateBandwidth.getInstance(activity).removeCallbackBandwidth(callbackBandwidth);
		super.onDestroy();
	}
}
