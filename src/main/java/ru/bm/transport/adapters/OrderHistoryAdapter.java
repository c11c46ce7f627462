/*
 * Lists payment orders from a JSON text and shows one order's details in a dialog. The constructor
 * parses the text once, and every later read goes back to its "orders" array by position; a
 * missing array means an empty list. Each bound row gets an OrderClickListener that calls
 * showOrderDetails with that row's position, and the dialog's close button gets a
 * DialogCloseListener. Amounts drop a ",00" tail and get a rouble suffix.
 */
package ru.bm.transport.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

public final class OrderHistoryAdapter extends BaseAdapter {

	// Declare Variables
	private Context    context;

	JSONObject response = null;

	public OrderHistoryAdapter(Context context, String transactions) throws JSONException  {
		this.context = context;
		// Throws JSONException when the text is not a JSON object, so construction fails rather
		// than producing an empty list.
		response = new JSONObject(transactions);
	}



	@Override
	public final int getCount() {
		JSONArray jsonarray = response.optJSONArray("orders");
		return jsonarray == null ? 0 : jsonarray.length();
	}

	@Override
	public final Object getItem(int position) {
		JSONObject jsonobject = null;
		try {
			// On a parse error the stack trace is printed and null is returned.
			jsonobject = response.optJSONArray("orders").getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonobject;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View view, ViewGroup parent) {

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled view is reused as is, so every field below is rewritten on each bind.
			view = inflater.inflate(R.layout.my_history_list_item, null);

		}
		try {
			JSONObject jsonobject = response.optJSONArray("orders").getJSONObject(position);
			// Every space in the date becomes a line break, splitting date and time over two
			// lines.
			TransportHelper.setViewText(view, R.id.tv_date, jsonobject.optString("date").replace(" ", "\n"));
			// Only an exact ",00" is removed: "150,00" shows as "150 руб", while "150,50" stays
			// "150,50 руб".
			TransportHelper.setViewText(view, R.id.tv_amount, jsonobject.optString("feeAmount").replace(",00", "")+" руб");
			// A fresh listener per bind keeps a recycled row tied to its current position.
			view.setOnClickListener(new OrderClickListener(this, position));
			// Cleared so a reused row keeps no text from the row it showed before.
			TransportHelper.setViewText(view, R.id.tvPassesLeft, "");

			JSONObject jo = jsonobject.optJSONObject("serviceParams");
			if (jo != null) {
				String tickettype = jo.optString("type"); 
				String serviceId = jsonobject.optString("serviceId");
				// An entry with no type whose serviceId is the remote top-up service is shown as
				// TRK_EK.
				if (tickettype.equals("")&&serviceId.equals(""+TransportHelper.getRemoteServiceId())) {tickettype="TRK_EK";}// запоминаем тип
				TransportHelper.setCardIcon(view, tickettype);
			} else TransportHelper.setCardIcon(view, "");	// the default icon of a new row
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}
	
	

	/**
	 * The lint suppression covers View.setBackground, which needs API 16 and is called below.
	 */
	@SuppressLint("NewApi")
	final void showOrderDetails(int position) {
		try {
			JSONObject jsonobject = (JSONObject) getItem(position); 
			// The dialog starts with empty texts and is filled field by field below.
			AlertDialog ad = TransportHelper.showHistoryDetailsDialog(context,"","","");
			ad.setCancelable(true);
			
			((Button) ad.findViewById(R.id.b_close)).setOnClickListener(new DialogCloseListener(this, ad));
			
			String serviceId = jsonobject.optString("serviceId");
			String ticketNumber = "";
			
			TransportHelper.setDialogText(ad, R.id.tv_date, jsonobject.optString("date"));

			JSONObject jo = jsonobject.optJSONObject("serviceParams");
			if (jo != null) {
				String tickettype = jo.optString("type");
				String tname = jo.optString("name");
				if (tickettype.equals("")&&serviceId.equals(""+TransportHelper.getRemoteServiceId())) {tickettype="TRK_EK";}// запоминаем тип
				// Same remote top-up rule as for the type, with a fixed fallback name when the
				// name is empty.
				if (tname.equals("")&&serviceId.equals(""+TransportHelper.getRemoteServiceId())) {tname="Удаленное пополнение";}
				// The ticket number comes from "Ticket", else "ticketNo"; without serviceParams it
				// stays empty.
				ticketNumber = jo.optString("Ticket");
				if (ticketNumber.length()<=0) {ticketNumber = jo.optString("ticketNo");}
				// Set when either part is present; a type "TAT" with no name shows as "TAT, ".
				if (tickettype.length()>0||tname.length()>0) {
					TransportHelper.setDialogText(ad, R.id.tv_ticket_type, tickettype+", "+tname);
				}
				
			}
			TransportHelper.setDialogText(ad, R.id.tv_tk_number, ticketNumber);
			TransportHelper.setDialogText(ad, R.id.tv_pan, jsonobject.optString("maskedPan"));
			TransportHelper.setDialogText(ad, R.id.tv_RRN, jsonobject.optString("refnum"));
			TransportHelper.setDialogText(ad, R.id.tv_id, jsonobject.optString("mdOrder"));
			TransportHelper.setDialogText(ad, R.id.tv_amount, jsonobject.optString("feeAmount").replace(",00", "")+" руб");
			
			BigDecimal amnt = TransportHelper.parseDecimal(jsonobject.optString("amount"));
			BigDecimal feeAmnt = TransportHelper.parseDecimal(jsonobject.optString("feeAmount"));
			
			// Fee is feeAmount minus amount, shown like the amount: 152.50 - 150 = "2,50 руб".
			BigDecimal f = feeAmnt.subtract(amnt);
			
			TransportHelper.setDialogText(ad, R.id.tv_fee, TransportHelper.decimalFormat.get().format(f).replace(",00", "")+" руб");
			
			// Finds the platform's custom content frame by name and clears it and its parent to
			// transparent, leaving only the inflated layout's own background.
			FrameLayout fl = (FrameLayout) ad.findViewById(ad.getContext().getResources().getIdentifier("android:id/custom", null, null));
            fl.setBackground(new ColorDrawable(Color.TRANSPARENT));
            FrameLayout parent = (FrameLayout) fl.getParent();
            parent.setBackground(new ColorDrawable(Color.TRANSPARENT));

		} catch (Exception e) { 
			e.printStackTrace();
		}
	
	}
}
