/*
 * Runs the GetPaymentCapabilities request and loads the reply into the shared binding info. It
 * then opens screen (0, 5) for card type 0, or screen (0, 7) for any other type. A parse or load
 * failure and an "h:" result each end in an alert.
 */
package ru.caldevel.transport;

import android.content.Context;

import org.json.JSONObject;

final class OrderStatusRequest extends GetPaymentCapabilities {
	final AuthMainActivity activity;

	OrderStatusRequest(AuthMainActivity activity, Context context, String message) {
		super(context, message);
		this.activity = activity;
	}

	@Override
	public final void onResult(String result) {
		super.onResult(result);
		if (!result.startsWith("h:")){
			try {
				JSONObject order = new JSONObject(result);
				BM_App.getBindingInfo().loadFromJson(order, true);
				if (BM_App.getBindingInfo().getCardType() == 0) activity.openScreen(0, 5); else activity.openScreen(0, 7);
			} catch (Exception e){
				e.printStackTrace();
				TransportHelper.showAlertDialogWithCancel(activity, "Внимание", "h:Ошибка обработки данных сервера", "ОК", false);
			}
		} else {
			TransportHelper.showAlertDialogWithCancel(activity, "Внимание", result, "ОК", false);
		}
	}
}
