/*
 * Pages through the services each ticket currently holds in a response's "rpcData.tickets" array,
 * one pager page per service. The constructor flattens every ticket's "currentServices" into a
 * single list in ticket order, tagging each service with its ticket. Page creation picks a layout
 * by service type and fills one text view with the name and the service's parameters. The adapter
 * adds and removes page views itself.
 */
package ru.bm.transport.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caldevel.transport.R;

public final class TicketInfoPagerAdapter extends PagerAdapter {
	
	JSONObject response = new JSONObject();

	JSONArray tickets = new JSONArray();
	
	Activity activity;

	List<JSONObject> services = new ArrayList<JSONObject>();
	
	
	@Override
    public final Object instantiateItem(ViewGroup container, int position) {
        return createInfoView(container, position);
    }
	
	/**
	 * Throws JSONException when "rpcData" or its "tickets" array is missing; tickets without
	 * "currentServices" add no pages.
	 */
	public TicketInfoPagerAdapter(Activity act, JSONObject responseJsonObject) throws JSONException {
		
		activity = act;
		
		    response = responseJsonObject;
		    JSONObject jo = response.getJSONObject("rpcData");
		    tickets = jo.getJSONArray("tickets");
		    
		    for (int current_ticket=0; current_ticket<tickets.length(); current_ticket++) {
		      JSONObject ticket = tickets.getJSONObject(current_ticket);
		      JSONArray current_tickets_types = ticket.optJSONArray("currentServices");

		      if (current_tickets_types != null) {
		        for (int i_type = 0; i_type<current_tickets_types.length(); i_type++) {
		          JSONObject current_ticket_type = current_tickets_types.getJSONObject(i_type);
		          // This writes into the response's own service object, not into a copy.
		          current_ticket_type.put("parentObject", ticket);
		          services.add(current_ticket_type);
		        }
		      }
		    }
		
	}
	
	@Override
    public final int getCount() {

        return services == null ? 0 : services.size();
    }
    
    
    private View createInfoView(ViewGroup container, int position) {

    	View layout = null;
        
    	try{
	        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        String text="";
	        
	        JSONObject currentService = services.get(position);

	    	String tickettype="";

	    	String name = currentService.optString("name");
	    	tickettype = currentService.optString("type");
	    	if (tickettype==null) {tickettype="";}
	    	
	    	// A TRK_EK page omits the name, so its text starts with a line break: one parameter
	    	// "A" with value "1" gives "\nA: 1".
	    	if (!tickettype.equals("TRK_EK")) {
		        text += name;
	    	}

	    	// Any type other than the three below, including an empty one, uses this layout.
	    	int lid = R.layout.ticket_info_e;

	    	if (tickettype.equals("TRK_90_MIN")) { lid = R.layout.ticket_info_90; }
	    	else if (tickettype.equals("TRK_EK")) { lid = R.layout.ticket_info_ek; }
	    	else if (tickettype.equals("TAT")) { lid = R.layout.ticket_info_tat; }

	        layout = inflater.inflate(lid, container, false);

	        JSONArray paramData = currentService.optJSONArray("param");
	        
	        if (paramData != null) {
	        	for (int i = 0; i<paramData.length(); i++) {
	                JSONObject pr = paramData.getJSONObject(i);
	                String param_name = pr.optString("name");
	                String param_value = pr.optString("value");
	                
	                // The parameter named "Срок действия" gets its value on a line of its own;
	                // every other parameter stays on one line as "name: value".
	                if (param_name.equals("Срок действия")) {
	                    text += "\n"+param_name+":\n"+param_value;
	                } else {
	                    text += "\n"+param_name+": "+param_value;
	                }
	            }
	        }
	        
	        TextView tv = (TextView)layout.findViewById(R.id.tvPassesLeft);
            if (tv!=null) {tv.setText(text);}
            
            container.addView(layout);

        }
        catch (Exception exception) {
        	// A failure yields a null page with nothing added to the container.
        	layout = null;
        }
    	
        return layout;
    }

    
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
    	container.removeView((View) object);
    }

    @Override
    public final  boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
