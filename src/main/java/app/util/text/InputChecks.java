/*
 * Checks form text; blank-but-spaced text passes isEmpty but fails the username check.
 */
package app.util.text;

public class InputChecks {

	public static boolean isEmpty(String text) {
		return text == null || text.equals("");
	}

	public static boolean isValidUsername(String username) {
		return !isEmpty(username) && !username.trim().isEmpty();
	}
}
