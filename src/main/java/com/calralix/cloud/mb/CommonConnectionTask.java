/*
 * Runs one CommonConnection off the UI thread through AsyncTask and reports its outcome to a
 * callback. doInBackground calls execute, and onPostExecute passes status, text, bytes, exception
 * and this task to done on the UI thread. Cancelling the task aborts the HTTP request.
 */
package com.calralix.cloud.mb;

import android.os.AsyncTask;

class CommonConnectionTask extends AsyncTask<Void, Integer, Void> {

	private CommonConnection connection = null;
	private CommonConnectionCallback callback = null;
	private String cacheKey = null;

	CommonConnectionTask(CommonConnection connection, CommonConnectionCallback callback, String cacheKey) {
		this.connection = connection;
		this.callback = callback;
		this.cacheKey = cacheKey;
	}

	CommonConnectionTask(CommonConnection connection, CommonConnectionCallback callback) {
		 this(connection, callback, null);
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (this.connection != null) {
			// cacheKey only takes effect for connections built with the REST constructor.
			this.connection.execute(cacheKey);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (this.connection != null && this.callback != null) {
			this.callback.done(this.connection.getStatusCode(), this.connection.getResult(), this.connection.getResultData(), this.connection.getException(), this);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (this.connection != null) {
			this.connection.cancel();
		}
	}

}
