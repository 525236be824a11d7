package com.cyriren.passwifi.global;

/**
 * Back handling that an activity delegates to, e.g. to walk its own fragment stack.
 */
public interface OnBackPressedListener {
    /**
     * Carries no result; the delegate alone decides what back does.
     */
    void doBack();
}
