/*
 * Collects a username and password, or takes them from an enroll link, and starts the enrollment
 * server request through the loader registered under id 1. On resume it asks for
 * device-administrator rights if they are missing, restarts a request that was in flight before
 * recreation, handles the link, then jumps to InstallActivity once a profile id is stored. The
 * in-flight request and open dialog live in static fields of ServerRequestLoader and ProfileUtils;
 * onSaveInstanceState copies them into the bundle and onRestoreInstanceState puts them back so
 * onResume can continue them. goToInstallActivity clears that state before leaving.
 */
package com.ralrotec.officevpn;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.api.AvpnDialogFragment;
import app.api.CancelEnrollmentListener;
import app.api.ProfileUtils;
import app.api.RegisterEditorListener;
import app.api.RegisterLoaderCallbacks;
import app.api.RegisterTextWatcher;
import app.api.ServerRequestLoader;
import app.api.base.BaseActivity;

import com.ralrotec.avpn.R;

import app.util.text.InputChecks;
import text.util.TextBuilder;

public class RegisterActivity extends BaseActivity {
	
	public static final String TAG = RegisterActivity.class.getSimpleName();

	/**
	 * Identifies OfficeVpnDeviceAdmin; set in onCreate and used by onResume to check and request
	 * admin rights.
	 */
	public ComponentName adminComponent;
	
	public Button joinButton;
	public EditText usernameField;
    public EditText passwordField;
    
    /**
     * Maps a loader id to its callbacks; onResume looks up the saved request type here, and only
     * id 1 is registered.
     */
    public SparseArray<LoaderManager.LoaderCallbacks<Object>> loaderCallbacks = new SparseArray<LoaderManager.LoaderCallbacks<Object>>();
    
    /**
     * Orientation the layout was last set up for; -1 means not yet known, and onCreate fills it in
     * from the current configuration.
     */
    public int orientation = -1;
    
    public Handler handler;
    
