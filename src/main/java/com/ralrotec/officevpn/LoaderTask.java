/*
 * Runs one server request of a given type on a background thread. The constructor builds the
 * loader, onPreExecute builds its request on the UI thread, and doInBackground runs it.
 * onPostExecute then passes the result to the StatusActivity callbacks stored under the loader's
 * request type.
 */
package com.ralrotec.officevpn;

import android.app.LoaderManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.api.ProfileUtils;
import app.api.ServerRequestLoader;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

/**
 * Runs a server request off the UI thread and passes the result to the
 * loader callbacks StatusActivity registered for that request.
 */
public class LoaderTask extends AsyncTask<Void, Void, Object> {
	public ServerRequestLoader loader;
	public final StatusActivity activity;

	public LoaderTask(final StatusActivity act, final int loaderType, final Bundle extras, final Context appContext) {
		activity = act;
		loader = (ServerRequestLoader) ServerRequestLoader.createLoader(
				loaderType, extras, appContext);
	}

	@Override
	public Object doInBackground(Void... params) {
		return loader.loadInBackground();
	}

	@Override
	public void onPostExecute(Object result) {
		// Callbacks are looked up by the loader's own requestType, so this task reaches the entry
		// that StatusActivity stored for that id in onCreate (3 to 6).
		LoaderManager.LoaderCallbacks<Object> callbacks = activity.loaderCallbacks
				.get(loader.requestType);
		callbacks.onLoadFinished(loader, result);
	}

	@Override
	public void onPreExecute() {
		try {
			loader.buildRequest();
		} catch (UnsupportedEncodingException | MalformedURLException ex) {
			ProfileUtils.logException(StatusActivity.TAG, ex);
		}
	}
}
