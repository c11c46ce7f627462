/*
 * Handles the reply to a social-network link request started by the FB or VK switch. On success
 * the reply is read as JSON: its sessionId replaces the session in BM_App, and SocNetViewActivity
 * opens with the two URLs, the inherited lastSocialNetwork and a calling_activity marker naming
 * this fragment. A result starting with "h:" is shown in an alert instead.
 */
package ru.bm.transport.fragments;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.SocNetViewActivity;
import ru.caldevel.transport.SocialAuthRequest;
import ru.caldevel.transport.TransportHelper;

final class SocialLoginTask extends SocialAuthRequest {
    final EditProfileFragment fragment;

    SocialLoginTask(EditProfileFragment fragment, Context ctx, String msg) {
        super(ctx, msg);
        this.fragment = fragment;
    }

    @Override
    public void onResult(String result) {
        super.onResult(result);
        if (!result.startsWith("h:")) {
            try {
                // All three keys are required. Bad JSON or a missing key shows the data error,
                // with no navigation.
                JSONObject sessionInfo = new JSONObject(result);
                // The session id is stored before the URLs are read, so a reply missing
                // redirectUrl or completeUrl still replaces the session id before the error alert
                // shows.
                BM_App.setSessionId(sessionInfo.getString("sessionId"));
                String redirectUrl = sessionInfo.getString("redirectUrl");
                String completeUrl = sessionInfo.getString("completeUrl");
                Intent intent = new Intent(fragment.getActivity(), SocNetViewActivity.class);
                intent.putExtra("redirectUrl", redirectUrl);
                intent.putExtra("completeUrl", completeUrl);
                intent.putExtra("socialNetwork", lastSocialNetwork);
                intent.putExtra("calling_activity", "EditProfileFragment");
                fragment.startActivity(intent);
            } catch (JSONException ignored) {
                TransportHelper.showAlertDialogWithCancel(fragment.getActivity(), "Внимание", "h:Ошибка обработки данных сервера", "ОК", false);
            }
        } else {
            TransportHelper.showAlertDialogWithCancel(fragment.getActivity(), "Внимание", result, "ОК", false);
        }
    }
}
