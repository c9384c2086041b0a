/*
 * Turns accelerometer and magnetic-field readings into a compass heading for a GeoServiceBase.
 * Each event stores a copy of its values in shared static fields of GeoServiceBase. Once both
 * kinds have arrived and 100 ms have passed since lastFastUpdate, the rotation matrix is built,
 * remapped with device Y as X and -X as Y, and its azimuth turned into whole degrees.
 */
package com.brilalix.mapbase;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brilalix.app.AppState;

class OrientationListener implements SensorEventListener {
	final GeoServiceBase service;

	OrientationListener(GeoServiceBase service)
		{
			this.service = service;
		}


		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			switch (event.sensor.getType())
			{
				case Sensor.TYPE_MAGNETIC_FIELD:
					GeoServiceBase.geomagnetic = event.values.clone();
					break;
				case Sensor.TYPE_ACCELEROMETER:
					GeoServiceBase.gravity = event.values.clone();
					break;
			}
			// lastFastUpdate is advanced only after a heading is computed, so events that arrive
			// before both sensors have reported are not throttled.
			long curTime = System.currentTimeMillis();
			// update at most every 100 ms
			if (curTime >= (service.lastFastUpdate + 100))
			{
				if (GeoServiceBase.gravity != null && GeoServiceBase.geomagnetic != null)
				{
					SensorManager.getRotationMatrix(GeoServiceBase.rotationMatrix,
						GeoServiceBase.inclinationMatrix, GeoServiceBase.gravity, GeoServiceBase.geomagnetic);

					SensorManager.remapCoordinateSystem(GeoServiceBase.rotationMatrix,
						SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
						GeoServiceBase.remappedMatrix);
					SensorManager.getOrientation(GeoServiceBase.remappedMatrix, GeoServiceBase.orientationValues);
					// azimuth in degrees, corrected by the screen rotation
					service.compassHeading = (int) (GeoServiceBase.orientationValues[0] * 180 / Math.PI);
					// An azimuth of pi/2 gives 90, minus 90 gives 0, then the screen rotation is
					// added. The cast truncates toward zero and the result is not wrapped, so it
					// can be negative.
					service.compassHeading -= 90;

					service.compassHeading += service.screenRotation;

					// A locked heading still updates compassHeading and the throttle time.
					if (!AppState.compassFunction)
						service.updateHeading(service.compassHeading);
					service.lastFastUpdate = curTime;
				}
			}
		}
	}
