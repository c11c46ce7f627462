/*
 * Sends a password change with the current session id and a mobile flag, then reports the outcome.
 * A result starting with "h:" is shown unchanged in an alert, and any other result counts as
 * success and shows a toast.
 */
package ru.bm.transport.fragments;

import android.content.Context;
import android.widget.Toast;

import ru.caldevel.transport.ApiTask;
import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.TransportHelper;

final class ChangePasswordTask extends ApiTask {
    final EditProfileFragment fragment;

    ChangePasswordTask(EditProfileFragment fragment, Context ctx, String msg) {
        super(ctx, msg);
        this.fragment = fragment;
    }

    @Override
    public String runRequest(String... args) {
        // Arguments to runRequest alternate name and value; args[0] is the current password
        // and args[1] the new one, in PasswordSubmitListener's order.
        return super.runRequest("changePassword.do", "sessionId", BM_App.getSessionId(), "password", args[0], "newPassword",
                args[1], "isMobile", "true");
    }

    @Override
    public void onResult(String result) {
        // The base ApiTask handling runs before the result is inspected, and the result must not
        // be null because startsWith is called on it.
        super.onResult(result);
        if (result.startsWith("h:")) {
            TransportHelper.showAlertDialogWithCancel(fragment.getActivity(), "Внимание", result, "ОК", false);
        } else {
            Toast.makeText(fragment.getActivity(), "Пароль изменен!", Toast.LENGTH_LONG).show();
        }
    }
}
