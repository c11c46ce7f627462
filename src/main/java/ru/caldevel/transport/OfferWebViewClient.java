/*
 * Shows an alert when the offer agreement page fails to load in the web view, after the default
 * error handling runs. The dialog gets no intent to start.
 */
package ru.caldevel.transport;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class OfferWebViewClient extends WebViewClient {
    final OfferActivity activity;

    OfferWebViewClient(OfferActivity a) {
        activity = a;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        TransportHelper.showAlertDialogWithIntent(activity, "Внимание",
                "Ошибка загрузки договора оферты", "ОК", false, true, null);
    }

}
