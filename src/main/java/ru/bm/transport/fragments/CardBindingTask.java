/*
 * Binds the card used for a payment under a user-chosen name by calling createBindingByPayment.do.
 * On success it shows a toast and asks the activity to reload its card list; an "h:" error result
 * becomes an alert.
 */
package ru.bm.transport.fragments;

import android.content.Context;

import ru.caldevel.transport.ApiTask;
import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

final class CardBindingTask extends ApiTask {

	final ThreeDsFragment owner;

	CardBindingTask(ThreeDsFragment owner, Context context, String progressMessage) { super(context, progressMessage); this.owner = owner; }

	@Override
	public final String runRequest(String... params) {
		// Expects params[0] to be the order id and params[1] the card name, as
		// CardNameConfirmListener passes them; fewer than two params throws
		// ArrayIndexOutOfBoundsException.
		return super.runRequest("createBindingByPayment.do",
				"sessionId", BM_App.getSessionId(),
				"mdOrder", params[0],
				"mnemonic", params[1],
				"isMobile", "true");
	}

	@Override
	public final void onResult(String result) {
		super.onResult(result);
		if (!result.startsWith("h:")) {
			TransportHelper.showToast(owner.getActivity(), owner.getActivity().getString(R.string.card_attached));
			((ProfileCallbacks)owner.getActivity()).reloadCards();
		} else {
			TransportHelper.showAlertDialogWithLayout(owner.getActivity(), "Внимание", result, "ОК", -1);
		}
	}
}
