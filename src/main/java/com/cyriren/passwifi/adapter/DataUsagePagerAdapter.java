/*
 * Supplies the four data-usage pages (mobile, wifi, total and detail) to a ViewPager, keyed by the
 * DataUsageFragment.TAB_* constants. Each page fragment is created once in getItem and kept in a
 * field, so onPageSelected and the getters reach that same instance. The owner calls
 * onPageSelected on a page change, which refreshes that page's list or reloads the detail data.
 * Titles come from string resources through the owning DataUsageFragment.
 */
package com.cyriren.passwifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cyriren.passwifi.fragment.DataUsageAllDayFragment;
import com.cyriren.passwifi.fragment.DataUsageFragment;
import com.cyriren.passwifi.fragment.DataUsageFragmentMobile;
import com.cyriren.passwifi.fragment.DataUsagePagerFragment;
import com.vmb.wifipassword.view2017.R;

public class DataUsagePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page count; getItem and getPageTitle handle one TAB_* case per page, and any other position
     * yields null.
     */
    private static final int NUMBER_PAGER = 4;

    private DataUsagePagerFragment fragmentWifi, fragmentAll;
    private DataUsageFragmentMobile fragmentMobileNew;
    private DataUsageAllDayFragment fragmentDetail;
    private DataUsageFragment dataUsageFragment;

    public DataUsagePagerAdapter(FragmentManager fm, DataUsageFragment dataUsageFragment) {
        super(fm);
        this.dataUsageFragment = dataUsageFragment;
    }

    @Override
    public int getCount() {
        return NUMBER_PAGER;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An unmatched position returns a null title.
        String strTitle = null;
        switch (position) {
            case DataUsageFragment.TAB_MOBILE:
                strTitle = dataUsageFragment.getString(R.string.mobile);
                break;
            case DataUsageFragment.TAB_WIFI:
                strTitle = dataUsageFragment.getString(R.string.wifi);
                break;
            case DataUsageFragment.TAB_ALL:
                strTitle = dataUsageFragment.getString(R.string.total);
                break;
            case DataUsageFragment.TAB_DETAIL:
                strTitle = dataUsageFragment.getString(R.string.fragment_statistic_detail);
                break;

            default:
                break;
        }

        return strTitle;
    }

    /**
     * Not an adapter override; the owner forwards page changes here. The fragment fields start
     * null, so getItem must already have created the selected page; only the detail case is
     * guarded by try/catch.
     */
    public void onPageSelected(int position) {
        switch (position) {
            case DataUsageFragment.TAB_MOBILE:
                fragmentMobileNew.getAdapter().notifyDataSetChanged();
                break;
            case DataUsageFragment.TAB_WIFI:
                fragmentWifi.getAdapter().notifyDataSetChanged();
                break;
            case DataUsageFragment.TAB_ALL:
                fragmentAll.getAdapter().notifyDataSetChanged();
                break;
            case DataUsageFragment.TAB_DETAIL:
                try {
                    // Any exception thrown by loadData is ignored.
                    fragmentDetail.loadData();
                } catch (Exception e) {

                }

                break;
            default:
                break;
        }
    }

    /**
     * Caching in fields means a position always returns the same fragment instance for the
     * adapter's lifetime, even if the pager asks for it again.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case DataUsageFragment.TAB_MOBILE:
                if (fragmentMobileNew == null) {
                    // The mobile, wifi and all pages receive the owning fragment and their own
                    // position.
                    fragmentMobileNew = new DataUsageFragmentMobile(dataUsageFragment, position);
                }
                return fragmentMobileNew;
            case DataUsageFragment.TAB_WIFI:
                if (fragmentWifi == null) {
                    fragmentWifi = new DataUsagePagerFragment(dataUsageFragment, position);
                }
                return fragmentWifi;
            case DataUsageFragment.TAB_ALL:
                if (fragmentAll == null) {
                    fragmentAll = new DataUsagePagerFragment(dataUsageFragment, position);
                }
                return fragmentAll;
            case DataUsageFragment.TAB_DETAIL:
                if (fragmentDetail == null) {
                    fragmentDetail = new DataUsageAllDayFragment();
                }
                return fragmentDetail;

            default:
                break;
        }

        return null;
    }

    public DataUsagePagerFragment getFragmentAll() {
        return fragmentAll;
    }

    public DataUsageFragmentMobile getFragmentMobile() {
        return fragmentMobileNew;
    }

    public DataUsagePagerFragment getFragmentWifi() {
        return fragmentWifi;
    }

    public DataUsageAllDayFragment getFragmentDetail() {
        return fragmentDetail;
    }

}
