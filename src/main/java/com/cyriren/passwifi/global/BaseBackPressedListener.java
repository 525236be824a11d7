/*
 * Handles a back press by popping the top fragment off a caller-owned stack and showing the new
 * top in the container view, with back fade animations. The stack is changed in place, so the
 * caller sees the pop.
 */
package com.cyriren.passwifi.global;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cyriren.passwifi.fragment.BaseFragment;
import com.vmb.wifipassword.view2017.R;

import java.util.Stack;

public class BaseBackPressedListener implements OnBackPressedListener {

    private FragmentManager fragmentManager;
    private Stack<BaseFragment> stackFragment;
    private View view;

    public BaseBackPressedListener(FragmentManager fragmentManager, Stack<BaseFragment> stackFragment, View view) {
        this.fragmentManager = fragmentManager;
        this.stackFragment = stackFragment;
        this.view = view;
    }

    @Override
    public void doBack() {
        try {
            // Needs at least two entries, so the root fragment is never popped; with a null stack
            // or one entry, back does nothing here.
            if (stackFragment != null && stackFragment.size() > 1) {
                stackFragment.pop();

                Fragment fragment = stackFragment.peek();

                FragmentTransaction transaction = fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fragment_back_fade_in, R.anim.fragment_back_fade_out);

                transaction.replace(view.getId(), fragment);
                // The stack records history instead of the FragmentManager back stack, so this
                // replace is kept off it.
                transaction.disallowAddToBackStack();
                transaction.commit();
            }
        } catch (Exception e) {

        }
    }
}
