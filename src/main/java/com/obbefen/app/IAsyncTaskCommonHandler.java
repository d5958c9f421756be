/*
 * Lets one callback object take any task's start, result and cancel.
 */
package com.obbefen.app;

/** Receives the steps of an AsyncTask on the UI thread. */
public interface IAsyncTaskCommonHandler
{
	public void onPreExecute();

	public void onPostExecute(Object result);

	public void onCancelled();
}
