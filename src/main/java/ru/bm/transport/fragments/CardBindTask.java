/*
 * Handles the reply to a card binding request sent by CardsFragment.submitCard. A reply starting
 * with "h:" is an error text shown as an alert. Otherwise the parsed JSON is stored as order data
 * before the flow moves on.
 */
package ru.bm.transport.fragments;

import android.content.Context;

import org.json.JSONObject;

import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.CreateVerifyPayment;
import ru.caldevel.transport.TransportHelper;

final class CardBindTask extends CreateVerifyPayment {
	final CardsFragment fragment;

	CardBindTask(CardsFragment fragment, Context context,
			String progressMessage) {
		super(context, progressMessage);
		this.fragment = fragment;
	}

	@Override
	public final void onResult(String result) {
		super.onResult(result);
		if (!result.startsWith("h:")) {
			try {
				JSONObject json = new JSONObject(result);
				BM_App.setOrderData(json);
				String acsUrl = json.optString("acsUrl");
				// A non-empty acsUrl routes to the 3-D Secure page through openThreeDs. Without
				// it the card is confirmed by amount and code instead.
				if (!acsUrl.contentEquals("")) {
					BM_App.setAcsData(json);
					((ProfileCallbacks) this.fragment.getActivity()).openThreeDs();
				} else {
					this.fragment.showConfirmDialog();
				}
			} catch (Exception e) {
				// Any failure here shows a data error alert with the exception text appended,
				// including a body that is not JSON or a step after parsing that throws.
				String msg = "h:Ошибка обработки данных сервера\n" + e.toString();
				TransportHelper.showAlertDialogWithCancel(this.fragment.getActivity(),
						"Внимание", msg, "ОК", false);
			}
		} else {
			TransportHelper.showAlertDialogWithCancel(this.fragment.getActivity(),
					"Внимание", result, "ОК", false);
		}
	}
}
