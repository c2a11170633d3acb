/*
 * Wraps the Application and answers DnsPolicy from the app's resources.
 */
package app.api.component;

import android.app.Application;

import app.api.config.DnsPolicy;

import com.ralrotec.avpn.R;

/**
 * The application's settings, built with the Application.
 */
public class AppComponent implements DnsPolicy {
	public final Application application;

	public AppComponent(Application application) {
		this.application = application;
	}

	@Override
	public boolean usesSystemDns() {
		// Reads the boolean resource again on every call; nothing is cached.
		return application.getResources().getBoolean(R.bool.useSystemDns);
	}
}
