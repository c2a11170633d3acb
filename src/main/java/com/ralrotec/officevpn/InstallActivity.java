/*
 * Runs the install or update step of a VPN profile and makes the device meet the profile's
 * password, lock-timeout and encryption policies. On each resume it loads the policy values into
 * the int and boolean fields, from the main profile preferences or, when the launching intent's
 * "profileUpdate" extra is true, from the temporary profile. It builds a readable policy text from
 * those values and stores it, then either finishes registration or shows dialog 9 asking the user
 * to accept. enforcePolicies applies the same fields through DevicePolicyManager for the
 * OfficeVpnDeviceAdmin component and records its progress flags in the temporary profile, so a
 * later onResume can re-offer or finish the work. exit reports the outcome by restarting loader 2
 * with a result bundle for InstallLoaderCallbacks. On failure, exit sends the user back to the
 * status or register screen.
 */
package com.ralrotec.officevpn;

import android.app.LoaderManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import app.api.AvpnDialogFragment;
import app.api.InstallCancelListener;
import app.api.InstallLoaderCallbacks;
import app.api.InvalidPolicyListener;
import app.api.PolicyRejectListener;
import app.api.ProfileUtils;
import app.api.ServerRequestLoader;
import app.api.base.BaseActivity;

import com.ralrotec.avpn.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * This Activity is used for VPN profile registration or update.
 */
public class InstallActivity extends BaseActivity {

	public static final String TAG = InstallActivity.class.getSimpleName();
	/**
	 * Concatenation of the screen lock, timeout and encryption texts built in onResume. It is
	 * saved under "policyString" and appended to the header of the accept dialog.
	 */
	public String policyString;
	public boolean encryptionRequired;
	/**
	 * These minimum counts and passwordQuality are read in onResume with a default of 0.
	 * enforcePolicies passes them unchanged to the matching DevicePolicyManager setters. A count
	 * of 0 adds no text to the policy description.
	 */
	public int minNumeric;
	public int minLetters;
	public int minSymbols;
	/**
	 * Lock timeout in milliseconds. A value of 0 means no timeout is required, because
	 * isScreenTimeoutRequired only tests for a value above 0.
	 */
	public int maxLockTimeout;
	public int minNonLetter;
	public int minUpperCase;
	public int minLowerCase;
	public int passwordQuality;
	/**
	 * Created in onCreate and passed to every show or dismiss dialog request, so it must exist
	 * before onResume runs.
	 */
	public Handler handler;
	/**
	 * Loader callbacks keyed by loader id. Only id 2 is registered, and exit looks it up when it
	 * restarts loader 2.
	 */
	public SparseArray<LoaderManager.LoaderCallbacks<Object>> loaderCallbacks = new SparseArray<LoaderManager.LoaderCallbacks<Object>>();

