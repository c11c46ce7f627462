/*
 * Handles the OK button of the 3DS finish dialog. With the attach box checked and a name entered,
 * it closes the dialog and starts CardBindingTask with the order id and the name. An empty name
 * keeps the dialog open with a toast; an unchecked box closes it without binding.
 */
package ru.bm.transport.fragments;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONException;

import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

final class CardNameConfirmListener implements View.OnClickListener {

	private final AlertDialog dialog;
	/**
	 * The task whose owner field gives the ThreeDsFragment used for the activity and strings.
	 */
	final CardAttachTask owner;

	CardNameConfirmListener(CardAttachTask owner, AlertDialog dialog) { this.owner = owner; this.dialog = dialog; }

	@Override
	public final void onClick(View view) {
		if (TransportHelper.isAttachCardChecked(dialog)) {
			String cardName = TransportHelper.getCardName(dialog);
			if (cardName.length() > 0) {
				String mdOrder = null;
				try {
					// On JSONException mdOrder stays null and is passed to the task as is.
					mdOrder = BM_App.getBindingInfo().getMdOrder();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
				(
					new CardBindingTask(owner.owner, owner.owner.getActivity(), owner.owner.getString(R.string.request_in_progress))
				).execute(mdOrder, cardName);
			} else {
				TransportHelper.showToast(owner.owner.getActivity(), "Внимание!\nВведите название карты.");
			}
		} else {
			// Unchecked means no binding: the dialog closes and the activity gets
			// openStartScreen(true).
			dialog.dismiss();
			((ProfileCallbacks) owner.owner.getActivity()).openStartScreen(true);
		}
	}
}
