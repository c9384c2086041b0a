package com.brilalix.gpsmated;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

/**
 * What the host does for the app under Robolectric: starts the manifest's launcher, starts the
 * activities the app asks for, clicks views, gives GPS fixes, and reads what the screen shows.
 */
public class Host {
	public Activity activity;

	/** Starts the launcher activity that the manifest's MAIN/LAUNCHER filter names. */
	public Host start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return this;
	}

	/**
	 * Creates the manifest's services as the system does when an activity binds one, after the
	 * activity's onCreate, and hands their binders to the app's bindService calls.
	 */
	private static void services() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (servicesApp != app)
			services.clear(); // each test has its own application: its services are created anew
		servicesApp = app;
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES).services) {
			Intent intent = new Intent().setClassName(info.packageName, info.name);
			if (services.containsKey(info.name))
				continue;
			@SuppressWarnings("unchecked")
			Service service = Robolectric.buildService((Class<Service>) Class.forName(info.name), intent).create().get();
			services.put(info.name, service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
					service.onBind(intent));
		}
	}

	public static final Map<String, Service> services = new HashMap<>();
	private static Application servicesApp;

	/**
	 * Brings to the front what the app asked for, as the host does: the activity it started last
	 * (the one in front pauses, the new one is created and resumed, the one left behind stops, and
	 * is destroyed if it finished), or, where the front one finished, the one below it (restarted,
	 * handed the result if it asked for one, and resumed); the finished one is destroyed.
	 */
	public Activity front() throws Exception {
		Intent next = shadowOf(activity).getNextStartedActivity();
		IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
		if (next != null && next.getComponent() != null
				&& next.getComponent().getPackageName().equals(activity.getPackageName())) {
			show(next);
			if (request != null && request.intent.filterEquals(next))
				requests.put(activity, next);
		} else if (activity.isFinishing() && !stack.isEmpty() && stack.get(stack.size() - 1).get() == activity) {
			ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
			top.pause();
			if (!stack.isEmpty()) {
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				below.restart();
				if (requests.containsKey(activity))
					shadowOf(below.get()).receiveResult(requests.remove(activity), shadowOf(activity).getResultCode(),
							shadowOf(activity).getResultIntent());
				below.resume();
				activity = below.get();
			}
			top.stop().destroy();
			idle();
		}
		return activity;
	}

	/** Hands an intent from outside to the activity whose manifest filter takes it. */
	public Host open(Intent intent) throws Exception {
		ActivityInfo info = activity.getPackageManager().resolveActivity(intent, 0).activityInfo;
		show(intent.setClassName(info.packageName, info.name));
		return this;
	}

	/** Makes the activity of this explicit intent the front one; the one in front before pauses and stops. */
	public Activity show(Intent intent) throws Exception {
		ActivityController<? extends Activity> behind = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (behind != null)
			behind.pause();
		ActivityController<? extends Activity> c = build(intent);
		stack.add(c);
		activity = c.get();
		if (behind != null) {
			behind.stop();
			if (behind.get().isFinishing()) {
				behind.destroy();
				stack.remove(behind);
			}
		}
		idle();
		return activity;
	}

	/** The activities not destroyed, the front one last, and the requests of those started for a result. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<Activity, Intent> requests = new HashMap<>();

	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> build(Intent intent) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
				.create();
		services();
		c.start().postCreate(null).resume().visible();
		idle();
		return c;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static int id(String name) {
		Context app = RuntimeEnvironment.getApplication();
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	public View view(String idName) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? d.findViewById(id(idName)) : null;
		return v != null ? v : activity.getWindow().getDecorView().findViewById(id(idName));
	}

	public Host click(String idName) throws Exception {
		view(idName).performClick();
		idle();
		return this;
	}

	/** Presses a button of the dialog in front: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
	public Host button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
		return this;
	}

	/** Picks the entry with this text from the list of the dialog in front (a context menu). */
	public Host pick(String text) {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(text)) {
				list.performItemClick(null, i, i);
				idle();
				return this;
			}
		throw new AssertionError(text);
	}

	/** Hands the front activity's last request for a result the data a picker (a file manager) gives. */
	public Host result(Uri data) {
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(data));
		idle();
		return this;
	}

	/** A document picker's answer for the file: a content link that holds no file path. */
	public static Uri content(File file) throws Exception {
		Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F" + file.getName());
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
		return uri;
	}

	public Host fix(double lat, double lon, double alt) {
		return fix(lat, lon, alt, -1);
	}

	/**
	 * A GPS fix as the device's GPS gives it: its satellites (eight in view), then the location,
	 * with its speed in m/s where it is not negative.
	 */
	public Host fix(double lat, double lon, double alt, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		if (speed >= 0)
			l.setSpeed(speed);
		GnssStatus.Builder satellites = new GnssStatus.Builder();
		for (int i = 1; i <= 8; i++)
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45 * i, 40, true, true, true, false, 0, false, 0);
		ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		gps.simulateGnssStatus(satellites.build());
		gps.simulateLocation(l);
		idle();
		return this;
	}

	/** The texts the front window shows: the activity's views, then a dialog over it. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		texts(activity.getWindow().getDecorView(), out);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			texts(d.getWindow().getDecorView(), out);
		return out;
	}

	private static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** Draws the front activity's window, 480 x 800, and a dialog over it into a PNG. */
	public void png(String file) throws Exception {
		Bitmap bitmap = draw();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Draws the front activity's window, 480 x 800, and a dialog over it, as the screen shows them. */
	public Bitmap draw() {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			View top = d.getWindow().getDecorView();
			top.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.AT_MOST));
			top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
			canvas.translate((480 - top.getMeasuredWidth()) / 2f, (800 - top.getMeasuredHeight()) / 2f);
			top.draw(canvas);
		}
		return bitmap;
	}
}
