/*
 * Chrome client for a SocNetView whose progress callback is left empty, so page-load progress
 * triggers no action.
 */
package ru.caldevel.transport;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class SocNetChromeClient extends WebChromeClient {

    final SocNetView view;

    /** Конструктор класса. */
    SocNetChromeClient(final SocNetView viewArg) {
        view = viewArg;
    }

    @Override
    public void onProgressChanged(final WebView webView, final int newProgress) {
    }

}
