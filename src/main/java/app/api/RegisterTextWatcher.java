/*
 * After any edit it is attached to, recomputes whether the join button is enabled. Both the
 * username and password fields are read afresh, not just the text that changed.
 */
package app.api;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import app.util.text.InputChecks;
import com.ralrotec.officevpn.RegisterActivity;

public class RegisterTextWatcher implements TextWatcher
{
	public final RegisterActivity activity;

	public void afterTextChanged(Editable s)
	{
		Button joinButton = this.activity.joinButton;
		String username = this.activity.usernameField.getText().toString();
		String password = this.activity.passwordField.getText().toString();
		// The trimmed password must be at least 4 characters. For example, "  ab  " trims to 2
		// characters, so the button stays disabled.
		boolean buttonEnabled = !InputChecks.isEmpty(password) && (password.trim().length() >= 4) && (InputChecks.isValidUsername(username));
		joinButton.setEnabled(buttonEnabled);
	}

	public RegisterTextWatcher(RegisterActivity registerActivity)
	{
		this.activity = registerActivity;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
