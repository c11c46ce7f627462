package ru.bm.transport.fragments;

/**
 * Callbacks for profile screens: loading state, login, logout, save, error, remote purchase and
 * finish.
 */
public interface ProfileCallbacks {

    public void setLoading(boolean value);

    public void onLoginSuccess();

    public void onLogout();

    public void onSaveSuccess();


    public void onError();

    public void openRemotePurchase();

    public void onFinish();
}
