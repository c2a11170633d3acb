/*
 * Lets the keyboard's Done action submit registration by calling enroll with an empty string.
 * Other editor actions are ignored. The method never consumes the event.
 */
package app.api;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ralrotec.officevpn.RegisterActivity;

public class RegisterEditorListener implements TextView.OnEditorActionListener
{
	public final RegisterActivity activity;

	public RegisterEditorListener(RegisterActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		// Returning false lets the default editor handling run as well.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			this.activity.enroll("");
		}
		return false;
	}
}
