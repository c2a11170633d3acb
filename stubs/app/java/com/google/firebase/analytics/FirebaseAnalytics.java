// Stand-in for Firebase Analytics, which is not served: one instance per process, no network.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
	public static FirebaseAnalytics instance;
	public final Context context;

	public FirebaseAnalytics(Context context) {
		this.context = context;
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics(context.getApplicationContext());
		}
		return instance;
	}
}
