/*
 * Lists the purchasable offers matching one ticket type and one top-up type as pager pages showing
 * a name and a price range. The constructor walks every ticket's "availableServices" and keeps the
 * entries that match both filters. Each kept entry is copied with its ticket's "ticketNo" and
 * "ticketCode" added, and the copies are sorted with PriceComparator. Pages are built on demand
 * from ticketOffers by position. The list is public, so outside code can read the offer behind a
 * page.
 */
package ru.bm.transport.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;
import ru.bm.transport.security.PriceComparator;

public final class TicketValuePagerAdapter extends PagerAdapter {
	JSONObject response = new JSONObject();

	public List<JSONObject> ticketOffers = new ArrayList<JSONObject>();

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		return createValueView(container, position);
	}

	public TicketValuePagerAdapter(JSONObject responseJsonObject, String globaltypefilter, String topuptypefilter) throws JSONException {

		// Normalised like the offer types, so a "TRK_BULK" filter matches both TRK_BULK and TRK_ED
		// offers.
		String ticket_type_filter = globaltypefilter.replace("TRK_BULK","TRK_ED");
		String topup_type_filter = topuptypefilter;

	    response = responseJsonObject;
	    JSONObject jo = response.getJSONObject("rpcData");
	    JSONArray tickets = jo.getJSONArray("tickets");

	    for (int current_ticket=0; current_ticket<tickets.length(); current_ticket++) {
	      JSONObject ticket = tickets.getJSONObject(current_ticket);

	      JSONArray current_tickets_types = ticket.optJSONArray("availableServices");

	      if (current_tickets_types != null) {
	        for (int i_type = 0; i_type<current_tickets_types.length(); i_type++) {
	          
	          JSONObject current_ticket_type = current_tickets_types.getJSONObject(i_type);

	          String type = current_ticket_type.optString("type").replace("TRK_BULK","TRK_ED");
	          String topup_type = current_ticket_type.optString("topUpType");

	          // A null filter matches anything; an offer without "topUpType" compares as "".
	          if ((ticket_type_filter==null || ticket_type_filter.equals(type)) && (topup_type_filter==null || topup_type_filter.equals(topup_type))) {

	        	  // Copying through its string form leaves the response unchanged by the fields
	        	  // added below.
	        	  JSONObject newTicketObject = new JSONObject(current_ticket_type.toString());
	        	  String ticketNo = ticket.optString("ticketNo");
	        	  String ticketCode = ticket.optString("ticketCode");

	        	  newTicketObject.put("ticketNo", ticketNo);
	        	  newTicketObject.put("ticketCode", ticketCode);

	        	  ticketOffers.add(newTicketObject);

	          }
	        }
	      }
	    }

	    // Page order is whatever PriceComparator defines; positions refer to the sorted list.
	    Collections.sort(ticketOffers, new PriceComparator());
	}

	@Override
	public final int getCount() {

		return ticketOffers == null ? 0 : ticketOffers.size();
	}


	private View createValueView(ViewGroup container, int position) {

		View layout = null;

		try {
			LayoutInflater inflater = LayoutInflater.from(container.getContext());

			JSONObject ticketoffer = ticketOffers.get(position);

			String tickettext = "";

			// getString throws when "name", "priceMin" or "priceMax" is missing, which ends in a
			// toast and a null page.
			String offer_name = ticketoffer.getString("name");

			tickettext += offer_name;

			String minVal = ticketoffer.getString("priceMin");
			String maxVal = ticketoffer.getString("priceMax");

			// Prices "100" and "300" give "100 руб-300", while equal prices give just "100 руб".
			tickettext += "\n"+minVal+" руб";

			if (!minVal.equals(maxVal)) {
				tickettext += "-"+maxVal;
			}

			String tickettype = ticketoffer.optString("type");

			// The type here is unnormalised, so a TRK_BULK offer also falls to this default
			// layout.
			int lid = R.layout.ticket_value_e;

			if (tickettype.equals("TRK_90_MIN")) { lid = R.layout.ticket_value_90; }
			else if (tickettype.equals("TRK_EK")) { lid = R.layout.ticket_value_ek; }
			else if (tickettype.equals("TAT")) { lid = R.layout.ticket_value_tat; }

			layout = inflater.inflate(lid, container, false);

			TextView tv = (TextView)layout.findViewById(R.id.tvPassesLeft);
			if (tv!=null) {tv.setText(tickettext);}

			container.addView(layout);
		}
		catch (Exception e) {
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
