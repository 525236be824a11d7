/*
 * Hosts the data usage screen: a tabbed ViewPager with mobile, wifi, all and detail pages, plus a
 * time-range popup menu. The layout is inflated once and reused. setupValue creates the pager
 * adapter, and both loaders reach the pages only through its getters. Each load runs on a new
 * thread that shows the progress bar and fetches a list of per-day app items (today's from
 * DataUsageUtil, older ranges from the database). It then passes the same list to the mobile, wifi
 * and all pages, reloads the detail page and hides the bar again. onStart and the menu choose
 * which loader runs.
 */
package com.cyriren.passwifi.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;

import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.adapter.DataUsagePagerAdapter;
import com.cyriren.passwifi.ads.AdsFullScreen;
import com.cyriren.passwifi.traffic.DataUsageUtil;
import com.cyriren.passwifi.traffic.database.AppDataUsageDayItem;
import com.cyriren.passwifi.util.DeviceUtil;
import com.cyriren.passwifi.util.TimeDayUtil;
import com.cyriren.passwifi.util.Utils;
import com.cyriren.passwifi.view.SlidingTabLayout;
import com.vmb.wifipassword.view2017.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataUsageFragment extends BaseFragment {

	/**
	 * These constants double as ViewPager positions. TAB_DETAIL is compared with the pager's
	 * current item and with the selected page.
	 */
	public static final int TAB_MOBILE = 0;
	public static final int TAB_WIFI = 1;
	public static final int TAB_ALL = 2;
	public static final int TAB_DETAIL = 3;

	private View progressBar;

	/**
	 * Time in milliseconds of the last menu open, close or dismiss, used to ignore menu taps that
	 * come within 400 ms.
	 */
	private long timeClickMenu;

	private MainActivity activity;

	public ViewPager viewPager;

	private SlidingTabLayout slidingTabLayout;

	private ListPopupWindow popupWindowMenu;

	private DataUsagePagerAdapter adapterPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and reused across calls. Later calls only detach the cached view
		// from its previous parent, ignoring any failure such as a null parent.
		if (view == null) {
			activity = (MainActivity) getActivity();
			view = inflater.inflate(R.layout.datausage_layout, null);
			setupLayout();
			setupValue();
			setupListener();
		} else {
			try {
				((ViewGroup) view.getParent()).removeView(view);
			} catch (Exception e) {
			}
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Today's data is refreshed each time the fragment starts, not only on first creation,
		// once the pager has laid out its pages, so the load reaches each page's views.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				loadDataUsageToday();
			}
		});
	}

	private void setupLayout() {
		progressBar = view.findViewById(R.id.datausage_progressbar);
		viewPager = (ViewPager) view.findViewById(R.id.datausage_viewpager);
		// With a limit of 3, up to three pages on each side of the current one are kept alive, so
		// none of the four tabs is torn down while off screen.
		viewPager.setOffscreenPageLimit(3);
		slidingTabLayout = (SlidingTabLayout) view
				.findViewById(R.id.sliding_tabs);
		slidingTabLayout.setCustomTabView(R.layout.tab_indicator,
				R.id.tab_indicator_text);
		slidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(
				activity, R.color.holo_orange_light));
		slidingTabLayout.setDistributeEvenly(true);
	}

	private void setupValue() {
		// setup viewpager
		adapterPager = new DataUsagePagerAdapter(getFragmentManager(), this);
		viewPager.setAdapter(adapterPager);
		slidingTabLayout.setViewPager(viewPager);
	}

	private void setupListener() {
		slidingTabLayout
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						AdsFullScreen.showAds(activity);
						adapterPager.onPageSelected(position);
						if (position == DataUsageFragment.TAB_DETAIL) {
							activity.baseActionbar.getIvRight().setVisibility(
									View.GONE);
						} else {
							activity.baseActionbar.getIvRight().setVisibility(
									View.VISIBLE);
						}
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
	}

	/**
	 * Show menu
	 */
	public void showListMenu(View viewAnchor) {
		// Acts as a toggle: a tap opens the popup, or closes it if it is open. Nothing happens on
		// the detail tab, or within 400 ms of the last open, close or dismiss. This stops a tap
		// that already dismissed the popup from reopening it at once.
		if (viewPager.getCurrentItem() != DataUsageFragment.TAB_DETAIL
				&& System.currentTimeMillis() - timeClickMenu >= 400) {
			if (popupWindowMenu != null) {
				timeClickMenu = System.currentTimeMillis();
				popupWindowMenu.dismiss();
				popupWindowMenu = null;
			} else {
				timeClickMenu = System.currentTimeMillis();
				// khoi tao
				popupWindowMenu = new ListPopupWindow(activity);
				// load data
				List<String> sortList = Arrays.asList(getResources()
						.getStringArray(R.array.data_usage_menu_time));
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.menu_dropdown_item, sortList);
				// set adapter
				popupWindowMenu.setAnchorView(viewAnchor);
				popupWindowMenu.setAdapter(adapter);
				// Set content width
				popupWindowMenu.setWidth((int) (DeviceUtil
						.getWidthScreen(activity) / 2.2f));
				// on item click
				popupWindowMenu
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Positions 1 to 3 are passed on as the loadDataUsageBefore mode.
								// Position 0 reloads today, and that call passes TAB_MOBILE, which
								// is also 0, to the mobile page.
								switch (position) {
								case 0:// today
									AdsFullScreen.showAds(activity);
									loadDataUsageToday();
									break;

								case 1: // yesterday
								case 2: // last week
								case 3: // last month
									AdsFullScreen.showAds(activity);
									loadDataUsageBefore(position);
									break;

								default:
									break;
								}
								// Closing here also clears the reference, so the next showListMenu
								// call builds a new popup instead of dismissing a stale one.
								timeClickMenu = System.currentTimeMillis();
								popupWindowMenu.dismiss();
								popupWindowMenu = null;
							}
						});
				popupWindowMenu
						.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								timeClickMenu = System.currentTimeMillis();
								popupWindowMenu = null;
							}
						});
				// show popup
				popupWindowMenu.show();
			}
		}
	}

	/**
	 * Load du lieu hom nay
	 */
	private void loadDataUsageToday() {
		new Thread() {
			@Override
			public void run() {
				// bat dau load
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});

				// Any failure while fetching or handing data to the pages is swallowed. The
				// progress bar is still hidden afterwards, because the hide step comes after the
				// try block.
				try {
					ArrayList<AppDataUsageDayItem> listAppCacheDay = DataUsageUtil
							.updateCacheDataDay(activity);
					Utils.d("size listAppCacheDay in fragment: "
							+ listAppCacheDay.size());
					// update len UI
					adapterPager.getFragmentAll().loadDataUsage(listAppCacheDay);
					adapterPager.getFragmentMobile().loadDataUsage(
							listAppCacheDay, DataUsageFragment.TAB_MOBILE);
					adapterPager.getFragmentWifi().loadDataUsage(listAppCacheDay);
					adapterPager.getFragmentDetail().loadData();
				} catch (Exception e) {
				}

				// load xong
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		}.start();
	}

	/**
	 * Load du lieu tu sql theo khoang thoi gian
	 * 
	 * @param mode 1: hom qua, 2: 7 ngay, 3: 30 ngay
	 */
	private void loadDataUsageBefore(final int mode) {

		new Thread() {
			@Override
			public void run() {
				// bat dau load
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});

				// tinh toan thoi gian
				int myTime = (int) (System.currentTimeMillis() / 1000);
				int myDateNow = TimeDayUtil.getDateFromTimestamp(myTime);
				// Modes outside 1 to 3 leave both bounds at 0. Mode 2 runs from myDateNow - 604800
				// to myDateNow, and mode 3 from myDateNow - 2592000 to myDateNow, so both ranges
				// end at today's value.
				int dayFirst = 0, dayLast = 0;
				switch (mode) {
				case 1:// yesterday
					dayFirst = myDateNow - 86400;
					dayLast = myDateNow - 86400;
					break;
				case 2:// last week
					dayFirst = myDateNow - 86400 * 7;
					dayLast = myDateNow;
					break;
				case 3: // last month
					dayFirst = myDateNow - 86400 * 30;
					dayLast = myDateNow;
					break;
				}

				try {
					ArrayList<AppDataUsageDayItem> listAppCacheDay = activity
							.getWifiApplication().getDatabase()
							.getListItem(0, dayFirst, dayLast);
					// update len UI
					adapterPager.getFragmentAll()
							.loadDataUsage(listAppCacheDay);
					adapterPager.getFragmentMobile().loadDataUsage(
							listAppCacheDay, mode);
					adapterPager.getFragmentWifi().loadDataUsage(listAppCacheDay);
					adapterPager.getFragmentDetail().loadData();
				} catch (Exception e) {
				}

				// load xong
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		}.start();
	}
}
