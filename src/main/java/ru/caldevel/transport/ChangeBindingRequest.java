/*
 * Sends changeBindingParameters.do with the current session id. Callers must pass four params in
 * order: binding id, default flag, mnemonic and binding params; with fewer, the params array index
 * throws.
 */
package ru.caldevel.transport;

import android.content.Context;

public class ChangeBindingRequest extends ApiTask {
	public ChangeBindingRequest(Context context, String message) {
		super(context, message);
	}

	@Override
	public final String runRequest(String... params) {
		return super.runRequest("changeBindingParameters.do",
				"sessionId", BM_App.getSessionId(),
				"bindingId", params[0],
				"isDefaultBinding", params[1],
				"mnemonic", params[2],
				"bindingParams", params[3],
				"isMobile", "true");
	}
}
