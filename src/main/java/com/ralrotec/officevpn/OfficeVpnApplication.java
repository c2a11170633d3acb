/*
 * Builds one AppComponent when the process starts and hands it out through getComponent, so any
 * code that reaches the Application as a ComponentProvider gets the same instance. onCreate also
 * initializes the imaging plugin modules and obtains the FirebaseAnalytics instance before any
 * activity runs.
 */
package com.ralrotec.officevpn;

import android.app.Application;

import app.api.component.AppComponent;
import app.api.base.ComponentProvider;

import imaging.kit.core.ImageModule;
import imaging.kit.core.decoder.DecoderFactory;
import imaging.kit.core.cache.CacheFactory;
import imaging.kit.core.options.ImageOptions;

import plugins.sdk.android.core.Initializer;
import plugins.sdk.android.core.Module;

import com.google.firebase.analytics.FirebaseAnalytics;

public class OfficeVpnApplication extends Application implements ComponentProvider {

	/**
	 * Null until onCreate runs; getComponent returns it as it stands.
	 */
	public AppComponent component;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		component = new AppComponent( this );
        Initializer.initialize(this, new Module[] { new ImageModule(new DecoderFactory(), new CacheFactory(), new ImageOptions(1.0f, null, false)), new DecoderFactory() });
        
        FirebaseAnalytics.getInstance( this );
	}

	@Override
	public AppComponent getComponent() {
		return component;
	}
	
}
