/*
 * Checks when the register screen's join button is enabled, and the toast shown when join is
 * pressed with no username.
 */
package com.ralrotec.officevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotec.avpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterFormTest {

	@After
	public void closeScreens() {
		AppDriver.closeAll();
	}

	@Test
	public void joinFollowsTheFormRules() {
		RegisterActivity register = AppDriver.start(RegisterActivity.class, null);
		register.usernameField.setText("alice");
		// The padded two-letter password keeps join disabled although it is six characters long;
		// "abcd" then enables it.
		register.passwordField.setText("  ab  ");
		assertFalse(register.joinButton.isEnabled());
		register.passwordField.setText("abcd");
		assertTrue(register.joinButton.isEnabled());
		// A username of only spaces disables join again.
		register.usernameField.setText("   ");
		assertFalse(register.joinButton.isEnabled());

		register.usernameField.setText("");
		register.joinButton.performClick();
		// An empty username makes join show the username prompt as a toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.promptUsername), ShadowToast.getTextOfLatestToast());
	}
}
