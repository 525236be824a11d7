/*
 * Shows daily data usage for the last 30 days as a list, plus totals for all, wifi and mobile
 * traffic. onCreateView inflates the layout once and keeps it in the inherited view field. It
 * wires the list to an adapter that shares the listItem instance, then calls loadData. loadData
 * builds one summed item per day on a background thread. It then hands the finished list to the UI
 * thread, which refills listItem, refreshes the adapter and writes the three totals.
 */
package com.cyriren.passwifi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.adapter.DataUsageAllDayAdapter;
import com.cyriren.passwifi.traffic.database.AppDataUsageDayItem;
import com.cyriren.passwifi.traffic.database.DBHelper;
import com.cyriren.passwifi.util.TimeDayUtil;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

import java.util.ArrayList;

public class DataUsageAllDayFragment extends BaseFragment {

	private TextView tvAll, tvMobile, tvWifi;

	private ListView listView;

	/**
	 * The adapter reads this same list instance, and it is only changed on the UI thread. It is
	 * cleared and refilled rather than replaced, so the adapter keeps seeing it.
	 */
	private ArrayList<AppDataUsageDayItem> listItem;

	private DataUsageAllDayAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and reused. On later calls it is only detached from its old
		// parent so it can be attached again. A null parent throws a NullPointerException, which
		// is silently ignored.
		if (view == null) {
			activity = (MainActivity) getActivity();
			view = inflater.inflate(R.layout.datausage_allday_layout_new, null);
			setupLayout();
			setupValue();
			setupListener();
			loadData();
		} else {
			try {
				((ViewGroup) view.getParent()).removeView(view);
			} catch (Exception e) {
			}
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void setupLayout() {
		listView = (ListView) view
				.findViewById(R.id.datausage_allday_listview);
		tvAll = (TextView) view.findViewById(R.id.tvAll);
		tvMobile = (TextView) view.findViewById(R.id.tvAllMobile);
		tvWifi = (TextView) view.findViewById(R.id.tvAllWifi);
	}

	private void setupValue() {
		listItem = new ArrayList<AppDataUsageDayItem>();
		adapter = new DataUsageAllDayAdapter(activity, listItem);
		listView.setAdapter(adapter);
	}

	private void setupListener() {
	}

	/**
	 * Load du lieu
	 */
	public void loadData() {
		new Thread() {
			@Override
			public void run() {
				// tinh toan thoi gian
				int myTime = (int) (System.currentTimeMillis() / 1000);
				int myDateNow = TimeDayUtil.getDateFromTimestamp(myTime);

				final ArrayList<AppDataUsageDayItem> listAll = new ArrayList<AppDataUsageDayItem>();
				DBHelper database = activity.getWifiApplication().getDatabase();
				// Walks back one 86400-second step per day from myDateNow. For example, i = 0
				// gives myDateNow and i = 29 gives myDateNow - 2505600, so the list holds 30
				// items, newest first.
				for (int i = 0; i < 30; i++) {
					int dayFirst = myDateNow - 86400 * i;
					int dayLast = dayFirst; // start & last bao gio cungf la 1
											// ngay
					ArrayList<AppDataUsageDayItem> listAppCacheDay = database
							.getListItem(0, dayFirst, dayLast);
					// Each day starts from a fresh item whose total and mobile download and upload
					// fields add up every row returned for that day. A day with no rows still adds
					// an item, with those fields left as created.
					AppDataUsageDayItem item = new AppDataUsageDayItem();
					item.setTime_date(dayFirst);

					for (int k = 0; k < listAppCacheDay.size(); k++) {
						item.setTotal_download_day(item
								.getTotal_download_day()
								+ listAppCacheDay.get(k)
										.getTotal_download_day());
						item.setTotal_upload_day(item.getTotal_upload_day()
								+ listAppCacheDay.get(k).getTotal_upload_day());

						item.setTotal_mobile_download_day(item
								.getTotal_mobile_download_day()
								+ listAppCacheDay.get(k)
										.getTotal_mobile_download_day());
						item.setTotal_mobile_upload_day(item
								.getTotal_mobile_upload_day()
								+ listAppCacheDay.get(k)
										.getTotal_mobile_upload_day());
					}
					listAll.add(item);
				}

				// load len UI
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The totals are summed from the refreshed 30-day list, so they cover the
						// same window the list shows.
						listItem.clear();
						listItem.addAll(listAll);
						adapter.notifyDataSetChanged();

						int dataAll = 0, dataWifi = 0, dataMobile = 0;
						for (int i = 0; i < listItem.size(); i++) {
							AppDataUsageDayItem item = listItem.get(i);
							dataAll += item.getTotal_down_up_day();
							dataWifi += item.getTotal_wifi_down_up_day();
							dataMobile += item.getTotal_mobile_down_up_day();
						}

						tvAll.setText(Utils.getStringData(dataAll));
						tvWifi.setText(Utils.getStringData(dataWifi));
						tvMobile.setText(Utils.getStringData(dataMobile));
					}
				});
			}
		}.start();
	}

}
