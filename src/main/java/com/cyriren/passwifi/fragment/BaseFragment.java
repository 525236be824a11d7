package com.cyriren.passwifi.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyriren.passwifi.activity.BaseActivity;

/**
 * Base of the app's fragments. Subclasses inflate their layout into view once and keep it;
 * onCreateView here returns that view. activity is set on attach, before onCreate.
 */
public class BaseFragment extends Fragment {
    protected View view;
    protected BaseActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to an activity that is
        // not a BaseActivity.
        activity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null, which means no UI, while a subclass has not set view yet.
        return view;
    }

    public BaseActivity getActivityApp() {
        return activity;
    }
}
