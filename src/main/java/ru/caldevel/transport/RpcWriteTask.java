/*
 * Calls rpcWrite.do with only the session id; the task's params are ignored.
 */
package ru.caldevel.transport;

import android.content.Context;

public class RpcWriteTask extends ApiTask
{
	public RpcWriteTask(Context context, String label)
	{
		super(context, label);
	}

	@Override
	public String runRequest(String... params)
	{
		return super.runRequest("rpcWrite.do", "sessionId", BM_App.getSessionId(), "isMobile", "true");
	}
}
