package ru.caldevel.transport;

/** Коллбэк событий WebView. */
public interface SocNetCallback {
    /**
     * Вызывается, когда страница загружена в представление.
     */
    void onPageLoaded();
    /** Вызывается в случае ошибки загрузки страницы. */
    void onPageFailed();
}
