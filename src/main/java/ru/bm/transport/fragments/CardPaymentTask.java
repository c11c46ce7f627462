/*
 * Pays in two requests: getPaymentCapabilities.do with card or binding data, then payment.do with
 * the returned order id. The first response is loaded into the shared binding info, which onResult
 * and CardAttachTask read later for load mode and card details. onResult branches on resultType:
 * external confirmation stores ACS data and opens 3DS, internal confirmation returns to the start
 * screen, and a completed payment shows a finish dialog or writes to the card. Unknown types and
 * unparsable data end in one generic alert.
 */
package ru.bm.transport.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;
import ru.caldevel.transport.ApiTask;
import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;
import ru.caldevel.transport.TroykaHttpApi;

final class CardPaymentTask extends ApiTask {

	final TicketPurchaseFragment host;

	CardPaymentTask(TicketPurchaseFragment host, Context context, String progressMessage) { super(context, progressMessage); this.host = host; }

	/**
	 * Lombok's SneakyThrows lets the JSONException from parsing leave runRequest without declaring
	 * it.
	 */
	@SneakyThrows
	@Override
	public final String runRequest(String... params) {
		// params must hold ten entries in this order, with the CVC last at index 9.
		String request = super.runRequest("getPaymentCapabilities.do",
				"sessionId", BM_App.getSessionId(),
				"bindingId", params[0],
				"serviceId", params[1],
				"amount", params[2],
				"currency", params[3],
				"pan", params[4],
				"expiry", params[5],
				"cardholderName", params[6],
				"templateId", params[7],
				"serviceParams", params[8],
				"isMobile", "true");
		if (!request.startsWith("h:")) {
			String cvc = params[9];
			JSONObject result = new JSONObject(request);
			BM_App.getBindingInfo().loadFromJson(result, false);
			// Resets the binding state before the payment step.
			BM_App.getBindingInfo().setState(0);
			String mdOrder = BM_App.getBindingInfo().getMdOrder();
			if (!BM_App.getBindingInfo().isCvcRequired()) {
				// The CVC is sent only when the capabilities response says it is required.
				cvc = null;
			}
			if (!mdOrder.equals("")) {
				request = super.runRequest("payment.do",
						"sessionId", BM_App.getSessionId(),
						"mdOrder", mdOrder,
						"cvc", cvc,
						"isMobile", "true");
			} else {
				// An empty order id becomes an "h:" error, so onResult shows it like a server
				// error.
				request = "h:Ошибка получения mdOrder";
			}
		}
		return request;
	}

	@Override
	public final void onResult(String result) {
		super.onResult(result);
		if (!result.startsWith("h:")) {
			JSONObject paramsBinding;
			try {
				paramsBinding = new JSONObject(result);
				final String resultType = paramsBinding.getString("resultType");
				if (resultType.contentEquals("EXTERNAL_CONFIRMATION")) {
					BM_App.setAcsData(paramsBinding);
					((ProfileCallbacks)host.getActivity()).openThreeDs();
				} else if (resultType.contentEquals("INTERNAL_CONFIRMATION")) {
					TransportHelper.showToast(host.getActivity(), "Требуется подтверждение по СМС!");
					((ProfileCallbacks)host.getActivity()).openStartScreen(true);
				} else if (resultType.contentEquals("COMPLETED_PAYMENT")) {
					// Load mode 0 gets a finish dialog whose link opens the add-card screen; other
					// modes go straight to writing the card.
					if (BM_App.getBindingInfo().getLoadMode() == 0) {
						final AlertDialog d = TransportHelper.showAlertDialogWithLayout(host.getActivity(), null, result, "ОК", R.layout.dialog_finish_remote_non3ds);
						TextView cardRequisiteLink = (TextView)d.findViewById(R.id.tv_card_requisite_link);
						cardRequisiteLink.setClickable(true);
						cardRequisiteLink.setOnClickListener(new PaymentDialogClickListener(this, d));
					} else {
						((ProfileCallbacks)host.getActivity()).writeToCard();
					}
				} else {
					// Unknown result types share the catch below with parse errors.
					throw new JSONException("UNKNOWN_RESULT_TYPE");
				}
			} catch (JSONException e) {
				TransportHelper.showAlertDialogWithLayout(host.getActivity(), "Внимание", "h:Ошибка обработки данных сервера", "ОК", -1);
			}
		} else {
			// Primary code "24" with secondary code "6", in app mode 1 with load mode 0, gets
			// a retry dialog instead of the plain alert.
			if (BM_App.getPaymentMode() == 1 && BM_App.getBindingInfo().getLoadMode() == 0 && TroykaHttpApi.lastErrorCode.equals("24") && TroykaHttpApi.lastErrorDesc.equals("6"))
				TransportHelper.showRetryDialog(host.getActivity(), "Внимание", result, "ОК");
			else
			TransportHelper.showAlertDialogWithLayout(host.getActivity(), "Внимание", result, "ОК", -1);
		}
	}
}
