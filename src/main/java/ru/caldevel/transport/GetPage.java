/*
 * Sends the getPage.do request for one page of history for a binding, with date range, sort column
 * and direction, page number and size, finance type, services and friend filters. Callers must
 * pass all ten positional params in this order.
 */
package ru.caldevel.transport;

import android.content.Context;

public class GetPage extends ApiTask {
	public GetPage(Context ctx, String url)
	{ 
		super(ctx, url);
	}
	
	@Override
	public final String runRequest(String... params) 
	{
		return super.runRequest("getPage.do", "sessionId", BM_App.getSessionId(),
								"bindingId", params[0],
								"dateFrom", params[1],
								"dateTo", params[2],
								"column", params[3],
								"direction", params[4],
								"page", params[5],
								"pageSize", params[6],
								"finType", params[7],
								"services", params[8],
								"friendId", params[9],
								"isMobile", "true");
	}
}
