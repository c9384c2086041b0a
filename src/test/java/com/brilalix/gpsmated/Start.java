package com.brilalix.gpsmated;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's harness: starts the manifest's launcher activity under Robolectric the way
 * the host would, hands it the steps given in -Dsteps (separated by ';'), then writes the screen
 * of the activity in front to target/screen.png and prints its visible texts.
 * Steps: click:ID  tab:N  fix:LAT,LON[,ALT]  view:URI  menu:ID  back  wait:MS
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = build(launch);
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.isEmpty())
				continue;
			String[] s = step.split(":", 2);
			activity = front(activity);
			switch (s[0]) {
			case "click": find(activity, s[1]).performClick(); break;
			case "tab": ((android.app.TabActivity) activity).getTabHost().setCurrentTab(Integer.parseInt(s[1])); break;
			case "menu": shadowOf(activity).clickMenuItem(id(s[1])); break;
			case "back": activity.onBackPressed(); break;
			case "wait": Thread.sleep(Long.parseLong(s[1])); break;
			case "view": activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s[1]))); break;
			case "fix": {
				String[] v = s[1].split(",");
				Location l = new Location(LocationManager.GPS_PROVIDER);
				l.setLatitude(Double.parseDouble(v[0]));
				l.setLongitude(Double.parseDouble(v[1]));
				if (v.length > 2) l.setAltitude(Double.parseDouble(v[2]));
				l.setTime(System.currentTimeMillis());
				shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE))
						.simulateLocation(l);
				break;
			}
			default: throw new IllegalArgumentException(step);
			}
			idle();
		}
		activity = front(activity);
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + activity.getClass().getName());
		texts(root);
	}

	/** The activity the app started last, created the way the host would, else the current one. */
	private static Activity front(Activity current) throws Exception {
		Intent next = shadowOf(current).getNextStartedActivity();
		if (next == null || next.getComponent() == null)
			return current;
		return build(next);
	}

	@SuppressWarnings("unchecked")
	private static Activity build(Intent intent) throws Exception {
		Activity a = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int id(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
				RuntimeEnvironment.getApplication().getPackageName());
	}

	private static View find(Activity a, String name) {
		return a.getWindow().getDecorView().findViewById(id(name));
	}

	private static void texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("text: " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i));
	}
}
