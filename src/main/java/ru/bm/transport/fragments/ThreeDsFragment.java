package ru.bm.transport.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.livotov.labs.android.d3s.D3SView;
import eu.livotov.labs.android.d3s.a_2;

import org.json.JSONObject;

import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

/**
 * Hosts the 3-D Secure page for a card registration or a ticket payment. It reads its data from
 * BM_App.getAcsData(), which CardBindTask sets just before navigating here.
 */
public final class ThreeDsFragment extends CardFragment implements a_2 {
	D3SView threeDsView;

	@Override
	public final View onCreateView(final LayoutInflater layoutInflater, 
			final ViewGroup viewGroup, 
			final Bundle bundle) {
		try {
			JSONObject jsonObject = BM_App.getAcsData();
			// Payment mode 0 is the mode CardsFragment sets, so it gets the card registration
			// title.
			if (BM_App.getPaymentMode() == 0) {
				this.title = getString(R.string.cards_register_title);
			} else {
				this.title = getString(R.string.ticket_confirm_title);
			}
			View view;
			view = layoutInflater.inflate(R.layout.activity_test_3ds, viewGroup, false);
			this.threeDsView = ((D3SView) view.findViewById(R.id.authenticator));
			this.threeDsView.a(this);
			// getString throws JSONException when a key is missing, and so does a null acsData.
			// The catch then shows the data error and returns a null view.
			final String paReq = jsonObject.getString("PaReq");
			final String md = jsonObject.getString("MD");
			final String termUrl = jsonObject.getString("TermUrl");
			final String completeUrl = jsonObject.getString("completeUrl");
			// optString yields "" when the key is missing, so only acsUrl may be absent without
			// aborting.
			final String acsUrl = jsonObject.optString("acsUrl");
			this.threeDsView.a(acsUrl, md, paReq, termUrl, completeUrl);
			return view;
		} catch (Exception e) {
			TransportHelper.showAlertDialogWithLayout(getActivity(), "Внимание", "h:Ошибка обработки данных сервера", "ОК", -1);
			return null;
		}
	}

	@Override
	public final void a() {
		// If the id lookup throws, mdOrder stays null and the attach task still runs with a null id.
		String mdOrder = null;
		try {
			if (BM_App.getPaymentMode() == 1) {
				mdOrder = BM_App.getBindingInfo().getMdOrder();
			} else {
				mdOrder = BM_App.getMdOrder();
			}
		} catch (Exception e) {
		}
        new CardAttachTask(this, getActivity(), getString(R.string.request_in_progress)).execute(new String[] { mdOrder });
	}

	@Override
	public final void b() {
		TransportHelper.showAlertDialogWithIntent(this.getActivity(), "Внимание",
                "Ошибка загрузки страницы авторизации", "ОК",
                false, true, null);
	}
}
