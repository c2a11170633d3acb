/*
 * A DialogPreference that passes its XML attributes to the superclass and adds no behavior of its
 * own.
 */
package com.ralrotec.officevpn;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class VPNDialogPreference extends DialogPreference {

	public VPNDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
