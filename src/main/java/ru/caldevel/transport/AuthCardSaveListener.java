/*
 * Handles the save button of the card-attach dialog. With the attach box ticked and a name
 * entered, it closes the dialog and starts a CreateBindingRequest with the current order id and
 * the card name. An empty name shows a warning and keeps the dialog open. With the box unticked,
 * it opens the start screen.
 */
package ru.caldevel.transport;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONException;

final class AuthCardSaveListener implements android.view.View.OnClickListener
{
	final AuthMainActivity activity;	
	private final AlertDialog dialog;
	
	AuthCardSaveListener(AuthMainActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	final public void onClick(View view)
	{
		if(TransportHelper.isAttachCardChecked(dialog))
		{
			String cardName = TransportHelper.getCardName(dialog);
			if (cardName.length() > 0) {
				String sessionToken = null;
				try {
					// If reading the order id throws, the token stays null and the request still
					// runs with it.
					sessionToken = BM_App.getBindingInfo().getMdOrder();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dialog.dismiss();

				CreateBindingRequest request = new CreateBindingRequest(activity, activity, activity.getString(R.string.request_in_progress));
				request.execute(sessionToken, cardName);
			} else {
				TransportHelper.showToast(activity, "Внимание!\nВведите название карты.");
			}

		} else
		{
			dialog.dismiss();
			activity.openStartScreen(true);
		}
	}
}
