/*
 * Base class for background requests built on AsyncTask. A modal progress dialog appears in
 * onPreExecute, doRequest runs on the worker thread, and onComplete gets its result on the UI
 * thread after the dialog closes. Subclasses supply onStart, doRequest and onComplete. onStart
 * runs only when the debug check passes; otherwise an alert is shown and the task is cancelled.
 */
package ru.caldevel.transport;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import android.app.Activity;

public abstract class RequestTask<T> extends AsyncTask<String, Void, T> {
	/**
	 * Set when doRequest throws. onPostExecute then skips onComplete, so a failed request gets no
	 * callback.
	 */
	private Exception error;

	@Override
	protected T doInBackground(String... args) {
		return performRequest(args);
	}

	private ProgressDialog progressDialog;
	protected Context context;
	private String message;

	@SuppressWarnings("deprecation")
	public RequestTask(Context context, String loadingText) {
		this.context = context;
		progressDialog = new ProgressDialog(context);
		// Neither a back press nor an outside touch can close the dialog, so it stays until
		// onPostExecute or onCancelled dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		this.message = loadingText;
	}

	@Override
	protected void onPreExecute() {
		try {
			progressDialog.setMessage(this.message);
			progressDialog.show();
			// refuse to run while debugging is allowed
			if (TransportHelper.isDebugBuild()) {
				try {
					TransportHelper.showAlertDialogWithCancel((Activity) context, "Внимание",
							"Приложение не может быть выполнено в данном окружении (разрешена отладка)", "ОК", true);
					this.cancel(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				this.onStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private T performRequest(String... args) {
		Object res;
		try {
			// An exception from doRequest is stored rather than thrown, so the worker returns null
			// and onPostExecute skips onComplete.
			res = doRequest(args);
		} catch (Exception e) {
			error = e;
			res = null;
		}
		return (T) res;
	}

	@Override
	protected void onPostExecute(T result){
		try {
			if (progressDialog.isShowing())	progressDialog.dismiss();
			if (error==null) onComplete(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCancelled() {
		if (progressDialog.isShowing())	progressDialog.dismiss();
	}

	public abstract void onStart();

	public abstract void onComplete(T res);

	public abstract T doRequest(String... args);

}
