package app.api;

import android.view.KeyEvent;
import android.widget.TextView;

import com.ralrotec.officevpn.RegisterActivity;

public class RegisterEditorListener implements TextView.OnEditorActionListener
{
	public final RegisterActivity activity;

	public RegisterEditorListener(RegisterActivity paramRegisterActivity)
	{
		this.activity = paramRegisterActivity;
	}

	@Override
	public boolean onEditorAction(TextView paramTextView, int paramInt, KeyEvent paramKeyEvent)
	{
		// 6 is EditorInfo.IME_ACTION_DONE. Returning false lets the default editor handling run as
		// well.
		if (paramInt == 6) {
			this.activity.enroll("");
		}
		return false;
	}
}