	/**
	 * Sets the layout, creates the dialog message handler and registers the
	 * loader callbacks used for the profile result request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();
		handler = ProfileUtils.createMessageHandler();
		// attach listener callbacks to InstallActivity
		loaderCallbacks.put(2, new InstallLoaderCallbacks(this));
		getLoaderManager();
	}
	
	@Override
	public void refreshView() {
		
	}
	
	
	/**
	 * Reads the profile policies (from the temporary profile when updating), stores their
	 * descriptions in the preferences and either completes the registration or asks
	 * the user to accept the policies.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Cancel button of dialog 8, shown while the policies are processed. For an update it
		// restores the registered state and opens the status screen. When the intent has no extras
		// it clears the whole profile and opens the register screen. If extras exist but
		// "profileUpdate" is false, the click only dismisses the dialog.
		AvpnDialogFragment.setNegativeButton(8, R.string.cancel,
		    new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialogInterface, int i) {
				    dialogInterface.dismiss();
					SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(getApplication());
					Bundle requestData = getIntent().getExtras(); 
					if (requestData != null) {
						boolean isProfileUpdate = getIntent().getExtras().getBoolean("profileUpdate");
						if (isProfileUpdate) {
							ProfileUtils.showToast(getApplication(), R.string.updateCancelled);
							editor.putBoolean("registered", true);
							editor.putBoolean("profileUpdate", false);
							editor.putBoolean("profileUpdateDownloaded", false);
							editor.commit();
							startStatusActivity();
						}
					} else {
						ProfileUtils.showToast(getApplication(), R.string.enrollmentCancelled);
						editor.clear();
						editor.commit();
						startRegisterActivity();
					}
			    }
		    });
		ProfileUtils.sendShowDialog(8, null, getFragmentManager(), handler);
		   
		String policyScreenLock = null;
		String policyScreenLockTimeout = null;
		String policyDeviceEncryption = null;
		
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());
		SharedPreferences.Editor editor = prefs.edit();
		// By default the policy values are read from the main profile, and the editor writes the
		// descriptions back to that same store.
		SharedPreferences policyPrefs = prefs;

		Bundle requestData = getIntent().getExtras(); 
		if (requestData != null) {
			boolean isProfileUpdate = getIntent().getExtras().getBoolean("profileUpdate");
			if (isProfileUpdate) {
				// A profile update is read from and written to the temporary profile preferences
				policyPrefs = ProfileUtils.getPrefs(getApplication(), R.string.tempProfileName);
				editor = policyPrefs.edit();
			}
		}
		
		DevicePolicyManager deviceManager = 
				(DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName adminComponent = new ComponentName(this, OfficeVpnDeviceAdmin.class);
		
		// The policy calls below need an active device admin, so without one the install is
		// reported as "Failed" and nothing more is done here.
		if (!deviceManager.isAdminActive(adminComponent)) {
			ProfileUtils.sendDismissDialog(8, getFragmentManager(), handler);
			exit("Failed", "", false);
			return;
		}
		
		// Defaults of 0 and false mean that a key missing from the profile imposes no requirement.
		passwordQuality = policyPrefs.getInt("quality", 0);
		minNumeric = policyPrefs.getInt("minNumeric", 0);
		minLetters = policyPrefs.getInt("minAlpha", 0);
		minNonLetter = policyPrefs.getInt("minNonLetters", 0);
		minLowerCase = policyPrefs.getInt("minLC", 0);
		minUpperCase = policyPrefs.getInt("minUC", 0);
		minSymbols = policyPrefs.getInt("minSymbols", 0);
		maxLockTimeout = policyPrefs.getInt("maxLockTimeoutMS", 0);
		encryptionRequired = policyPrefs.getBoolean("required", false);
		
		if (isScreenLockRequired()) {
			policyScreenLock = "\n" + getString(R.string.screenLockWarning);
			String qualityString = "";
			// Any positive quality stores "required" first. For qualities above SOMETHING, the key
			// is overwritten further down with the password prefix followed by the details.
			if (passwordQuality > 0) {
				editor.putString("policyScreenLock", getString(R.string.required));
				if (passwordQuality > DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
					qualityString += getPasswordQualityString();
				}
				// Only COMPLEX quality and above lists per-character counts. For example,
				// minNumeric 2 and minSymbols 1 append the numbers plural for 2 and the symbols
				// plural for 1.
				if (passwordQuality >= DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
					qualityString += minNumeric > 0 
							? getResources().getQuantityString(R.plurals.numbers, minNumeric, minNumeric) : "";
					qualityString += minLetters > 0 
							? getResources().getQuantityString(R.plurals.alpha, minLetters, minLetters) : "";
					qualityString += minNonLetter > 0 
							? getResources().getQuantityString(R.plurals.nonletters, minNonLetter, minNonLetter) : "";
					qualityString += minLowerCase > 0 
							? getResources().getQuantityString(R.plurals.lowercase, minLowerCase, minLowerCase) : "";
					qualityString += minUpperCase > 0 
							? getResources().getQuantityString(R.plurals.uppercase, minUpperCase, minUpperCase) : "";
					qualityString += minSymbols > 0 
							? getResources().getQuantityString(R.plurals.symbols, minSymbols, minSymbols) : "";
				}
				if (passwordQuality > DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
					editor.putString("policyScreenLock", getString(R.string.required_password_) + 
							qualityString);
				}
			}
			// When no quality description or counts apply, qualityString is empty and only the
			// warning line and a newline remain.
			policyScreenLock += qualityString + "\n";
		} else {
			editor.putString("policyScreenLock", getString(R.string.not_required));
			policyScreenLock = "\n";
		}
		
		if (isScreenTimeoutRequired()) {
			// Only the whole seconds, minutes or hours are shown, because the TimeUnit conversions
			// truncate. 90000 ms gives 1 minute. A value under 60000 ms is shown in seconds.
			long milliseconds = maxLockTimeout;
			String timeString = "";
			if (maxLockTimeout >= 60000 && maxLockTimeout < 3600000) {
				int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(milliseconds);
				timeString = getResources().getQuantityString(R.plurals.minutes, minutes, minutes).concat(timeString);
			} else if (maxLockTimeout >= 3600000){
				int hours = (int) TimeUnit.MILLISECONDS.toHours(milliseconds);
				timeString = getResources().getQuantityString(R.plurals.hours, hours, hours).concat(timeString);
				// 5400000 ms gives 1 hour and a remainder of 1800000 ms, so 30 minutes is appended.
				// Exactly 3600000 ms shows hours only.
				int remainderMillis = maxLockTimeout % 3600000;
				if (remainderMillis > 0) {
					milliseconds = remainderMillis;
					int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(milliseconds);
					String minutesString = 
							getResources().getQuantityString(R.plurals.minutes, minutes, minutes);
					timeString = timeString.concat(" " + minutesString);
				}
			} else {
				// Values under 60000 ms are shown in whole seconds. For example, 45000 ms gives 45
				// seconds and 500 ms gives 0 seconds.
				int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(milliseconds);
				timeString = getResources().getQuantityString(R.plurals.seconds, seconds, seconds);
			}
			
			// The timeout text is committed right away, before the encryption keys are added
			// below.
			editor.putString("policyScreenLockTimeout", timeString);
			editor.commit();
			
			policyScreenLockTimeout = getString(R.string.screenTimeoutWarning) + " " + timeString;
			policyScreenLockTimeout += "\n";
		} else {
			policyScreenLockTimeout = "";
			editor.putString("policyScreenLockTimeout", getString(R.string.not_required));
		}
		
		if (isEncryptionRequired()) {
			policyDeviceEncryption = getString(R.string.encryptionWarning);
			policyDeviceEncryption += "\n";
			editor.putString("policyDeviceEncryption", getString(R.string.required));
		} else {
			policyDeviceEncryption = "";
			editor.putString("policyDeviceEncryption", getString(R.string.not_required));
		}
		editor.commit();

		// With no screen lock, no timeout and no encryption, the result is just "\n", because the
		// timeout and encryption parts are empty strings.
		policyString = policyScreenLock + policyScreenLockTimeout + policyDeviceEncryption;
		
		editor.putString("policyString", policyString);
		editor.commit();
		
		// The next step depends on the main profile. With no "profileID" the user goes back to
		// registration. A profile already marked registered is completed directly. Otherwise the
		// user must accept or finish enforcing the policies.
		if (!prefs.contains("profileID")) {
			startRegisterActivity();
		} else if (prefs.getBoolean("registered", false)) {
			completeRegistration();
		} else {
			// These enforcement flags are reset in the main profile only. The checks below read
			// the temporary profile, where enforcePolicies and onActivityResult record their
			// progress.
			SharedPreferences.Editor editorUpdate = prefs.edit();
			editorUpdate.putBoolean("enforcingPassword", false);
			editorUpdate.putBoolean("enforcingEncryption", false);
			editorUpdate.putBoolean("passwordEnforced", false);
			editorUpdate.putBoolean("encryptionEnforced", false);
			editorUpdate.commit();
			// enforcePolicies records its progress in the temporary profile
			SharedPreferences tempPrefs = ProfileUtils.getPrefs(getApplication(), R.string.tempProfileName);
			
			// Has policy previously been enforced and the user hasn't completed it yet?
			if ((tempPrefs.getBoolean("enforcingPassword", false) && 
					    !tempPrefs.getBoolean("passwordEnforced", false)) 		|| 
					(tempPrefs.getBoolean("enforcingEncryption", false) && 
						!tempPrefs.getBoolean("encryptionEnforced", false))) {
				
				// Enforcement was started earlier but not finished. OK in dialog 9 runs
				// enforcePolicies again, and cancel exits with "UserPolicyReject".
				AvpnDialogFragment.setPositiveButton(9, R.string.ok,  new 
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						enforcePolicies();
					}
				});
				AvpnDialogFragment.setNegativeButton(9, R.string.cancel, new 
				    DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						// User has cancelled following a policy warning
						exit("UserPolicyReject", "", false);
					}
				});
				ProfileUtils.sendShowDialog(9, 
						getString(R.string.setPolicyDialogMessageHeader) + policyString, getFragmentManager(), handler);
			} else if (
					(!tempPrefs.getBoolean("enforcingPassword", false) 	&& 
					  tempPrefs.getBoolean("passwordEnforced", false) ) || 
					 (!tempPrefs.getBoolean("enforcingEncryption", false)   && 
						tempPrefs.getBoolean("encryptionEnforced", false))) { 
				// Policy enforcement has completed
				enforcePolicies();
			}	
			
			SharedPreferences.Editor tempEditor = ProfileUtils.getPrefsEditor(getApplication(), R.string.tempProfileName);
			// When the profile requires nothing, every admin policy is reset to no requirement, so
			// values set by an earlier enforcePolicies call no longer apply. "policy" is then set
			// to false and registration completes without asking the user.
			if (!isScreenLockRequired() && !isScreenTimeoutRequired() && !isEncryptionRequired()) {
				deviceManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				adminComponent = new ComponentName(this, OfficeVpnDeviceAdmin.class);

				deviceManager.setStorageEncryption(adminComponent, false);
				deviceManager.setMaximumTimeToLock(adminComponent, 0);
				deviceManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				deviceManager.setPasswordMinimumNumeric(adminComponent,      0);
				
				deviceManager.setPasswordMinimumLetters(adminComponent,      0);
				deviceManager.setPasswordMinimumNonLetter(adminComponent,    0);
				deviceManager.setPasswordMinimumLowerCase(adminComponent,    0);
				deviceManager.setPasswordMinimumUpperCase(adminComponent,    0);
				deviceManager.setPasswordMinimumSymbols(adminComponent,      0);

				tempEditor.putBoolean("policy", false);
				tempEditor.commit();
				completeRegistration();
				return;
			}
			// show dialog asking for confirmation from user (Y/N) that they accept the policies.
			tempEditor.putBoolean("policy", true);
			tempEditor.commit();
			// When at least one policy applies, "policy" is set to true and dialog 9 shows the
			// policy text. Its buttons are handled by InstallCancelListener and
			// PolicyRejectListener.
			AvpnDialogFragment.setPositiveButton(9, R.string.ok, new InstallCancelListener(this));
			AvpnDialogFragment.setNegativeButton(9, R.string.cancel, new PolicyRejectListener(this));
			ProfileUtils.sendShowDialog(9, 
					getString(R.string.setPolicyDialogMessageHeader) + policyString, getFragmentManager(), handler);
		}
	}
	
	/**
	 * Saves the current time, the pending dialog id and the running request, if any.
	 * The loader of the running request is marked as cancelled.
	 */
	@Override
	public void onSaveInstanceState(Bundle stateBundle) {
		// The save time is stored under this literal key so that onRestoreInstanceState can log
		// how long the save and restore took.
		stateBundle.putLong("System.currentTimeMillis()", System.currentTimeMillis());
		// A value of -1 means no dialog is pending; that is the only case where nothing is logged.
		stateBundle.putInt("dialogId", ProfileUtils.pendingDialog);
		if (ProfileUtils.pendingDialog > -1) {
			Log.d(TAG, "Saving AvpnDialogFragment id \"" + 
								AvpnDialogFragment.dialogTags[ProfileUtils.pendingDialog] + "\" to be restored");
		}
		// A request is saved only when both its type and its extras are known. The loader whose id
		// equals the request type is then marked cancelled.
		if (ServerRequestLoader.lastRequestType > -1 && ServerRequestLoader.pendingExtras != null) {
			Log.d(TAG, "Saving APIRequest id \"" + 
								ServerRequestLoader.requestNameFor(ServerRequestLoader.lastRequestType) + "\" to be restarted");
			stateBundle.putInt("runningRequest", ServerRequestLoader.lastRequestType);
			stateBundle.putBundle("runningArguments", ServerRequestLoader.pendingExtras);
			ServerRequestLoader loader = (ServerRequestLoader)
					getLoaderManager().getLoader(ServerRequestLoader.lastRequestType);
			loader.cancelled = true;
		}
		
		super.onSaveInstanceState(stateBundle);
	}

