/*
 * Receives device-administrator events for the app. When admin rights are removed, it builds an
 * unenroll request from the credentials stored in the profile prefs and resets the profile once
 * that request completes. When the device password changes and meets the active policy, it records
 * that the password requirement is met. The warning shown before disabling comes from a string
 * resource.
 */
package com.ralrotec.officevpn;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import app.api.ProfileUtils;
import app.api.ServerRequestLoader;

import com.ralrotec.avpn.R;

public class OfficeVpnDeviceAdmin extends DeviceAdminReceiver {
	
	public static final String TAG = OfficeVpnDeviceAdmin.class.getSimpleName();
	
	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		return context.getString( R.string.deviceAdministratorDisableWarning );
	}
	
	@Override
	public void onDisabled(Context context, Intent intent) {
		Log.d(TAG, "OfficeVPN has been removed as a device administrator, unenrolling" );
		
		SharedPreferences settings = ProfileUtils.getProfilePrefs( context );
		Bundle args = new Bundle();
        args.putString( "deviceID", settings.getString( "id", "" ) );
        args.putString( "deviceUsername", settings.getString( "deviceUsername", "" ) );
        args.putString( "devicePassword", settings.getString( "devicePassword", "" ) );
        args.putString( "reason", "AppRevoked" );
        Loader<Object> loader = ServerRequestLoader.createLoader( 7, args, context );
        // Clears the shared pending-request state so RegisterActivity's onResume, which only
        // restarts a positive request type, does not pick anything up; this request runs outside
        // any activity.
        ServerRequestLoader.lastRequestType = -1;
        ServerRequestLoader.pendingExtras = null;
        loader.registerListener( 7, new Loader.OnLoadCompleteListener<Object>() {

			@Override
			public void onLoadComplete(Loader<Object> loader, Object data) {
				// Runs whenever the load completes, since data is not inspected, so the profile is
				// reset whatever the server returned.
				ProfileUtils.resetProfile( loader.getContext() );
			}
        	
        });
        loader.startLoading();
	}
	
	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService( Context.DEVICE_POLICY_SERVICE );
		// The two flags are written only when the new password satisfies the policy; otherwise
		// they keep their earlier values.
		if ( dpm.isActivePasswordSufficient() ) {
			SharedPreferences.Editor prefsEditor = ProfileUtils.getProfileEditor( context );
            prefsEditor.putBoolean( "enforcingPassword", false );
            prefsEditor.putBoolean( "passwordEnforced", true );
            prefsEditor.commit();
		}
	}
}
