/*
 * Watches a SocNetView's page loads for its completion URL. The first matching load, caught in
 * either onPageStarted or shouldOverrideUrlLoading, marks the view completed. It then injects a
 * script that hands the page's HTML to the object exposed under SocNetView.jsInterfaceName. Load
 * errors and arrival at the redirect URL are reported through the view's callback.
 */
package ru.caldevel.transport;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class SocNetWebViewClient extends WebViewClient {

    final SocNetView view;

    /** Конструктор класса (перехватчик HTML-страницы). */
    SocNetWebViewClient(final SocNetView viewArg) {
        view = viewArg;
    }

    @Override
    public void onPageStarted(final WebView webView, final String url,
            final Bitmap favicon) {
        if (!view.completed) {
            // Matching is a case-insensitive substring test, so a completion URL followed by query
            // parameters still counts. While view.completed is true, this override does nothing,
            // not even the superclass call.
            if (url.toLowerCase().contains(view.completeUrl.toLowerCase())) {
                /*
                 * "Завершающий" адрес из авторизации в соц. сети обнаружен
                 * впервые. Начинаем парсить полученный HTML-код.
                 */
                SocNetView.markCompleted(view);
                // The javascript: URL calls processHTML with the innerHTML of the first html
                // element, which is the page's markup without the html tag itself.
                webView.loadUrl(String.format(
                        "javascript:window.%s.processHTML(document."
                                + "getElementsByTagName('html')[0].innerHTML);",
                        SocNetView.jsInterfaceName));
            } else {
                super.onPageStarted(webView, url, favicon);
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView,
            final String url) {

        // Returning true keeps the WebView from loading the completion URL itself. Any other URL
        // gets the superclass result.
        boolean result = true;

        if (!view.completed
                && url.toLowerCase().contains(view.completeUrl.toLowerCase())) {

            /*
             * "Завершающий" адрес из авторизации в соц. сети обнаружен
             * впервые. Начинаем парсить полученный HTML-код.
             */
            SocNetView.markCompleted(view);
            webView.loadUrl(String.format(
                    "javascript:window.%s.processHTML(document."
                            + "getElementsByTagName('html')[0].innerHTML);",
                    SocNetView.jsInterfaceName));
        } else {
            result = super.shouldOverrideUrlLoading(webView, url);
        }

        return result;
    }

    @Override
    public void onReceivedError(final WebView webView, final int errorCode,
            final String description, final String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        view.callback.onPageFailed();
    }

    @Override
    public void onReceivedSslError(final WebView webView,
            final SslErrorHandler handler, final SslError error) {
        super.onReceivedSslError(webView, handler, error);
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
        super.onPageFinished(webView, url);

        // The null check makes the loaded-page notice optional for views without a callback.
        if (url.toLowerCase().contains(view.redirectUrl.toLowerCase())
                && view.callback != null) {
            view.callback.onPageLoaded();
        }
    }

}
