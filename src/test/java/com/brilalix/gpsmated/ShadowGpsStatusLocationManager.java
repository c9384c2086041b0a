package com.brilalix.gpsmated;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Set;

/**
 * The GpsStatus APIs as Android gives them: blocked only for apps that target Android 11 and up,
 * where Robolectric blocks them for every app on its newer SDKs. This app targets an older SDK.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	private static boolean blocked() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.Q;
	}

	private Set<GpsStatus.Listener> listeners() {
		return ReflectionHelpers.getField(this, "gpsStatusListeners");
	}

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		if (blocked())
			throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
		listeners().add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (blocked())
			throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
		listeners().remove(listener);
	}

	/** Android builds the GpsStatus from the last GnssStatus the GPS reported. */
	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		if (blocked())
			throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
		if (last == null)
			return ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty");
		return ReflectionHelpers.callStaticMethod(GpsStatus.class, "create", ClassParameter.from(GnssStatus.class, last),
				ClassParameter.from(int.class, 1000));
	}

	private GnssStatus last;

	/** The GPS reports its satellites: to the GnssStatus callbacks and the GpsStatus listeners. */
	@Override
	public void simulateGnssStatus(GnssStatus status) {
		last = status;
		super.simulateGnssStatus(status);
		for (GpsStatus.Listener listener : getGpsStatusListeners())
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}
