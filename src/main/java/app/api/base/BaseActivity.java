package app.api.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * Common base of the app's screens. applyTheme runs once the subclass has set its content view.
 */
public class BaseActivity extends Activity {

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		applyTheme();
	}

	public void applyTheme() {
	}

	public void refreshView() {
	}

	public int resolveColor(int resId) {
		return getResources().getColor(resId, getTheme());
	}
}