	/**
	 * Copies the saved dialog id and running request back into the static fields of ProfileUtils
	 * and ServerRequestLoader. Because getInt returns 0 for a missing key, only request types
	 * above 0 are restored, and only when their arguments bundle is present.
	 */
	@Override
	public void onRestoreInstanceState(Bundle stateBundle) {
		getFragmentManager();
		if (stateBundle.getInt("dialogId") > -1) {
			ProfileUtils.pendingDialog = stateBundle.getInt("dialogId");
		}
		if (stateBundle.getInt("runningRequest") > 0 && stateBundle.getBundle("runningArguments") != null) {
			ServerRequestLoader.lastRequestType = stateBundle.getInt("runningRequest");
			ServerRequestLoader.pendingExtras = stateBundle.getBundle("runningArguments");
		}
		// Elapsed milliseconds between onSaveInstanceState and this restore. The value is only
		// logged.
		long lastGuiUpdateDelay = System.currentTimeMillis() - stateBundle.getLong("System.currentTimeMillis()");
		Log.d(TAG, "onRestoreInstanceState - took " + lastGuiUpdateDelay + "ms");
		super.onRestoreInstanceState(stateBundle);
	}
	
	/**
	 * Ends the install with the given result. An accepted update is merged into the main profile.
	 * The outcome is then sent to loader 2, and on any result other than the ok string the user is
	 * returned to the status or register screen. noRestartLoader and enrollStatus are passed
	 * through in the bundle.
	 */
	public final void exit(String result, String enrollStatus, boolean noRestartLoader) {
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());
		SharedPreferences.Editor editor = prefs.edit();
		SharedPreferences tempPrefs = null;
		Log.d(TAG, "Exiting with " + result);
		boolean isProfileUpdate = false;
		Bundle requestData = getIntent().getExtras();  
		if (requestData != null) {
			isProfileUpdate = getIntent().getExtras().getBoolean("profileUpdate");
		}
		// Only an update whose result equals the ok string copies the temporary profile's policy
		// texts and enforcement flags into the main profile. It then applies the updated profile
		// JSON and clears the temporary profile.
		if (isProfileUpdate && result.equals(getString(R.string.ok))) {
			try {
				tempPrefs = ProfileUtils.getPrefs(getApplication(), R.string.tempProfileName);
				String updatedProfile = tempPrefs.getString("updatedProfile", null);
				if (updatedProfile != null) {
					editor.remove("profileUpdate");
					editor.remove("profileUpdateDownloaded");
					editor.putString("policyString", tempPrefs.getString("policyString", ""));
					editor.putString("policyScreenLock", 
							tempPrefs.getString("policyScreenLock", ""));
					editor.putString("policyScreenLockTimeout", 
							tempPrefs.getString("policyScreenLockTimeout", ""));
					editor.putString("policyDeviceEncryption", 
							tempPrefs.getString("policyDeviceEncryption", ""));
					editor.putBoolean("policy", tempPrefs.getBoolean("policy", false));
					editor.putBoolean("maxScreenLockEnforced", 
							tempPrefs.getBoolean("maxScreenLockEnforced", false));
					editor.putBoolean("enforcingPassword", 
							tempPrefs.getBoolean("enforcingPassword", false));
					editor.putBoolean("passwordEnforced", 
							tempPrefs.getBoolean("passwordEnforced", false));
					editor.putBoolean("enforcingEncryption", 
							tempPrefs.getBoolean("enforcingEncryption", false));
					editor.putBoolean("encryptionEnforced", 
							tempPrefs.getBoolean("encryptionEnforced", false));
					editor.putBoolean("encryptionUnsupported", 
							tempPrefs.getBoolean("encryptionUnsupported", false));
					// An updated profile string without a timeout key stores 0, which means no
					// timeout requirement.
					if (!updatedProfile.contains("maxLockTimeoutMS")) {
						editor.putInt("maxLockTimeoutMS", 0);
					}
					ProfileUtils.applyProfileString(editor, updatedProfile);
					// The main profile is committed before the temporary profile is cleared, so
					// the copied values are saved before their source is removed.
					editor.putLong("lastFetchMillis", -1);
					editor.commit();
					tempPrefs.edit().clear().commit();
				}
			} catch (JSONException e) {
				// When applyProfileString throws, the edits put so far stay in the editor. In the
				// update branch they are committed with the removals further below.
				ProfileUtils.logException(TAG, e);
			}
		}
		if (result != null) {
			Bundle callbackBundle = new Bundle();
			// "profileResult" is true only for the exact string "OK".
			callbackBundle.putBoolean("profileResult", result.equals("OK"));
			callbackBundle.putString("deviceID", prefs.getString("id", ""));
			// The profile id comes from the main profile, except for an update that did not end
			// with the ok string. In that case the pending update's id from the temporary profile
			// is reported.
			if (!isProfileUpdate || result.equals(getString(R.string.ok))) {
				callbackBundle.putString("profileID", prefs.getString("profileID", ""));
			} else {
				tempPrefs = ProfileUtils.getPrefs(getApplication(), R.string.tempProfileName);
				callbackBundle.putString("profileID", tempPrefs.getString("profileID", ""));
			}
			callbackBundle.putString("deviceUsername", prefs.getString("deviceUsername", ""));
			callbackBundle.putString("devicePassword", prefs.getString("devicePassword", ""));
			callbackBundle.putString("result", result);
			if (enrollStatus != null && enrollStatus != "") {
				callbackBundle.putString("enrollStatus", enrollStatus);
			}
			callbackBundle.putBoolean("noRestartLoader", noRestartLoader);
			// restartLoader replaces any existing loader with id 2, so the callbacks registered in
			// onCreate receive this bundle as its arguments.
			getLoaderManager().restartLoader(2, 
					callbackBundle, loaderCallbacks.get(2));
		}
		// On success only the update timestamps and flag are removed. On failure, an update is
		// rolled back to its registered state and opens the status screen, while a new enrollment
		// wipes the profile and opens the register screen.
		if (result.equals(getString(R.string.ok))) {
			if (isProfileUpdate) {
				editor.remove("lastUpdateMillis");
				editor.remove("lastFetchMillis");
				editor.remove("profileUpdate");
				editor.commit();
			}
		} else {
			if (isProfileUpdate) {
				ProfileUtils.showToast(getApplication(), R.string.updateCancelled);
				editor.putBoolean("registered", true);
				editor.putBoolean("profileUpdate", false);
				editor.putBoolean("profileUpdateDownloaded", false);
				editor.commit();
				startStatusActivity();
			} else {
				editor.clear();
				editor.commit();
				startRegisterActivity();
			}
		}
	}
	
	/**
	 * Marks the profile as registered with no update pending, then reports "OK" through exit.
	 */
	public final void completeRegistration() {
		SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(getApplication());
		editor.putBoolean("registered", true);
		editor.putBoolean("profileUpdate", false);
		editor.putBoolean("profileUpdateDownloaded", false);
		editor.commit();
		exit("OK", "", false);
	}
	
	public final boolean isEncryptionRequired() {
		return encryptionRequired;
	}

	/**
	 * @return boolean indicating whether screen lock required by profile
	 */
	public final boolean isScreenLockRequired() {
		// Because && binds tighter than ||, the second term requires passwordQuality to equal
		// COMPLEX, which is a positive constant. The result is therefore true exactly when
		// passwordQuality is above 0.
		return 	passwordQuality > 0 					   || 
				passwordQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX   				   &&
				(minNumeric > 0 || minLetters > 0 	   ||
				minNonLetter > 0 || minLowerCase > 0   ||
				minUpperCase > 0 || minSymbols > 0);
	}

	public final boolean isScreenTimeoutRequired() {
		return maxLockTimeout > 0;
	}

	/**
	 * Picks the update or register layout from the "profileUpdate" extra. Because
	 * onConfigurationChanged calls it too, an update shows the toast again on each configuration
	 * change.
	 */
	public final void setLayout() {
		boolean isProfileUpdate = false;
		Bundle requestData = getIntent().getExtras();
		if (requestData != null) {
			isProfileUpdate = getIntent().getExtras().getBoolean("profileUpdate");
		}
		if (isProfileUpdate) {
			ProfileUtils.showToast(getApplication(), R.string.updatingProfile);
			setContentView(R.layout.activity_update);
		} else {
			setContentView(R.layout.activity_register);
		}
	}

	/**
	 * Clears the static pending request state so no finished request is saved or restarted later.
	 * It then calls sendDismissDialog with -1 and replaces this activity with RegisterActivity.
	 */
	public final void startRegisterActivity() {
		ServerRequestLoader.pendingExtras = null;
		ServerRequestLoader.lastRequestType = -1;
		ProfileUtils.sendDismissDialog(-1, getFragmentManager(), handler);
		startActivity(new Intent(this, RegisterActivity.class));
		finish();
	}

	/**
	 * Same clearing and dismissal as startRegisterActivity, but it replaces this activity with
	 * StatusActivity.
	 */
	public final void startStatusActivity() {
		ServerRequestLoader.lastRequestType = -1;
		ServerRequestLoader.pendingExtras = null;
		ProfileUtils.sendDismissDialog(-1, getFragmentManager(), handler);
		startActivity(new Intent(this, StatusActivity.class));
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Request " + requestCode + "|Result" + resultCode);
		// Request code 2 is the ACTION_START_ENCRYPTION launch in enforcePolicies. Marking
		// encryption as enforced in the temporary profile lets the next onResume treat that step
		// as complete. Request code 1, the password screen, is not handled here.
		if (requestCode == 2 && resultCode == RESULT_OK) { // Encryption succeeded
			SharedPreferences.Editor editor = 
					ProfileUtils.getPrefsEditor(getApplication(), R.string.tempProfileName);
			editor.remove("enforcingEncryption");
			editor.putBoolean("encryptionEnforced", true);
			editor.commit();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is inflated again for the new configuration, and the fields keep their
		// values.
		setLayout();
	}

	/**
	 * @return the description of the required password quality, or an empty string
	 */
	private String getPasswordQualityString() {
		int resourceID = -1;
		// Maps the quality constant to its description and formats it into the passwordQuality
		// template. For example, NUMERIC gives the template filled with passwordQualityNumeric.
		switch(passwordQuality) {
		case DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK:
			resourceID = R.string.passwordQualityBiometricWeak;
			break;
		case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
			resourceID = R.string.passwordQualitySomething;
			break;
		case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
			resourceID = R.string.passwordQualityNumeric;
			break;
		case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
			resourceID = R.string.passwordQualityAlphabetic;
			break;
		case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
			resourceID = R.string.passwordQualityAlphanumeric;
			break;
		case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
			resourceID = R.string.passwordQualityComplex;
			break;
		default:
			break;
		}
		// A quality of 0 or less, or one without a description, gives an empty string, so no
		// resource is looked up.
		return (passwordQuality > 0 && resourceID != -1 ? String.format(getString(R.string.passwordQuality), getString(resourceID)) : "");
	}
	
	/**
	 * Applies the screen lock, password and encryption policies through the device admin,
	 * asking the user to set a new password or start encryption where needed.
	 * Completes the registration when nothing is left pending.
	 */
	public final void enforcePolicies() {
		final SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());
		SharedPreferences tempPrefs = ProfileUtils.getPrefs(getApplication(), R.string.tempProfileName);

		DevicePolicyManager deviceManager =
				(DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName adminComponent = new ComponentName(getApplication(), OfficeVpnDeviceAdmin.class);
		// Same cancel behaviour as dialog 8 in onResume. The dialog is shown again because
		// enforcePolicies can also be called from dialog 9's OK button.
		AvpnDialogFragment.setNegativeButton(8, R.string.cancel,
		    new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialogInterface, int i) {
				    dialogInterface.dismiss();
					SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(getApplication());
					Bundle requestData = getIntent().getExtras(); 
					if (requestData != null) {
						boolean isProfileUpdate = getIntent().getExtras().getBoolean("profileUpdate");
						if (isProfileUpdate) {
							ProfileUtils.showToast(getApplication(), R.string.updateCancelled);
							editor.putBoolean("registered", true);
							editor.putBoolean("profileUpdate", false);
							editor.putBoolean("profileUpdateDownloaded", false);
							editor.commit();
							startStatusActivity();
						}
					} else {
						ProfileUtils.showToast(getApplication(), R.string.enrollmentCancelled);
						editor.clear();
						editor.commit();
						startRegisterActivity();
					}
			    }
		    });
		ProfileUtils.sendShowDialog(
				8, null, getFragmentManager(), handler);
		
		Log.d(TAG, "Enforcing screen lock policies");
		Log.d(TAG, "Setting screen timeout to " + 
			maxLockTimeout);
		// A maxLockTimeout of 0 is passed as it is; DevicePolicyManager treats 0 as no limit.
		deviceManager.setMaximumTimeToLock(adminComponent, maxLockTimeout);
		SharedPreferences.Editor tempEditor = ProfileUtils.getPrefsEditor(getApplication(), R.string.tempProfileName);
		tempEditor.putBoolean("maxScreenLockEnforced", true);
		tempEditor.commit();
		Log.d(TAG, "Screen lock policies enforced");

		tempEditor = ProfileUtils.getPrefsEditor(getApplication(), R.string.tempProfileName);
		
        
		Log.d(TAG, "Enforcing password policies");
		// Each field is passed unchanged. With passwordQuality 0 (UNSPECIFIED) and all counts at
		// 0, these calls set no password requirement.
		deviceManager.setPasswordQuality(adminComponent, passwordQuality);
		deviceManager.setPasswordMinimumNumeric(adminComponent, minNumeric);
		deviceManager.setPasswordMinimumLetters(adminComponent, minLetters);
		deviceManager.setPasswordMinimumNonLetter(adminComponent, minNonLetter);
		deviceManager.setPasswordMinimumLowerCase(adminComponent, minLowerCase);
		deviceManager.setPasswordMinimumUpperCase(adminComponent, minUpperCase);
		deviceManager.setPasswordMinimumSymbols(adminComponent, minSymbols);
		
		Log.d (TAG, "isActivePasswordSufficient(): " + deviceManager.isActivePasswordSufficient());
		// If the current password does not meet the new policy, the system password screen is
		// opened with request code 1. enforcingPassword is flagged so that a later onResume finds
		// the step unfinished and offers dialog 9 again.
		if (!deviceManager.isActivePasswordSufficient()) {
			Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
			tempEditor.putBoolean("enforcingPassword", true);
			tempEditor.commit();
			ProfileUtils.sendDismissDialog(-1, getFragmentManager(), handler);
			startActivityForResult(intent, 1);
		} else {
			tempEditor.putBoolean("enforcingPassword", false);
			tempEditor.putBoolean("passwordEnforced", true);
			tempEditor.commit();
			ProfileUtils.sendDismissDialog(-1, getFragmentManager(), handler);		
		}

		// Encryption is not started while a password change is still pending.
		if (isEncryptionRequired() && !tempPrefs.getBoolean("enforcingPassword", false)) {
			Log.d(TAG, "Enforcing encryption policy");
			deviceManager.setStorageEncryption(adminComponent, true);
			tempEditor = ProfileUtils.getPrefsEditor(getApplication(), R.string.tempProfileName);
			int encryptionStatus = deviceManager.getStorageEncryptionStatus();
			switch (encryptionStatus) {
			// Storage that is already encrypted is recorded as enforced at once, and no system
			// screen is opened.
			case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
				tempEditor.putBoolean("encryptionEnforced", true);
				tempEditor.remove("enforcingEncryption");
				tempEditor.commit();
				break;
			case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:	
				// Starts system encryption with request code 2. onActivityResult records success
				// and clears enforcingEncryption.
				Intent intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
				tempEditor.putBoolean("enforcingEncryption", true);
				tempEditor.commit();
				startActivityForResult(intent, 2);
				break;
			case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
				// The device cannot encrypt. This is recorded and dialog 2 is shown, with
				// InvalidPolicyListener handling its only button.
				tempEditor.putBoolean("encryptionUnsupported", true);
				tempEditor.commit();
				AvpnDialogFragment.setNeutralButton(2, R.string.ok, 
				    new InvalidPolicyListener(this));
				ProfileUtils.sendShowDialog(2, 
					null, getFragmentManager(), handler);
				break;
			default:
				break;
			}
		}

		// Each flag is true if it is set in either the main or the temporary profile. Registration
		// completes only when no password or encryption step is pending and encryption was not
		// found unsupported.
		boolean encryptionUnsupported = prefs.getBoolean("encryptionUnsupported", false) 	||
				tempPrefs.getBoolean("encryptionUnsupported", false);
		boolean enforcingEncryption = prefs.getBoolean("enforcingEncryption", false)	|| 
				tempPrefs.getBoolean("enforcingEncryption", false);
		boolean enforcingPassword = prefs.getBoolean("enforcingPassword", false)		||
				tempPrefs.getBoolean("enforcingPassword", false);	

		if (!(encryptionUnsupported || enforcingEncryption || enforcingPassword)) {
			completeRegistration();
		}
	}
}
