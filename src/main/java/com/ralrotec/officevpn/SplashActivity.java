/*
 * Shows a full-screen splash with the app version, hides the system bars after half a second and
 * hands off to SplashRunnable after one second. onCreate inflates the layout and stores
 * splashView, which the hide runnable reads when it runs. openStatusActivity starts StatusActivity
 * with clear-top and new-task flags set.
 */
package com.ralrotec.officevpn;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.api.SplashRunnable;
import app.api.base.BaseActivity;

import com.ralrotec.avpn.R;

import java.util.Locale;

public class SplashActivity extends BaseActivity {
	
	public View splashView;
	/**
	 * Created during field initialization, but it reads splashView only when run, after onCreate
	 * has set it.
	 */
	public final Runnable hideUiRunnable = createHideUiRunnable();
	public final Handler handler = new Handler();
	
	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Hide the system UI first, then run the follow-up step
		handler.postDelayed( hideUiRunnable, 500 );
		// Both delays count from the same moment in onPostCreate, so the 500 ms step always runs
		// before the 1000 ms one.
		handler.postDelayed( new SplashRunnable( this ), 1000 );
	}
	
	public void showVersion() {
		TextView version = findViewById(R.id.version);
		Resources resources = getResources();
		// The version resource is used as a format pattern, with app_version as its argument,
		// formatted for the default locale.
		version.setText(String.format(Locale.getDefault(), resources.getString(R.string.version), resources.getString(R.string.app_version)));
	}
	
	@Override
	public void applyTheme() {
		splashView.setBackgroundColor( resolveColor( R.color.splash_dark_background ) );
	}
	
	public Runnable createHideUiRunnable() {
    	return new Runnable() {
    		@Override
    		@SuppressLint("InlinedApi")
			public void run() {
   	    		// Sticky immersive mode keeps the bars hidden; a swipe shows them only for a
   	    		// moment before they hide again.
   	    		splashView.setSystemUiVisibility(
	   	    				View.SYSTEM_UI_FLAG_LOW_PROFILE |
	   	    				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
	   	                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
	   	                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
	   	                    View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
	   	                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
       		}
    	};
    }
	
	public void openStatusActivity() {
		Intent intent;
		intent = new Intent( this, StatusActivity.class );
		// The flags are OR-ed in one at a time so clear-top and new-task both apply together.
		intent.setFlags( intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.setFlags( intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity(intent);
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashView = findViewById( R.id.splash_full );
        showVersion();
	}
}
