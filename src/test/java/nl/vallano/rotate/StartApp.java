/*
 * Walks the app under Robolectric with native graphics, starting from the activity the launcher
 * intent resolves to. For each of at most six screens it builds the activity with the intent that
 * led there, idles the main looper, prefers a showing dialog over the window, prints the visible
 * text, saves a PNG, optionally taps the view named by start.tap, and then follows the next
 * started activity.
 */
package nl.vallano.rotate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does what Android does when the launcher icon is tapped, then starts each activity
 * that a screen asks for. Prints what each screen shows and saves it as target/screen-N.png.
 * Run with: mvn -B test -Dtest=StartApp (add -Dstart.tap=grant to tap the view with that id).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first MAIN/LAUNCHER activity in this package; get(0) throws if there is none.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		Intent next = launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// The cap of six ends the walk even if screens keep starting each other.
		for (int screen = 1; next != null && screen <= 6; screen++) {
			Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
			View root = activity.getWindow().getDecorView();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) root = dialog.getWindow().getDecorView();
			print(root, "  ");
			// A finished activity with no showing dialog has nothing to draw, so save gets null
			// and writes no file.
			save(activity.isFinishing() && root == activity.getWindow().getDecorView() ? null : root, new File("target/screen-" + screen + ".png"));
			// getIdentifier returns 0 when the property is unset or names no id in the package,
			// and then no tap happens.
			int tap = activity.getResources().getIdentifier(System.getProperty("start.tap", ""), "id", activity.getPackageName());
			if (tap != 0 && activity.findViewById(tap) != null) {
				System.out.println("  tap " + System.getProperty("start.tap"));
				activity.findViewById(tap).performClick();
			}
			// Intents started through the application are taken first, then those the activity
			// started itself; intents with no component, such as a store link, are printed and
			// skipped.
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) next = shadowOf(activity).getNextStartedActivity();
			while (next != null && next.getComponent() == null) {
				System.out.println("  -> asks for " + next);
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
		}
	}

	private static void print(View view, String indent) {
		// Hidden views are skipped along with their children; text views print at one indent, so
		// the output is a flat list.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
		}
	}

	private static void save(View root, File file) throws Exception {
		if (root == null) return;
		// Measures and lays out at a fixed 480×800 before drawing, so the bitmap matches the
		// view's size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + file);
	}
}
