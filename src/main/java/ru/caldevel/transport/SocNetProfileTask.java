/*
 * Completes a social-network or native sign-in from SocNetViewActivity by loading the user's
 * profile, then routes to the next screen. The constructor turns the calling_activity extra into
 * flags. runRequest always loads the auth status first. Only for StartActivity or RegisterActivity
 * callers does it go on to fetch the profile: from getUser.do plus bindings and services for a
 * native login, or from getProfileFromSocialNetwork.do otherwise. onResult uses the same flags and
 * login kind to open AuthMainActivity, open RegisterActivity, or just finish. Results starting
 * with "h:" are error text.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Получение профиля пользователя через социальную сеть или минуя ее. Задача
 * может вызываться из StartActivity, RegisterActivity и EditProfileFragment.
 */
final class SocNetProfileTask extends ApiTask {

    final SocNetViewActivity activity;

    private String callingActivity = null;
    private boolean fromStartActivity = false;
    private boolean fromRegisterActivity = false;
    private boolean fromEditProfile = false;

    /**
     * Конструктор задачи.
     */
    SocNetProfileTask(final SocNetViewActivity activityArg,
            final Context context, final String progressText) {
        super(context, progressText);
        activity = activityArg;

        /*
         * Установка признака вызова.
         */
        callingActivity = activity.getIntent()
                .getStringExtra("calling_activity");

        // Names must match exactly. A missing extra or any other value leaves all three flags
        // false, and onResult then does nothing.
        if (callingActivity != null) {
            fromStartActivity = callingActivity.contentEquals("StartActivity");
            fromRegisterActivity =
                callingActivity.contentEquals("RegisterActivity");
            fromEditProfile =
                callingActivity.contentEquals("EditProfileFragment");
        }
    }

    @Override
    public final String runRequest(final String ... params) {

        // For an EditProfileFragment or unrecognised caller only this status request runs, and its
        // text is what onResult receives.
        String resultText = loadAuthStatus();

        if (!resultText.startsWith("h:")
                && (fromRegisterActivity || fromStartActivity)) {

            // onResult asks isNativeLogin again and expects the same answer, because that decides
            // whether resultText holds services data or a profile JSON to parse.
            if (BM_App.isNativeLogin()) {
                resultText = super.runRequest("getUser.do", "sessionId",
                        BM_App.getSessionId(), "isMobile", "true");
                if (!resultText.startsWith("h:")) {
                    String phone = null;
                    String firstName = null;
                    String lastName = null;
                    String email = null;
                    String avatar = null;
                    try {
                        final JSONObject json = new JSONObject(resultText);
                        // getString throws on a missing key, and each value is stored as soon as
                        // it is read. A reply lacking lastName therefore still updates phone and
                        // first name. optString gives an empty avatar when the key is absent.
                        phone = json.getString("phone");
                        BM_App.setPhone(phone);
                        firstName = json.getString("firstName");
                        BM_App.setFirstName(firstName);
                        lastName = json.getString("lastName");
                        BM_App.setLastName(lastName);
                        email = json.getString("email");
                        BM_App.setEmail(email);
                        avatar = json.optString("avatar");
                        BM_App.setAvatar(avatar);
                    } catch (JSONException x) {
                        resultText =
                            "h:Ошибка обработки данных сервера (данные пользователя)";
                        return resultText;
                    }

                    // Bindings and then services load only after the profile has parsed; the first
                    // "h:" result stops the chain and is returned.
                    resultText = loadBindings();
                    if (!resultText.startsWith("h:")) {
                        resultText = loadServices();
                    }
                }
            } else {
                // params[0] must name the social network. The returned profile is parsed later in
                // onResult, not here.
                resultText = super.runRequest(
                        "getProfileFromSocialNetwork.do",
                        "sessionId", BM_App.getSessionId(), "socialNetwork", params[0],
                        "isMobile", "true");
            }
        }

        return resultText;
    }

    @Override
    public final void onResult(final String resultText) {
        super.onResult(resultText);

        String text = resultText;

        if (!fromRegisterActivity && !fromStartActivity) {
            // The edit-profile screen is finished whether or not an error alert was shown.
            if (fromEditProfile) {
                /*
                 * В случае ошибки выводим сообщение об ошибке.
                 */
                if (text.startsWith("h:")) {
                    TransportHelper
                            .showAlertDialogWithIntent(activity,
                                    "Внимание", text,
                                    "ОК", false, true,
                                    null);
                }

                activity.finish();
            }
        } else {

            /*
             * В случае ошибки выводим сообщение об ошибке.
             */
            if (text.startsWith("h:")) {
                // For start and register callers, any error shows an alert, finishes the screen
                // and skips the routing below.
                TransportHelper.showAlertDialogWithIntent(activity,
                    "Внимание", text,
                        "ОК", false, true, null);
                activity.finish();
                return;
            }

            // After a native login runRequest has already stored the profile, so this branch only
            // calls createTicket(0) and opens AuthMainActivity.
            if (BM_App.isNativeLogin()) {
                BM_App.createTicket(0);
                final Intent intent = new Intent(activity,
                        AuthMainActivity.class);

                activity.startActivity(intent);
                activity.finish();
            } else {
                String phone = null;
                String firstName = null;
                String lastName = null;
                String email = null;
                String avatar = null;
                try {
                    final JSONObject json = new JSONObject(text);
                    // Same keys as the native path in runRequest. A missing key throws after
                    // earlier values were stored, and the catch shows an alert while leaving the
                    // screen open.
                    phone = json.getString("phone");
                    BM_App.setPhone(phone);
                    firstName = json.getString("firstName");
                    BM_App.setFirstName(firstName);
                    lastName = json.getString("lastName");
                    BM_App.setLastName(lastName);
                    email = json.getString("email");
                    BM_App.setEmail(email);
                    avatar = json.optString("avatar");
                    BM_App.setAvatar(avatar);

                    // Only a start-screen caller goes on to RegisterActivity; a register caller
                    // just finishes this screen.
                    if (fromStartActivity) {
                        final Intent intent = new Intent(activity,
                            RegisterActivity.class);
                        activity.startActivity(intent);
                    }

                    activity.finish();
                } catch (JSONException x) {
                    text = "h:Ошибка обработки данных сервера";
                    TransportHelper.showAlertDialogWithIntent(activity,
                        "Внимание", text,
                            "ОК", false, true, null);
                }

            }
        }
    }

}
