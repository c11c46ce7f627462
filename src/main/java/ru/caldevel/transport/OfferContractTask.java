/*
 * Asks the server for info under the current session and loads the public offer contract page into
 * the offer WebView. The contract address is the url of the first category named exactly "deal". A
 * server error, a parse failure or a missing deal category each ends in an alert instead.
 */
package ru.caldevel.transport;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfferContractTask extends ApiTask {

    final OfferActivity activity;

    protected OfferContractTask(OfferActivity activity, Context context,
            String progressText) {
        super(context, progressText);
        this.activity = activity;
    }

    @Override
    public final String runRequest(String... params) {
        return super.runRequest("getInfo.do", "sessionId", BM_App.getSessionId(),
                "isMobile", "true");
    }

    @Override
    public final void onResult(String resText) {
        super.onResult(resText);

        if (resText.startsWith("h:")) {
            TransportHelper.showAlertDialogWithCancel(activity,
                    "Внимание", resText,
                    "ОК", false);
        } else {
            String url = null;

            try {
                JSONObject json = new JSONObject(resText);
                // getJSONArray and getJSONObject throw on a missing array or a non-object entry
                // before a match. The empty catch then leaves url null, and the alert below
                // reports it.
                JSONArray categories = json.getJSONArray("categories");

                for (int i = 0; i < categories.length(); i++) {
                    // Example: categories [{name:"news"}, {name:"deal", url:U}] matches at i = 1
                    // and sets url to U.
                    if (categories.getJSONObject(i).optString("name")
                            .contentEquals("deal")) {
                        url = categories.getJSONObject(i).optString("url");
                        break;
                    }
                }
            } catch (JSONException x) {
            }

            if (url == null) {
                TransportHelper.showAlertDialogWithIntent(activity,
                        "Внимание",
                        "Ошибка получения адреса договора оферты",
                        "ОК", false,
                        true, null);
            } else {
                activity.offerWebView.loadUrl(url);
            }
        }
    }
}
