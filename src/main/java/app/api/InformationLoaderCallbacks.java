/*
 * Ends a server request for InformationActivity by relaxing device policies and resetting the
 * profile, then returns to registration. onLoadFinished ignores the response data and runs the
 * same steps for any result, including null. It clears the static request state in
 * ServerRequestLoader and sets each policy this class touches to its loosest value. It then resets
 * the stored profile, dismisses dialog 7, and calls resetRegistration. Loader creation and reset
 * are delegated to ServerRequestLoader.
 */
package app.api;

import android.app.LoaderManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;

import com.ralrotec.officevpn.InformationActivity;
import com.ralrotec.officevpn.OfficeVpnDeviceAdmin;

public class InformationLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object>
{
	public final InformationActivity activity;

	public void onLoadFinished(Loader<Object> loader, Object dataObj)
	{
		Log.d(InformationActivity.TAG, "onLoadFinished");
		// These two statics are cleared the same way by every callbacks class here when it handles
		// a response.
		ServerRequestLoader.lastRequestType = -1;
		ServerRequestLoader.pendingExtras = null;
		// These calls need the app to be an active device admin; otherwise DevicePolicyManager
		// throws SecurityException. A time-to-lock of zero means no limit.
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager)this.activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName componentName = new ComponentName(this.activity, OfficeVpnDeviceAdmin.class);
		devicePolicyManager.setStorageEncryption(componentName, false);
		devicePolicyManager.setMaximumTimeToLock(componentName, 0L);
		devicePolicyManager.setPasswordQuality(componentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
		devicePolicyManager.setPasswordMinimumNumeric(componentName, 0);
		devicePolicyManager.setPasswordMinimumLetters(componentName, 0);
		devicePolicyManager.setPasswordMinimumNonLetter(componentName, 0);
		devicePolicyManager.setPasswordMinimumLowerCase(componentName, 0);
		devicePolicyManager.setPasswordMinimumUpperCase(componentName, 0);
		devicePolicyManager.setPasswordMinimumSymbols(componentName, 0);
		// Runs after the policies are relaxed. Dialog 7 is the Unregistering dialog, and it is
		// closed through the activity's handler.
		ProfileUtils.resetProfile(this.activity.getApplication());
		ProfileUtils.sendDismissDialog(7, this.activity.getFragmentManager(), this.activity.handler);
		this.activity.resetRegistration();
	}

	public InformationLoaderCallbacks(InformationActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * The request type doubles as the loader id that ServerRequestLoader.requestNameFor later
	 * reads.
	 */
	public Loader<Object> onCreateLoader(int requestType, Bundle extras)
	{
		return ServerRequestLoader.createLoader(requestType, extras, this.activity.getApplication());
	}

	public void onLoaderReset(Loader<Object> loader)
	{
		ServerRequestLoader.cancelLoader(loader);
	}
}
