/*
 * Handles the reply to the confirm step, where the verification code and amount are sent. A reply
 * that parses as JSON is treated as a bound card: a toast is shown and the activity reloads its
 * cards. An "h:" reply with last error code "99" shows the message as a toast and reopens the
 * confirm dialog for another try. Any other "h:" reply shows an alert.
 */
package ru.bm.transport.fragments;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldevel.transport.CompleteVerifyPayment;
import ru.caldevel.transport.TransportHelper;
import ru.caldevel.transport.TroykaHttpApi;

final class CardRegisterTask extends CompleteVerifyPayment {
	final CardsFragment fragment;

	CardRegisterTask(CardsFragment fragment, Context context, String progressMessage) {
		super(context, progressMessage);
		this.fragment = fragment;
	}

	@Override
	public final void onResult(String result) {
		super.onResult(result);
		if (!result.startsWith("h:")) {
			try {
				JSONObject json = new JSONObject(result);
				String errorCode = json.optString("errorCode");
				String errorMessage = json.optString("errorMessage");
				TransportHelper.showToast(fragment.getActivity(), "Карта успешно привязана.");
				((ProfileCallbacks) fragment.getActivity()).reloadCards();
			} catch (JSONException e) {
				// A body that is not JSON gets the generic data error alert instead.
				TransportHelper.showAlertDialogWithLayout(fragment.getActivity(), "Внимание",
						"h:Ошибка обработки данных сервера", "ОК", 0);
			}
		} else if (TroykaHttpApi.lastErrorCode.equals("99")) {
			TransportHelper.showToast(fragment.getActivity(), "Внимание!\n" + result);
			fragment.showConfirmDialog();
		} else {
			TransportHelper.showAlertDialogWithLayout(fragment.getActivity(), "Внимание", result,
					"ОК", 0);
		}
	}
}
