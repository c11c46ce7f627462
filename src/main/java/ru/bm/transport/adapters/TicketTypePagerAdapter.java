/*
 * Builds one pager page per distinct ticket type that the response's tickets offer for purchase.
 * Types come from each ticket's "availableServices", with "TRK_BULK" folded into "TRK_ED". Only
 * the four allowed types are kept, and a type's first appearance fixes its page order. Each page
 * is just a layout chosen by type, with no text filled in.
 */
package ru.bm.transport.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

public final class TicketTypePagerAdapter extends PagerAdapter {

	JSONObject response = new JSONObject();

	JSONArray tickets = new JSONArray();

	public List<String> types = new ArrayList<String>();

	List<String> allowedTypes = new ArrayList<String>();
	
	@Override
	public final Object  instantiateItem(ViewGroup container, int position) {
		return createTypeView(container, position);
	}
	
	public TicketTypePagerAdapter(JSONObject responseJsonObject) throws JSONException {

		// Types outside this list, including an empty type, get no page.
		allowedTypes.add("TAT");
		allowedTypes.add("TRK_EK");
		allowedTypes.add("TRK_ED");
		allowedTypes.add("TRK_90_MIN");
		
		response = responseJsonObject;

		JSONObject jo = response.getJSONObject("rpcData");

		tickets = jo.getJSONArray("tickets");

		for (int b =0; b<tickets.length(); b++) {

			JSONObject ticket = tickets.getJSONObject(b);

			JSONArray types = ticket.optJSONArray("availableServices");

			if (types != null) {
				for (int c =0; c<types.length(); c++) {

					JSONObject type_data = types.getJSONObject(c);

					// Services TRK_EK, TRK_BULK, TRK_ED and TAT yield pages [TRK_EK, TRK_ED, TAT],
					// since TRK_BULK and TRK_ED share one page.
					String service_name = type_data.optString("type").replace("TRK_BULK", "TRK_ED");

					if (!this.types.contains(service_name) && allowedTypes.contains(service_name)) {
						this.types.add(service_name);
					}
				}
			}
		}
	}

	@Override
	public final int getCount() {

		return types == null ? 0 : types.size();
	}


	private View createTypeView(ViewGroup container, int position) {

		View layout = null;

		try {
			LayoutInflater inflater = LayoutInflater.from(container.getContext());

			String tickettype = types.get(position);

			// TRK_ED and any other unmatched type use this layout.
			int lid = R.layout.ticket_type_e;

			if (tickettype.equals("TRK_90_MIN")) { lid = R.layout.ticket_type_90; }
			else if (tickettype.equals("TRK_EK")) { lid = R.layout.ticket_type_ek; }
			else if (tickettype.equals("TAT")) { lid = R.layout.ticket_type_tat; }


			layout = inflater.inflate(lid, container, false);

			container.addView(layout);
		}
		catch (Exception e) {
			// The exception text is shown as a toast and a null page is returned.
			TransportHelper.showToast(container.getContext(), ""+e);
			layout = null;
		}

		return layout;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
