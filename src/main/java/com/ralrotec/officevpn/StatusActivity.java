/*
 * Shows the VPN connection, network and device status screen and keeps it current from three
 * sources: server requests run through the LoaderManager or LoaderTask, officeVPNstatus local
 * broadcasts handled by statusReceiver, and profile values in shared preferences. onCreate
 * registers one callbacks object per request id: 3 get_info, 4 get_status, 5 get_profile and 6
 * get_admin. onResume checks for a registered profile and active device admin and sends the user
 * to registration if either is missing; otherwise it starts a Timer that sends get_info and
 * get_status on each interval. The static ServerRequestLoader fields lastRequestType and
 * pendingExtras carry an unfinished request across save and restore, so onResume can restart it.
 */
package com.ralrotec.officevpn;

import android.app.LoaderManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.AvpnDialogFragment;
import app.api.DateSettingsListener;
import app.api.OptionsLoadCallbacks;
import app.api.ProfileUtils;
import app.api.ServerRequestLoader;
import app.api.StatusLoadCallbacks;
import app.api.StatusLoaderCallbacks;
import app.api.SuggestTimeDismissListener;
import app.api.UpdateLoadCallbacks;
import app.api.base.BaseActivity;

import com.ralrotec.avpn.R;

import text.util.TextBuilder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatusActivity extends BaseActivity {
	public static final String TAG = StatusActivity.class.getSimpleName();
	public Button connectButton, infoButton, profileUpdateButton;
	public TextView connectionStatusText, networkStatusText, deviceLabel, deviceStatusText;
	public View networkProgress, deviceProgress;
	/**
	 * vpnConnecting is true from a Connecting status until the next Connected or Disconnected one,
	 * and it decides whether the device text or its spinner shows. resumed limits time suggestions
	 * to a visible activity. showSuccess is read once from prefs in onCreate and cleared after the
	 * success dialog.
	 */
	public boolean vpnConnecting, resumed, showSuccess;
	/**
	 * Created by startStatusPolling; cancelled in onPause, onDestroy and goToRegister, so each
	 * onResume that polls builds a new one.
	 */
	public Timer statusTimer;
	public Handler refreshHandler;
	/**
	 * elapsedRealtime in milliseconds when the last time-suggestion dialog was shown, compared in
	 * suggestTime to rate-limit it.
	 */
	public long lastSuggestTime;
	
	// loader callbacks keyed by request id
	public SparseArray<LoaderManager.LoaderCallbacks<Object>> loaderCallbacks = new SparseArray<>();
	
	/**
	 * Shows the time-suggestion dialog only while resumed and only after the configured wait.
	 * Example: with a 10 minute setting the threshold is 10*60*1000 = 600000 ms, and because
	 * onCreate back-dates lastSuggestTime by 300000 ms, the first suggestion can appear 5 minutes
	 * after creation.
	 */
	public static void suggestTime(final StatusActivity activity) {
		// Check if user has been notified of bad time recently
		if (activity.resumed
		&& SystemClock.elapsedRealtime() - activity.lastSuggestTime
		> activity.getResources().getInteger(R.integer.waitToSuggestTimeAgainMinutes) * 60 * 1000) {
			// Both buttons are set on dialog id 3 before sendShowDialog shows it, so OK goes to
			// DateSettingsListener and Cancel goes to SuggestTimeDismissListener.
			AvpnDialogFragment.setPositiveButton(3,
					R.string.ok, new DateSettingsListener(activity));
			AvpnDialogFragment.setNegativeButton(3,
					R.string.cancel, new SuggestTimeDismissListener(activity));
			SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(activity.getApplication());
			// suggestingTime marks a suggestion in progress; onCreate and the result for request 2
			// remove it.
			editor.putBoolean("suggestingTime", true);
			editor.commit();
			ProfileUtils.sendShowDialog(3, null, activity.getFragmentManager(), activity.refreshHandler);
			// Stamped after showing, so a broadcast carrying suggestNewTime within the wait window
			// does nothing.
			activity.lastSuggestTime = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Restarts the get_admin request (id 6) with the device id and credentials from profile prefs,
	 * using empty strings for any missing value; without a profileID it only logs.
	 */
	public static void restartAdminLoader(StatusActivity statusActivity) {
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(statusActivity.getApplication());
		if (prefs.getString("profileID", null) == null) {
			Log.e(TAG, "Cannot make a get_admin request without a profile");
			return;
		}
		Bundle extras = new Bundle();
		extras.putString("deviceID", prefs.getString("id", ""));
		extras.putString("deviceUsername", prefs.getString("deviceUsername", ""));
		extras.putString("devicePassword", prefs.getString("devicePassword", ""));
		statusActivity.getLoaderManager().restartLoader(6, extras, statusActivity.loaderCallbacks.get(6));
	}
	
	/**
	 * Inflate and init member variables. Called when first created, or when the 
	 * configuration has changed, eg. orientation
	 */
	public final void initViews() {
		// Setting the content view replaces every earlier view, so each field below is looked up
		// again and each listener reattached.
		setContentView(R.layout.activity_status);
		connectButton = (Button) findViewById(R.id.connect_button);
		connectionStatusText = (TextView) findViewById(R.id.connectionStatusHeading);
		
		networkStatusText = (TextView) findViewById(R.id.myNetworkValue);
		networkProgress = findViewById(R.id.networkProgressBar);

		deviceProgress = findViewById(R.id.deviceProgressBar);
		deviceLabel = (TextView) findViewById(R.id.myDeviceLabel);
		deviceStatusText = (TextView) findViewById(R.id.myDeviceValue);
		profileUpdateButton = (Button) findViewById(R.id.profileUpdateButton);
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());
		// A pending or downloaded profile update hides the device status text and shows the update
		// button in its place.
		if (prefs.getBoolean("profileUpdate", false)
		|| prefs.getBoolean("profileUpdateDownloaded", false)) {
			deviceStatusText.setVisibility(View.INVISIBLE);
			profileUpdateButton.setVisibility(View.VISIBLE);
		} else {
			deviceStatusText.setVisibility(View.VISIBLE);
			profileUpdateButton.setVisibility(View.INVISIBLE);
		}
		networkStatusText.setVisibility(View.VISIBLE);
		networkProgress.setVisibility(View.INVISIBLE);
		deviceProgress.setVisibility(View.INVISIBLE);
		// Views start in the idle, not-connected state; onConfigurationChanged then refreshes them
		// from prefs or from VPNService.
		connectButton.setText(R.string.connect);
		
		profileUpdateButton.setOnClickListener(profileUpdateClickListener);
		connectButton.setOnClickListener(connectClickListener);
		infoButton = (Button) findViewById(R.id.info);
		infoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent infoPage = new Intent(StatusActivity.this, InformationActivity.class);
				// Clearing the saved request before leaving keeps onResume from restarting it when
				// the user returns.
				ServerRequestLoader.lastRequestType = -1;
	    		ServerRequestLoader.pendingExtras = null;
	    		startActivity(infoPage);
			}
		});
	}
	
	/**
	 * Recolours the title and status container and gives both buttons the dark selector; it needs
	 * connectButton and infoButton, which initViews sets.
	 */
	@Override
	public void applyTheme() {
		findViewById(R.id.title).setBackgroundColor(resolveColor(R.color.label_dark_background));
		findViewById(R.id.status_container).setBackgroundColor(resolveColor(R.color.label_dark_background));
		
		connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_selector_dark));
		infoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_selector_dark));
	}
	
	/***
	 * Sends the connection status as a local broadcast.
	 */
    public void broadcastStatus(final String status) {
		// Uses the same action that onCreate registers statusReceiver for, so this activity
		// receives its own broadcast; the connect button sends Connecting this way.
		final Intent statusIntent = new Intent("officeVPNstatus");
		statusIntent.putExtra("status", status);
		LocalBroadcastManager.getInstance(this)
				.sendBroadcast(statusIntent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		
		refreshHandler = ProfileUtils.createMessageHandler();
		
		// These ids match the ids passed to restartLoader and LoaderTask elsewhere in this class,
		// so each request's result reaches the right callbacks.
		loaderCallbacks.put(3, new StatusLoaderCallbacks(this));
		loaderCallbacks.put(4, new StatusLoadCallbacks(this));
		loaderCallbacks.put(5, new UpdateLoadCallbacks(this));
		loaderCallbacks.put(6, new OptionsLoadCallbacks(this));
		
		getLoaderManager();
		
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());
		// showSuccess is read once and then removed from prefs, so the success dialog belongs to
		// this launch only; a leftover suggestingTime flag is dropped as well.
		showSuccess = prefs.getBoolean("showSuccess", false);
		SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(getApplication());
		editor.remove("suggestingTime");
		editor.remove("showSuccess");
		editor.commit();
		
		// back-date the last time suggestion by five minutes
		lastSuggestTime = SystemClock.elapsedRealtime() - 300000L;
		// Register to receive messages from VPNService. We are interested in messages with our action.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				statusReceiver,
				new IntentFilter("officeVPNstatus"));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("System.currentTimeMillis()", System.currentTimeMillis()); // for timing the restore
		// pendingDialog is saved even when it is -1; restore copies it back only when it is above
		// -1.
		outState.putInt("dialogId", ProfileUtils.pendingDialog);
		if (ProfileUtils.pendingDialog > -1)
			Log.d(TAG, TextBuilder.newBuilder("Saving AvpnDialogFragment id \"").append(AvpnDialogFragment.dialogTags[ProfileUtils.pendingDialog]).append("\" to be restored").toString());
		// Only a request with a known type and arguments is saved. Its running loader is flagged
		// cancelled, and onResume restarts the same request from these saved values.
		if (ServerRequestLoader.lastRequestType > -1 && ServerRequestLoader.pendingExtras != null) {
			Log.d(TAG, TextBuilder.newBuilder("Saving APIRequest id \"").append(ServerRequestLoader.requestNameFor(ServerRequestLoader.lastRequestType)).append("\" to be restarted").toString());
			outState.putInt("runningRequest", ServerRequestLoader.lastRequestType);
			outState.putBundle("runningArguments", ServerRequestLoader.pendingExtras);
			
			ServerRequestLoader runningLoader = (ServerRequestLoader) getLoaderManager().getLoader(ServerRequestLoader.lastRequestType);
			runningLoader.cancelled = true;
		}
		// Status is saved as the displayed text, not as resource ids, so restore matches it
		// against the current resource strings.
		outState.putString("connectStatusText", connectionStatusText.getText().toString());
		outState.putString("myNetworkStatusText", networkStatusText.getText().toString());
		outState.putString("myDeviceStatusText", deviceStatusText.getText().toString());
		outState.putBoolean("vpnServiceConnecting", vpnConnecting);
		outState.putBoolean("connectButtonState", connectButton.isEnabled());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
		//status
		if (savedInstanceState.containsKey("connectStatusText")) {
			String statusLabel = savedInstanceState.getString("connectStatusText");
			// For Disconnected, the device text is rebuilt from the deviceStatus pref rather than
			// from saved text. Connected puts the connected label in both fields and disables
			// connect. Connecting only disables connect. Any other label leaves the views as
			// initViews set them.
			if (statusLabel.equals(getString(R.string.connectStatusDisconnected))) {
				int statusResId = mapStatusToResId(ProfileUtils.getProfilePrefs(getApplication()).getString("deviceStatus", ""));
				deviceStatusText.setText(statusResId);
				connectionStatusText.setText(R.string.not_connected);
			} else if (statusLabel.equals(getString(R.string.connectStatusConnected))) {
				connectionStatusText.setText(R.string.connectStatusConnected);
				deviceStatusText.setText(statusLabel);
				connectButton.setEnabled(false);
			} else if (statusLabel.equals(getString(R.string.connectStatusConnecting))) {
				connectionStatusText.setText(statusLabel);
				connectButton.setEnabled(false);
			}
		}
		//myNetwork
		if (savedInstanceState.containsKey("myNetworkStatusText")) {
			networkStatusText.setText(savedInstanceState.getString("myNetworkStatusText"));
		}
		//myDevice
		if (savedInstanceState.containsKey("myDeviceStatusText")) {
			// Connect is enabled only when the saved device text equals the Enabled label; the
			// connectButtonState check below then overrides this with the exact saved state.
			if (!savedInstanceState.getString("myDeviceStatusText")
					.equals(getString(R.string.deviceStatusEnabled)))
				connectButton.setEnabled(false);
				else connectButton.setEnabled(true);
			// While connecting, the device text is hidden and its spinner shown.
			vpnConnecting = savedInstanceState.getBoolean("vpnServiceConnecting");
			deviceStatusText.setVisibility(vpnConnecting ? View.INVISIBLE : View.VISIBLE);
			deviceProgress.setVisibility(vpnConnecting ? View.VISIBLE : View.INVISIBLE);
		}
		//connectButton state
		if (savedInstanceState.containsKey("connectButtonState")) {
			connectButton.setEnabled(savedInstanceState.getBoolean("connectButtonState"));
		}
		if (savedInstanceState.getInt("dialogId") > -1) {
			ProfileUtils.pendingDialog = savedInstanceState.getInt("dialogId");
		}
		// Restore needs an id above 0, while saving accepts any id above -1, so an id of 0 is not
		// carried over.
		if (savedInstanceState.getInt("runningRequest") > 0
				&& savedInstanceState.getBundle("runningArguments") != null) {
			ServerRequestLoader.lastRequestType = savedInstanceState.getInt("runningRequest");
			ServerRequestLoader.pendingExtras = savedInstanceState.getBundle("runningArguments");
		}
		super.onRestoreInstanceState(savedInstanceState);
		// Difference from the wall clock saved in onSaveInstanceState; saved at 1000 and restored
		// at 1045 logs 45ms.
		Log.d(TAG, "onRestoreInstanceState - took "
				+ (System.currentTimeMillis()
						- savedInstanceState.getLong("System.currentTimeMillis()"))
				+ "ms");
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// initViews resets every view to idle, so the state is reapplied right after, either from
    	// prefs or from VPNService.
    	initViews();
		// Request state from VPNService
		if (!ProfileUtils.isVpnServiceRunning(this)) {
			refreshStatusViews();
		} else {
			Log.d(TAG, "requesting state from VPNService");
			SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());
			boolean online = false;
			boolean routed = prefs.getBoolean("routedModeEnabled", false);
			boolean allTunnelsDown = prefs.getBoolean("allTunnelsDown", false);
			boolean allServersDown = prefs.getBoolean("allServersDown", false);
			boolean p2p = prefs.getBoolean("p2pEnabled", false); 
			// Online when the mode in use has something up: routed mode needs a tunnel up,
			// non-routed mode needs a server up, and p2p alone counts as online. Example: routed
			// true with allTunnelsDown false gives online even when allServersDown is true.
			if (routed && !allTunnelsDown || !routed && !allServersDown || p2p)
				online = true;
			networkStatusText.setText(online ? R.string.online : R.string.offline);
			networkStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(online ? R.drawable.circle_green : R.drawable.circle_red), null, null, null);
			// The network line is set from prefs straight away, while the connection state arrives
			// later through statusReceiver.
			requestVpnState();
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The admin login item is added only for admin users; onResume calls invalidateOptionsMenu
		// for them so the menu is rebuilt from current prefs.
		if (ProfileUtils.getProfilePrefs(getApplication()).getBoolean("userIsAdmin", false))
			getMenuInflater().inflate(R.menu.admin_login_button, menu);
		getMenuInflater().inflate(R.menu.info_page_button, menu);
		return true;
	};
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister since the activity is about to be closed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		// Stops polling so the timer thread posts no more requests for a destroyed activity.
		if (statusTimer != null)
			statusTimer.cancel();
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent menuAction = null;
		switch (item.getItemId()) {
		case R.id.admin_login:
			menuAction = new Intent(Intent.ACTION_VIEW);
			menuAction.setData(Uri.parse(ProfileUtils.getProfilePrefs(getApplication()).getString("adminURL", null)));
			break;
		case R.id.menu:
			menuAction = new Intent(this, InformationActivity.class);
			// As with the info button, clear the saved request so it is not restarted on return.
			ServerRequestLoader.lastRequestType = -1;
    		ServerRequestLoader.pendingExtras = null;
    		break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(menuAction);
		return true;
	};
	
	
	@Override
	public void onPause() {
		super.onPause();
		// With resumed false, suggestTime shows nothing while in the background; the timer is
		// cancelled, and a new one may be built on the next onResume.
		resumed = false;
		if (statusTimer != null)
			statusTimer.cancel();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Without the VPN service the views come from prefs; with it, the state is requested and
		// arrives through statusReceiver.
		if (!ProfileUtils.isVpnServiceRunning(this)) {
			refreshStatusViews();
		} else {
			Log.d(TAG, "requesting state from VPNService");
			requestVpnState();
		}
		resumed = true;
		DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean mAdminActive = mDPM.isAdminActive(new ComponentName(this, OfficeVpnDeviceAdmin.class));
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());
		// Polling and dialogs need a stored profileID, the registered flag and an active device
		// admin; if any is missing, goToRegister finishes this activity.
		if (prefs.contains("profileID")
				&& prefs.getBoolean("registered", false) && mAdminActive) {
			getFragmentManager();
			getLoaderManager();
			// startStatusPolling also sends one get_info and one get_status request at once.
			startStatusPolling();
			// A first-run success dialog takes priority; otherwise a request saved in
			// ServerRequestLoader is restarted with its arguments and the callbacks for its id.
			if (showSuccess) {
				ProfileUtils.sendShowDialog(1, null, getFragmentManager(), refreshHandler);
				showSuccess = false;
			} else if (ServerRequestLoader.lastRequestType > 0
					&& ServerRequestLoader.pendingExtras != null) {
				getLoaderManager().restartLoader(ServerRequestLoader.lastRequestType,
						ServerRequestLoader.pendingExtras, loaderCallbacks.get(ServerRequestLoader.lastRequestType));
			}
			if (prefs.getBoolean("userIsAdmin", false))
				invalidateOptionsMenu();
		} else {
			goToRegister();
		}
		
	};
	
	/**
	 * Sets every status view from prefs alone, for when VPNService is not running or VPN
	 * permission was refused. Connect is enabled only when the device status maps to Enabled, and
	 * the network line uses the same online rule as onConfigurationChanged.
	 */
	public final void refreshStatusViews() {
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());
		
		int statusResId = mapStatusToResId(prefs.getString("deviceStatus", ""));
		deviceStatusText.setText(statusResId);
		connectionStatusText.setText(R.string.not_connected);
		connectButton.setEnabled(true);
		if (statusResId != R.string.deviceStatusEnabled)
			connectButton.setEnabled(false);
		else connectButton.setEnabled(true);
		
		boolean online = false;
		boolean routed = prefs.getBoolean("routedModeEnabled", false);
		boolean allTunnelsDown = prefs.getBoolean("allTunnelsDown", false);
		boolean allServersDown = prefs.getBoolean("allServersDown", false);
		boolean p2p = prefs.getBoolean("p2pEnabled", false); 
		if (routed && !allTunnelsDown || !routed && !allServersDown || p2p)
			online = true;
		networkStatusText.setText(online ? R.string.online : R.string.offline);
		networkStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(online ? R.drawable.circle_green : R.drawable.circle_red), null, null, null);
	}
	
    /**
     * Sends VPN_GET_STATE as a local broadcast naming VPNService by class; statusReceiver handles
     * officeVPNstatus broadcasts.
     */
    public final void requestVpnState() {
		// Request state from VPNService	
		final Intent i = new Intent(this, VPNService.class);
		i.setAction("com.ralrotec.officevpn.VPN_GET_STATE");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		
    }

    /**
     * Handles officeVPNstatus broadcasts in five steps: it may offer to fix the time, shows any
     * error toast, refreshes info and status on a real state change, and updates the views for the
     * new state. Last, a device status other than Enabled overrides the connect button and device
     * text.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, final Intent intent) {
            // This is where we get the message, we can change button status here
        	Bundle extras = intent.getExtras();
            if (extras != null) {
            	// suggestNewTime is false when absent; suggestTime applies its own rate limit.
            	boolean suggest = extras.getBoolean("suggestNewTime");
            	if (suggest)
            		suggestTime(StatusActivity.this);
	            String status = extras.getString("status");
	            int statusResId = mapStatusToResId(
	            		ProfileUtils.getProfilePrefs(getApplication()).getString("deviceStatus", ""));
	            Log.d(TAG, "Received via LocalBroadcastManager: vpn status " + status + "\nCurrently in " + connectionStatusText.getText());
	
	            // errorState is passed to showToast as the message id; 0 or absent shows nothing.
	            if (extras.containsKey("errorState") && extras.getInt("errorState") > 0) {
	            	ProfileUtils.showToast(ctx, extras.getInt("errorState"));
	            }
	            
	            // The comparison is against what the screen currently shows, so only these changes
	            // trigger a refresh: Connecting to Connected or Disconnected, Disconnected to
	            // Connected, and Connected to Connecting or Disconnected. A repeat such as
	            // Connected to Connected does not.
	            if (((connectionStatusText.getText().equals(getString(R.string.connectStatusConnecting)))
	            		&& (status.equals(getString(R.string.connectStatusConnected))
	            				|| status.equals(getString(R.string.connectStatusDisconnected))))
	            		|| (connectionStatusText.getText().equals(getString(R.string.connectStatusDisconnected))
	            				&& status.equals(getString(R.string.connectStatusConnected)))
	            		|| (connectionStatusText.getText().equals(getString(R.string.connectStatusConnected))
	            				&& status.equals(getString(R.string.connectStatusConnecting)))
	            		|| (connectionStatusText.getText().equals(getString(R.string.connectStatusConnected))
	            				&& status.equals(getString(R.string.connectStatusDisconnected)))) {
	            	// If this is a significant change in status, try for a status update
	        		requestInfo(false);
	        		// Both requests pass firstRun false, so createApiLoader leaves the progress
	        		// spinners hidden.
	        		requestStatus(false);
	            }
	            
	            // Disconnected shows the stored device status, gives a green dot only when it is
	            // Enabled, and re-enables connect.
	            if (status.equals(getString(R.string.connectStatusDisconnected))) {
	            	deviceStatusText.setText(statusResId);
	            	if (statusResId == R.string.deviceStatusEnabled)
	            		deviceLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_green, 0, 0, 0);
	            	connectionStatusText.setText(R.string.not_connected);
		    		vpnConnecting = false;
		    		connectButton.setEnabled(true);
	            	
	            } else if (status.equals(getString(R.string.connectStatusConnected))) {
	            	vpnConnecting = false;
	            	connectionStatusText.setText(R.string.connectStatusConnected);
	            	deviceStatusText.setText(status);
	            	deviceLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_green, 0, 0, 0);
	            	connectButton.setEnabled(false);
	            } else if (status.equals(getString(R.string.connectStatusConnecting))) {
	            	vpnConnecting = true;
	            	connectionStatusText.setText(status);
	            	connectButton.setEnabled(false);
	            	deviceStatusText.setVisibility(View.INVISIBLE);
	            	deviceLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_yellow, 0, 0, 0);
	            }
	            
	            // This runs after the branches above, so a device that is not Enabled always ends
	            // with connect disabled, a red dot and its status text, whatever the VPN state.
	            if (statusResId != R.string.deviceStatusEnabled) {
	            	connectButton.setEnabled(false);
	            	deviceLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_red, 0, 0, 0);
	            	deviceStatusText.setText(statusResId);
	            }
	            // Visibility follows vpnConnecting, which only the Connecting status sets to true.
	            deviceStatusText.setVisibility(vpnConnecting ? View.INVISIBLE : View.VISIBLE);
	            deviceProgress.setVisibility(vpnConnecting ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

	/**
	 * Sends get_info (3) and get_status (4) once at once through the LoaderManager, then again on
	 * each timer tick through LoaderTask.
	 */
	public void startStatusPolling() {
		// The Handler is bound to the thread that calls this method, so timer ticks post their
		// work back to that thread before building requests.
		final Handler handler = new Handler();
		statusTimer = new Timer();
		// One executor per polling run runs each tick's LoaderTasks one after another, info before
		// status.
		final ExecutorService exec = Executors.newSingleThreadExecutor();

		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				// hand the work back to the thread that started polling
				handler.post(new Runnable() {

					@Override
					public void run() {
						ConnectivityManager cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
						// A tick with no active or connecting network sends nothing; the next tick
						// tries again.
						if (netInfo != null && netInfo.isConnectedOrConnecting()) {
							SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());
							if (prefs.getString("profileID", null) == null) {
								Log.e(TAG, "Cannot make a get_info request without a profile");
							} else {
								Bundle extras = new Bundle();
								extras.putString("deviceID", prefs.getString("id", ""));
								extras.putString("deviceUsername", prefs.getString("deviceUsername", ""));
								extras.putString("devicePassword", prefs.getString("devicePassword", ""));
								extras.putBoolean("firstRun", showSuccess);
								// These tasks build their loaders directly, without the
								// LoaderManager or createApiLoader, and their results reach the
								// callbacks through LoaderTask.onPostExecute.
								new LoaderTask(StatusActivity.this, 3,
										extras, getApplication()).executeOnExecutor(exec, (Void) null);
							}
							if (prefs.getString("profileID", null) == null) {
								Log.e(TAG, "Cannot make a get_status request without a profile");
							} else {
								Bundle extras = new Bundle();
								extras.putString("deviceID", prefs.getString("id", ""));
								extras.putBoolean("firstRun", showSuccess);
								new LoaderTask(StatusActivity.this, 4, extras, getApplication()).executeOnExecutor(exec, (Void) null);
							}
						}
					}
				});
			}
		};
		int interval = getResources().getInteger(R.integer.getStatusInfoIntervalSeconds);
		// Run this once right now
		requestInfo(true);
		requestStatus(true);
		// The first tick comes after one interval, then one every interval; a 30 second setting
		// gives a delay and period of 30000 ms.
		statusTimer.schedule(t, interval * 1000, interval * 1000);
	}
	
	/**
	 * Passes the launch Uri on to RegisterActivity, stops polling, clears the saved request so
	 * nothing restarts, then finishes this activity.
	 */
	public final void goToRegister() {
		Intent i = new Intent(this, RegisterActivity.class);
		// pass on any data this activity was started with
		Uri u = getIntent().getData();
		if (u != null) {
			i.setData(u);
		}
		startActivity(i);
		if (statusTimer != null)
			statusTimer.cancel();
		ServerRequestLoader.lastRequestType = -1;
		ServerRequestLoader.pendingExtras = null;
		this.finish();
	}

	/**
	 * Accepts either a fixed status word or the matching localised label and returns the label's
	 * resource id; "Disabled" and getString(R.string.disabled) both give R.string.disabled. Any
	 * other value gives R.string.emptyString.
	 */
	public final int mapStatusToResId(String statusString) {
		int statusResId;
		if (statusString.equals("EnrollPEnding") || statusString.equals(getString(R.string.enrollPending)))
			statusResId = R.string.enrollPending;
		else if (statusString.equals("Enabled") || statusString.equals(getString(R.string.deviceStatusEnabled)))
			statusResId = R.string.deviceStatusEnabled;
		else if (statusString.equals("Disabled") || statusString.equals(getString(R.string.disabled)))
			statusResId = R.string.disabled;
		else if (statusString.equals("Expired") || statusString.equals(getString(R.string.expired)))
			statusResId = R.string.expired;
		else statusResId = R.string.emptyString;
		return statusResId;
	}
	
	
	/**
	 * Restarts get_status (id 4) with the device id; firstTime goes in as firstRun, which
	 * createApiLoader reads to show the progress spinners.
	 */
	public final void requestStatus(boolean firstTime) {
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());
		if (prefs.getString("profileID", null) == null) {
			Log.e(TAG, "Cannot make a get_status request without a profile");
		} else {
			Bundle extras = new Bundle();
			extras.putString("deviceID", prefs.getString("id", ""));
			extras.putBoolean("firstRun", firstTime);
			getLoaderManager().restartLoader(4, extras, loaderCallbacks.get(4));
		}
	}
	
	/**
	 * Like requestStatus but for get_info (id 3), and it also sends the device username and
	 * password.
	 */
	public final void requestInfo(boolean isFirstRegister) {
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());
		if (prefs.getString("profileID", null) == null) {
			Log.e(TAG, "Cannot make a get_info request without a profile");
		} else {
			Bundle extras = new Bundle();
			extras.putString("deviceID", prefs
					.getString("id", ""));
			extras.putString("deviceUsername", prefs.getString("deviceUsername", ""));
			extras.putString("devicePassword", prefs.getString("devicePassword", ""));
			extras.putBoolean("firstRun", isFirstRegister);
			getLoaderManager().restartLoader(3, extras, loaderCallbacks.get(3));
		}
	}
	
    /**
     * Builds the ServerRequestLoader for a request id and adjusts the views to match. firstRun
     * swaps the status texts for spinners. With no connected network, the spinners are hidden
     * again, the offline text is shown and the loader is still returned.
     */
    public final Loader<Object> createApiLoader(int requestType, Bundle extras) {
		if (extras.getBoolean("firstRun")) {
			networkProgress.setVisibility(View.VISIBLE);
			deviceProgress.setVisibility(View.VISIBLE);
			networkStatusText.setVisibility(View.GONE);
			deviceStatusText.setVisibility(View.GONE);
		}

		ConnectivityManager cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
		ServerRequestLoader loader = (ServerRequestLoader) ServerRequestLoader
				.createLoader(requestType, extras, getApplication());
		// Offline: show it and mark the loader cancelled
		if (netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected()) {
			Log.d(TAG, "Internet offline");
			networkStatusText.setText(R.string.internet_offline);
			networkStatusText.setVisibility(View.VISIBLE);
			networkProgress.setVisibility(View.INVISIBLE);
			deviceProgress.setVisibility(View.INVISIBLE);
			deviceStatusText.setVisibility(View.VISIBLE);
			int statusResId = mapStatusToResId(ProfileUtils.getProfilePrefs(getApplication()).getString("deviceStatus", ""));
			deviceStatusText.setText(statusResId);
			loader.cancelled = true;
		}
		return loader;
	}
	
	/**
	 * Disconnects the VPN, wipes all profile prefs and both certificate files, then relaxes the
	 * device policies. Prefs are cleared first, so later profileID checks, as in onResume, treat
	 * the device as unregistered.
	 */
	public final void uninstallProfile() {
		Intent i = new Intent(this, VPNService.class);
		i.setAction("com.ralrotec.officevpn.VPN_DISCONNECT");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName adminComponent = new ComponentName(this, OfficeVpnDeviceAdmin.class);
		SharedPreferences.Editor edit = ProfileUtils.getProfileEditor(getApplication());
		edit.clear();
		edit.commit();
		
		deleteFile(getString(R.string.p12FileName));
		deleteFile(getString(R.string.p7FileName));
		// Relax the device policies before leaving
		if (dpm.isAdminActive(adminComponent)) {
			// Each setter goes back to its no-restriction value: encryption off, lock timeout 0,
			// quality unspecified and every password minimum 0.
			dpm.setStorageEncryption(adminComponent, false);
			dpm.setMaximumTimeToLock(adminComponent, 0L);
			dpm.setPasswordQuality(adminComponent,
					DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			dpm.setPasswordMinimumNumeric(adminComponent, 0);
			dpm.setPasswordMinimumLetters(adminComponent, 0);
			dpm.setPasswordMinimumNonLetter(adminComponent, 0);
			dpm.setPasswordMinimumLowerCase(adminComponent, 0);
			dpm.setPasswordMinimumUpperCase(adminComponent, 0);
			dpm.setPasswordMinimumSymbols(adminComponent, 0);
			// Registration opens only when device admin is active; otherwise the activity stays
			// and only the toast appears.
			goToRegister();
		}
		ProfileUtils.showToast(getApplication(), R.string.profileUninstalled);
	}
	
	

	
	
	// handle results from started activities
	@Override
	public void onActivityResult(int request, int result, final Intent data) {
		// Request 1 finishes this activity on cancel, and request 2 clears the suggestingTime
		// flag. Request 3 is the VPN permission result: OK starts VPNService with VPN_CONNECT, and
		// anything else restores the idle views.
		switch (request) {
			case 1: {
				if (result == RESULT_CANCELED)
					this.finish();
				break;
			}
			case 2: {
				SharedPreferences.Editor edit = ProfileUtils.getProfileEditor(getApplication());
				edit.remove("suggestingTime");
				edit.commit();
				
				break;
			}
			case 3: {
		        if (result == RESULT_OK) {
		            Intent startService = new Intent(this, VPNService.class);
		            startService.setAction("com.ralrotec.officevpn.VPN_CONNECT");
		            startService(startService);
		        } else {
		            refreshStatusViews();
		        }
		        break;
		    }
		}// end switch
	}

	/**
	 * Asks for VPN permission if needed, then starts the VPN service.
	 */
	public View.OnClickListener connectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// prepare returns null when permission is already granted, and then the result handler
			// is called directly with RESULT_OK; otherwise the system consent screen is started as
			// request 3.
			Intent intent = VpnService.prepare(StatusActivity.this);
		    // Connecting is broadcast before permission is known, so statusReceiver disables the
		    // button and shows the spinner; a refusal is undone by refreshStatusViews in
		    // onActivityResult.
		    broadcastStatus(getString(R.string.connectStatusConnecting));
		    if (intent != null) {
			    intent.setAction("com.ralrotec.officevpn.VPN_CONNECT");
		        startActivityForResult(intent, 3);
		    } else {
		        onActivityResult(3, RESULT_OK, null);
		    }
		}
	};

	/**
	 * Shows dialog 0 with a Cancel button that stores updateCancelled in prefs, then starts the
	 * get_profile request (id 5) with the device credentials.
	 */
	public View.OnClickListener profileUpdateClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The negative button is set before sendShowDialog so the dialog appears with it.
			AvpnDialogFragment.setNegativeButton(0, R.string.cancel, new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					ProfileUtils.showToast(getApplication(), R.string.updateCancelled);
					SharedPreferences.Editor edit = ProfileUtils.getProfileEditor(getApplication());
					edit.putBoolean("updateCancelled", true);
					edit.commit();
				}
			});
			ProfileUtils.sendShowDialog(0, null, getFragmentManager(), refreshHandler);
			SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());
			if (prefs.getString("profileID", null) == null) {
				Log.e(TAG, "Cannot make a get_profile request without a profile");
			} else {
				Bundle extras = new Bundle();
				extras.putString("deviceID", prefs.getString("id", ""));
				extras.putString("deviceUsername", prefs.getString("deviceUsername", ""));
				extras.putString("devicePassword", prefs.getString("devicePassword", ""));
				getLoaderManager().restartLoader(5, extras, loaderCallbacks.get(5));
			}
		}
	}; 
	
}