    @Override
    public void applyTheme() {
    	findViewById( R.id.title ).setBackgroundColor( resolveColor( R.color.label_dark_background ) );
    	TextView tv = (TextView) findViewById( R.id.joinHeading );
    	TypedValue currentColor = new TypedValue();
    	tv.getContext().getTheme().resolveAttribute( android.R.attr.colorForeground, currentColor, true );
    	// Only a value whose type falls in the color-int range is applied; any other resolved type
    	// leaves the heading's current text color.
    	if ( currentColor.type >= TypedValue.TYPE_FIRST_COLOR_INT && currentColor.type <= TypedValue.TYPE_LAST_COLOR_INT )
    		tv.setTextColor( currentColor.data );
    	joinButton.setBackgroundDrawable( getResources().getDrawable( R.drawable.button_selector_dark ) );
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the layout and attaches listeners; every later access to the fields and button
        // relies on this running first.
        setupLayout(false);
        if (orientation == -1) {
        	orientation = getResources().getConfiguration().orientation;
        }
        
        loaderCallbacks.put(1, new RegisterLoaderCallbacks(this));
        getLoaderManager();
        
        adminComponent = new ComponentName(this, OfficeVpnDeviceAdmin.class);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Request code 1 ties this prompt to onActivityResult, which finishes the activity if the
        // user cancels it.
        if (!dpm.isAdminActive(adminComponent)) {
        	Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        	intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        	intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.add_admin_extra_app_text));
        	startActivityForResult(intent, 1);
        } 
    	
		Uri data = getIntent().getData();
		// Restarts a request saved by onRestoreInstanceState with its saved arguments; a type of 0
		// or -1 skips this.
		if ( ServerRequestLoader.lastRequestType > 0 && ServerRequestLoader.pendingExtras != null )  {
    		getLoaderManager().restartLoader( ServerRequestLoader.lastRequestType, ServerRequestLoader.pendingExtras, loaderCallbacks.get( ServerRequestLoader.lastRequestType ) );
    	}
    	// A link such as ?action=enroll&username=user1&mdmnetid=n1 fills the username field,
    	// stores n1 in the profile prefs and calls enroll with n1, which then needs no password;
    	// any other action value is ignored.
    	if ( data != null && !data.getQueryParameterNames().isEmpty() ) {
    			if ( data.getQueryParameterNames().contains( "action" ) && data.getQueryParameter( "action" ).equals( "enroll" ) ) {
    				if ( data.getQueryParameterNames().contains( "username" ) && !data.getQueryParameter( "username" ).equals( "" ) ) {
    					usernameField.setText( data.getQueryParameter( "username" ) );
    				}
    				String wpNetId = "";
    				if ( data.getQueryParameterNames().contains( "mdmnetid" ) && !data.getQueryParameter( "mdmnetid" ).equals( "" ) ) {
    					wpNetId = data.getQueryParameter( "mdmnetid" );
    					SharedPreferences.Editor prefsEditor = ProfileUtils.getProfileEditor( getApplication() );
                    	prefsEditor.putString( "mdmnetid", wpNetId );
                        prefsEditor.commit();
    				}
    				
    				enroll( wpNetId );
    				// the link is followed once, not again on each resume
    				getIntent().setData( null );
            	}
    	}
    	
        // If already enrolled skip right to the install screen
        SharedPreferences settings = ProfileUtils.getProfilePrefs( getApplication() );
        // Only the presence of the profileID key matters here, not its value.
        if ( settings.contains( "profileID" ) ) {
        	goToInstallActivity();
        } else {
        	// Clean up old certificate files if they exist
        	deleteFile( getString( R.string.p12FileName ) );
    		deleteFile( getString( R.string.p7FileName ) );
        }
    }
    
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState) {
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
    	savedInstanceState.putLong( "System.currentTimeMillis()", System.currentTimeMillis() );
    	// pendingDialog -1 means no dialog; any other value indexes AvpnDialogFragment.dialogTags
    	// for the log line.
    	savedInstanceState.putInt( "dialogId", ProfileUtils.pendingDialog );
    	if ( ProfileUtils.pendingDialog > -1 ) {
    		Log.d( TAG, TextBuilder.newBuilder( "Saving AvpnDialogFragment id \"" ).append( AvpnDialogFragment.dialogTags[ ProfileUtils.pendingDialog ] ).append( "\" to be restored" ).toString() );
        }
    	// Writes the running request into the bundle and sets the live loader's cancelled flag, so
    	// the request can be restarted later from these saved arguments.
    	if ( ServerRequestLoader.lastRequestType > -1 && ServerRequestLoader.pendingExtras != null ) {
	    	Log.d( TAG, TextBuilder.newBuilder( "Saving APIRequest id \"" ).append( ServerRequestLoader.requestNameFor( ServerRequestLoader.lastRequestType ) ).append( "\" to be restarted" ).toString() );
	    	savedInstanceState.putInt( "runningRequest", ServerRequestLoader.lastRequestType );
	    	savedInstanceState.putBundle( "runningArguments", ServerRequestLoader.pendingExtras );
	    	ServerRequestLoader loader = (ServerRequestLoader) getLoaderManager().getLoader( ServerRequestLoader.lastRequestType );
	    	loader.cancelled = true;
    	}
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * With recreating true the current content view is reused instead of inflating
     * activity_register again; the handler, click listener and editor listener are set on every
     * call.
     */
    public final void setupLayout(final boolean recreating) {
    	if (!recreating) {
	    	setContentView(R.layout.activity_register);
    	}
	    // A new handler each call; it is passed to the dialog show and dismiss calls in enroll and
	    // goToInstallActivity.
	    handler = ProfileUtils.createMessageHandler();
	    
	    joinButton = (Button) findViewById( R.id.joinButton );
	    joinButton.setOnClickListener(joinClickListener);
	    
    	usernameField = (EditText) findViewById(R.id.usernameInput);
    	passwordField = (EditText) findViewById(R.id.passwordInput);
	    passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
	    passwordField.setOnEditorActionListener( new RegisterEditorListener( this ) );
	    
	    // fields that are kept across a rotation keep their watcher
	    if ( !recreating ) {
	    	TextWatcher textWatcher = new RegisterTextWatcher( this );
	    	usernameField.addTextChangedListener( textWatcher );
	    	passwordField.addTextChangedListener( textWatcher );
	    }
    }
    
    /**
     * A button tap enrolls with an empty network id, so a password is required.
     */
    public View.OnClickListener joinClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick( final View view ) {
    		enroll( "" );
	    }
    };
    
    /**
     * Validates the fields and either shows a prompt toast or starts the enroll request. A
     * password may be empty only when wpNetId is non-empty: username "u", password "" and wpNetId
     * "" gives promptPassword, while wpNetId "n1" with the same fields goes on to the request.
     */
    @SuppressWarnings("deprecation")
	public final void enroll( final String wpNetId) {
    	final int messageId;
    	final String username = usernameField.getText().toString();
		final String password = passwordField.getText().toString();
		if ( InputChecks.isEmpty( username ) ) {
			messageId = R.string.promptUsername;
		} else if ( wpNetId.equals( "" ) && password.equals( "" ) ) {
			messageId = R.string.promptPassword;
		} else {
			if ( username.equals( "" ) ) {
				return;
			}
			if ( password.equals( "" ) && wpNetId.equals( "" ) ) {
				return;
			}
			
			// The cancel button for dialog 4 is configured before that dialog can be shown below.
			AvpnDialogFragment.setNegativeButton( 4, R.string.cancel, new CancelEnrollmentListener( this ) );
			
			ConnectivityManager conMan = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
		    NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		    // Only a connected or connecting network starts the request; otherwise dialog 5 is
		    // shown and nothing is sent.
		    if( netInfo != null && netInfo.isConnectedOrConnecting() ){
		     	ProfileUtils.sendShowDialog( 4, null, getFragmentManager(), handler );
		     	Bundle args = new Bundle();
		        if ( wpNetId != "" ) {
		        	args.putString( "mdmnetid", wpNetId );
			    }
			    args.putString( "enrollUsername", usernameField.getText().toString() );
			    args.putString( "enrollPassword", passwordField.getText().toString() );
		        // Whitespace is stripped from both values, e.g. "Model X 2" becomes "ModelX2".
		        args.putString( "deviceManufacturer", Build.MANUFACTURER.replaceAll( "\\s", "" ) );
		        args.putString( "deviceModel", Build.MODEL.replaceAll( "\\s", "" ) );
		        
			    // restartLoader discards any existing loader with id 1, so each new attempt
			    // replaces the previous request with fresh arguments.
			    getLoaderManager().restartLoader( 1, args, loaderCallbacks.get( 1 ) );
		     } else{
		     	// no network connection available
		     	ProfileUtils.sendShowDialog( 5, null, getFragmentManager(), handler );
		     }
			// Returning here skips the toast, which only the two prompt cases reach.
			return;
		}
    	ProfileUtils.showToast( RegisterActivity.this, messageId );
	}
    
    public final void goToInstallActivity() {
    	// Clears the pending request before leaving so a later RegisterActivity will not restart
    	// it; finish then removes this screen from the back stack.
    	ProfileUtils.sendDismissDialog( 4, getFragmentManager(), handler );
    	ServerRequestLoader.lastRequestType = -1;
    	ServerRequestLoader.pendingExtras = null;
    	startActivity( new Intent( this, InstallActivity.class ) );
    	finish();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
        // Code 1 is the device-admin prompt; cancelling it closes registration.
        case 1:
            if (resultCode == Activity.RESULT_CANCELED) {
            	finish();
            }
            break;
        case 2: 
			// Code 2 removes the stored suggestingTime whatever the result code.
			SharedPreferences.Editor prefsEditor = ProfileUtils.getProfileEditor( getApplication() );
	        prefsEditor.remove( "suggestingTime" );
	        prefsEditor.commit();
        }
    }
    
    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
	    super.onConfigurationChanged(newConfig);
	    // Passes recreating true only when the orientation changed; a change that keeps the
	    // orientation takes the path that inflates the layout again and adds new text watchers.
	    setupLayout(newConfig.orientation != orientation);
	    
	    orientation = newConfig.orientation;
    }
    
    @Override
  	public void onDestroy() {
  		super.onDestroy();
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	getFragmentManager();
    	// onSaveInstanceState always writes dialogId; a saved -1 leaves pendingDialog as it is.
    	if ( savedInstanceState.getInt( "dialogId" ) > -1 ) {
        	ProfileUtils.pendingDialog = savedInstanceState.getInt( "dialogId" );
        }
    	// A request is restored only for a positive type that has arguments; onResume then
    	// restarts it.
    	if ( savedInstanceState.getInt( "runningRequest" ) > 0 && savedInstanceState.getBundle( "runningArguments" ) != null ) {
        	ServerRequestLoader.lastRequestType = savedInstanceState.getInt( "runningRequest" );
        	ServerRequestLoader.pendingExtras = savedInstanceState.getBundle( "runningArguments" );
        }
    	// Time since the state was saved, e.g. saved at 1000 and restored at 1250 logs 250ms.
    	long time = (System.currentTimeMillis() - savedInstanceState.getLong( "System.currentTimeMillis()" ));
	    Log.d( TAG, "onRestoreInstanceState - took " + time + "ms" );
	    // Always call the superclass so it can restore the view hierarchy state
	    super.onRestoreInstanceState(savedInstanceState);
    }
}
