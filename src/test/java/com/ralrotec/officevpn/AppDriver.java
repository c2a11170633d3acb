package com.ralrotec.officevpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part: starts the app's screens, runs the main looper, follows the activities
 * the app starts, reads or shoots what a screen shows, and ends the screens when a test ends.
 */
public class AppDriver {
	/** The screens started since the last {@link #closeAll}. */
	public static final List<ActivityController<?>> screens = new ArrayList<>();

	public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return track(Robolectric.buildActivity(activityClass, intent)).setup().get();
	}

	public static <T extends Activity> ActivityController<T> track(ActivityController<T> screen) {
		screens.add(screen);
		return screen;
	}

	/**
	 * Ends each screen still open, newest first, through onPause, onStop and onDestroy as the
	 * system would, so that no screen of an ended test goes on working (a status screen's polling
	 * ends in its onPause).
	 */
	public static void closeAll() {
		List<ActivityController<?>> open = new ArrayList<>(screens);
		screens.clear();
		for (int i = open.size() - 1; i >= 0; i--) open.get(i).close();
	}

	/** Runs the main looper for the given time of its clock. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, with real waits between, until the condition holds. */
	public static void await(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity of this app that was started, or null; other apps' activities are dropped. */
	public static Intent nextAppIntent() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ComponentName c = next.getComponent();
			if (c != null && c.getClassName().startsWith("com.ralrotec.officevpn.")) return next;
		}
		return null;
	}

	/** Follows each activity the app starts until none is started; returns the last one shown. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity activity) {
		try {
			for (;;) {
				idleFor(1500);
				Intent next = nextAppIntent();
				if (next == null) return activity;
				activity = start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lists the visible texts, fields and buttons of the screen. */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder("Showing " + activity.getClass().getSimpleName() + "\n");
		describe(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	public static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof Button) {
			out.append("  [button] ").append(((Button) view).getText()).append(view.isEnabled() ? " (enabled)" : " (disabled)").append('\n');
		} else if (view instanceof EditText) {
			out.append("  [field] ").append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append('\n');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  [text] ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
		}
	}

	public static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		return file;
	}
}
