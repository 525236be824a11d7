package com.cyriren.passwifi.global;

/**
 * Called when a background job or a connection attempt has succeeded.
 */
public interface CallbackSuccess {
    /**
     * Carries no result, so the receiver re-reads whatever state it shows.
     */
    void onSuccess();
}
