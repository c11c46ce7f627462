/*
 * Handles the server reply to a payment with a stored order and binding id, then sends the user on
 * to the next step. The fragment's requestPayment starts it. onResult treats a reply beginning
 * with h: as a message for a dialog and anything else as JSON whose resultType picks the next step
 * through the activity's ProfileCallbacks. The activity must implement ProfileCallbacks for those
 * casts to work.
 */
package ru.bm.transport.fragments;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.PaymentTask;
import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;
import ru.caldevel.transport.TroykaHttpApi;

final class PaymentRequestTask extends PaymentTask {
    final TicketPurchaseFragment fragment;

    PaymentRequestTask(final TicketPurchaseFragment tpFragment, final Context context, final String loadMsg) {
        super(context, loadMsg);

        fragment = tpFragment;
    }

    @Override
    public final void onResult(final String result) {
        // The base handling runs first; result must be non-null because startsWith is called on
        // it.
        super.onResult(result);
        if(result.startsWith("h:") == false) {
            try {
                final JSONObject response = new JSONObject(result);
                String resultType;
                resultType = response.getString("resultType");
                if(resultType.contentEquals("EXTERNAL_CONFIRMATION")) {
                    // The response is stored before openThreeDs, so the next step can read it.
                    BM_App.setAcsData(response);
                    final ProfileCallbacks callbacks = (ProfileCallbacks) fragment.getActivity();
                    callbacks.openThreeDs();
                }
                else if(resultType.contentEquals("INTERNAL_CONFIRMATION")) {
                    TransportHelper.showToast(fragment.getActivity(), "Требуется подтверждение по СМС!");
                    final ProfileCallbacks callbacks = (ProfileCallbacks) fragment.getActivity();
                    callbacks.openStartScreen(true);
                }
                else if(resultType.contentEquals("COMPLETED_PAYMENT")) {
                    // Only load mode 0 gets the finish dialog, which receives the raw result.
                    // Other load modes go to writeToCard.
                    if(BM_App.getBindingInfo().getLoadMode() == 0) {
                        TransportHelper.showAlertDialogWithLayout(fragment.getActivity(), null, result, "ОК", R.layout.dialog_finish_remote_attached);
                    }
                    else {
                        final ProfileCallbacks callbacks = (ProfileCallbacks) fragment.getActivity();
                        callbacks.writeToCard();
                    }
                }
                else {
                    // An unrecognized type is thrown as JSONException so that it shares the
                    // data-error dialog below with malformed JSON and missing keys.
                    throw new JSONException("UNKNOWN_RESULT_TYPE");
                }
            }
            catch (final JSONException e) {
                // The message keeps the h: prefix, the same form as the error results shown in the
                // else branch.
                TransportHelper.showAlertDialogWithLayout(fragment.getActivity(), "Внимание","h:Ошибка обработки данных сервера", "ОК", -1);
            }
        }
        else {
            // A retry dialog replaces the plain alert only when payment mode is 1, load mode is 0,
            // and TroykaHttpApi's last error code is 24 with description 6; any other combination
            // shows the message once.
            if ((BM_App.getPaymentMode() == 1) && (BM_App.getBindingInfo().getLoadMode() == 0) && ((TroykaHttpApi.lastErrorCode.equals("24") && TroykaHttpApi.lastErrorDesc.equals("6")))) {
                TransportHelper.showRetryDialog(fragment.getActivity(), "Внимание", result, "ОК");
            } else {
                TransportHelper.showAlertDialogWithLayout(fragment.getActivity(), "Внимание", result, "ОК", -1);
            }
        }
    }
}
