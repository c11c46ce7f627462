/*
 * Handles the server's answer after a card payment confirmation, running on the ThreeDsFragment
 * whose activity must implement ProfileCallbacks, since every outcome casts it to that type.
 * Success in payment mode 1 leads to a finish dialog or to writeToCard, depending on the shared
 * binding info. The 3DS finish dialog hands control to CardNameToggleListener and
 * CardNameConfirmListener, which may start CardBindingTask.
 */
package ru.bm.transport.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import org.json.JSONException;

import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.GetPaymentResult;
import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;
import ru.caldevel.transport.TroykaHttpApi;

/**
 * Handles the payment result. In app mode 1 with load mode 0 it shows a finish dialog; in
 * other app modes it reports the card as attached.
 */
final class CardAttachTask extends GetPaymentResult {

	/**
	 * Fragment that supplies the activity for dialogs and callbacks; the dialog listeners reach it
	 * through this field.
	 */
	final ThreeDsFragment owner;

	CardAttachTask(ThreeDsFragment owner, Context context, String progressMessage) { super(context, progressMessage); this.owner = owner; }

	@Override
	public final void onResult(String result) {
		super.onResult(result);
		// A result starting with "h:" carries error text, not server data.
		if (!result.startsWith("h:")) {
			if (BM_App.getPaymentMode() == 1) {
				if (BM_App.getBindingInfo().getLoadMode() == 0) {
					// Payment type 0 gets a plain finish dialog; any other type gets the dialog
					// that offers to attach the card under a name.
					if (BM_App.getBindingInfo().getPaymentType() == 0) {
						TransportHelper.showAlertDialogWithLayout(owner.getActivity(), null, result, "ОК", R.layout.dialog_finish_remote_attached);
					} else {
						final AlertDialog alertDialog = TransportHelper.showAlertDialogWithLayout(owner.getActivity(), null, result, "ОК", R.layout.dialog_finish_remote_3ds);
						try {
							// Prefills the name field with the masked card number; a JSONException
							// is only logged, so the dialog still opens with the field empty.
							TransportHelper.setDialogText(alertDialog, R.id.et_card_name, TransportHelper.maskCardNumber(BM_App.getBindingInfo().getMaskedPan()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						CheckBox chAttachCard = (CheckBox)alertDialog.findViewById(R.id.cb_attach_card);
						chAttachCard.setOnCheckedChangeListener(new CardNameToggleListener(this, alertDialog));
						// Replacing the positive button's listener lets CardNameConfirmListener
						// keep the dialog open while the name is empty.
						alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CardNameConfirmListener(this, alertDialog));
					}
				} else {
					((ProfileCallbacks)owner.getActivity()).writeToCard();
				}
			} else {
				TransportHelper.showToast(owner.getActivity(), "Карта успешно привязана.");
				((ProfileCallbacks)owner.getActivity()).reloadCards();
			}
		} else {
			// Same retry rule as in CardPaymentTask: codes "24" and "6" in app mode 1 with
			// load mode 0.
			if (BM_App.getPaymentMode() == 1 && BM_App.getBindingInfo().getLoadMode() == 0 && TroykaHttpApi.lastErrorCode.equals("24") && TroykaHttpApi.lastErrorDesc.equals("6"))
				TransportHelper.showRetryDialog(owner.getActivity(), "Внимание", result, "ОК");
			else
			TransportHelper.showAlertDialogWithLayout(owner.getActivity(), "Внимание", result, "ОК", -1);
		}
	}
}
