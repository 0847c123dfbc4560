/*
 * Turns accelerometer readings into a screen orientation from 0 to 3, and calls the subclass's
 * onOrientationChanged when a new one settles. start registers the nested listener at the UI
 * sampling rate and clears its state, and stop unregisters it; both do nothing without an
 * accelerometer. The listener low-pass filters each event and derives pitch and a tilt angle. It
 * keeps a ring buffer of pitch samples so it can hold back changes while the device is steep,
 * tipped up quickly or shaken. It reads the owner's orientation field as the current orientation
 * when applying boundary hysteresis.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public abstract class OrientationSensor {
	private final SensorManager sensorManager;
	private final Sensor sensor;

	public AccelerometerListener listener;
	public boolean listening = false;
	/**
	 * Read by the listener as the orientation now shown; -1 means none, which turns off the
	 * boundary hysteresis.
	 */
	public int orientation = -1;

	private final int samplingRate;

	public OrientationSensor(Context context){
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		samplingRate = SensorManager.SENSOR_DELAY_UI;
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Stays null without an accelerometer; start and stop test sensor first, so they never
		// touch it then.
		if(sensor != null) listener = new AccelerometerListener(this);
	}

	public final void start(){
		if(sensor!=null && !listening){
			sensorManager.registerListener(listener, sensor, samplingRate);
			listener.reset();
			listening = true;
		}
	}
	public final void stop(){
		if(sensor != null && listening){
			sensorManager.unregisterListener(listener);
			listening = false;
		}
	}

	/**
	 * Called by the listener each time its settled orientation changes to a value from 0 to 3; a
	 * drop back to -1 does not call it.
	 */
	public abstract void onOrientationChanged();


	public static final class AccelerometerListener implements SensorEventListener {
		//allowed pitch range per orientation, both ends inclusive
		private static final int[][] ranges = {
			{ -25, 70 },
			{ -25, 65 },
			{ -25, 60 },
			{ -25, 65 }
		};
		private final OrientationSensor owner;
		/**
		 * Event times in nanoseconds; Long.MIN_VALUE in the *Since fields means never, so the veto
		 * windows measured from them stay closed.
		 */
		private long lastTimestamp, pendingSince, steepSince, dropSince, disturbedSince;
		public int orientation;
		private int pendingOrientation, historyIndex;
		private float filteredX, filteredY, filteredZ;
		/**
		 * Ring buffers of pitch samples and their times. The slot after the newest holds
		 * Long.MIN_VALUE, so backward walks stop there and see at most 39 samples.
		 */
		private final float[] pitchHistory = new float[40];

		private final long[] timeHistory = new long[40];

		public AccelerometerListener(OrientationSensor owner){
			this.owner = owner;
			reset();
		}

		@Override
		public final void onAccuracyChanged(Sensor sensor, int accuracy){}

		@Override
		public final void onSensorChanged(SensorEvent event){
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			long timestamp = event.timestamp;
			// The first event after reset always takes this path, because lastTimestamp is
			// Long.MIN_VALUE, so the filter is seeded with raw values.
			boolean reset = timestamp < lastTimestamp || timestamp > lastTimestamp + 1000*1000*1000 //more than one second since the last event
				|| (x == 0 && y == 0 && z == 0);
			float timeDelta = (timestamp - lastTimestamp) * (1.0f / 1000000);
			// Low-pass weight with a 200 ms time constant: a 20 ms gap gives 20/220, about 0.09,
			// so the filtered value moves 9% toward the new reading. It is unused on reset.
			float alpha = timeDelta / (200 + timeDelta);

			if(reset){
				reset();
			} else {
				x = filteredX + (x - filteredX) * alpha;
				y = filteredY + (y - filteredY) * alpha;
				z = filteredZ + (z - filteredZ) * alpha;
			}
			lastTimestamp = timestamp;
			filteredX = x;
			filteredY = y;
			filteredZ = z;

			//process input
			if(!reset){
				// Magnitude of the filtered acceleration in m/s², near 9.81 when the device is at
				// rest.
				double f = Math.sqrt(x*x + y*y + z*z);

				if(f < 1){ //free fall
					clearCandidate();
				} else {
					if(f < SensorManager.GRAVITY_EARTH - 4 || f > SensorManager.GRAVITY_EARTH + 4){ //shake or other movement
						disturbedSince = timestamp;
					}
					//radians to degrees
					int pitch = (int)Math.round(Math.asin(z / f) * 57.29578f);
					pitchHistory[historyIndex] = pitch;
					timeHistory[historyIndex] = timestamp;

					//add next element to history and define an invalid next element
					historyIndex = (historyIndex+1) % pitchHistory.length;
					timeHistory[historyIndex] = Long.MIN_VALUE;

					//steep for at least the last second
					boolean check = false;
					// Walks back from the newest sample. Any pitch under 75 gives false, and
					// reaching a sample at least one second old first gives true. Running out of
					// history also leaves false.
					for(int index = previousIndex(historyIndex); index >= 0; index = previousIndex(index)){
						float p = pitchHistory[index];
						if(p < 75){
							check = false;
							break;
						} else if(timeHistory[index] + 1000*1000*1000 <= timestamp){ //completely one second old
							check = true;
							break;
						}
					}
					if(check) steepSince = timestamp;

					//pitch has risen by 20 degrees or more within the last 300ms
					check = false;
					// Checks every sample from the last 300 ms; the newest is the current pitch
					// itself and can never match.
					for(int index = previousIndex(historyIndex); index >= 0; index = previousIndex(index)){
						if(timeHistory[index] + 300*1000*1000 < timestamp) break; //more than 300ms old: abort.
						if(pitchHistory[index] + 20 <= pitch){
							check = true;
							break;
						}
					}
					if(check) dropSince = timestamp;

					check = false;
					if(Math.abs(pitch) > 75){
						clearCandidate();
					}else{
						//calculate orientation
						int angle = (int)Math.round(-Math.atan2(-x, y) * 57.29578f);
						if(angle < 0) angle += 360;
						int newOrientation = (angle+45)/90;
						if(newOrientation == 4) newOrientation = 0;
						if(pitch < ranges[newOrientation][0] || pitch > ranges[newOrientation][1]){
							clearCandidate(); //outside valid [pitch-based] ranges for a given orientation.
						} else {
							//reject angles too close to the boundary when next to the owner's current orientation
							int currentOrientation = owner.orientation;
							check = true;
							if(currentOrientation >= 0) {
								if(newOrientation == currentOrientation || newOrientation == (currentOrientation+1)%4){
									int lowerBound = newOrientation*90 - 45 + 22;
									if(newOrientation == 0){
										if(angle >= 315 && angle < lowerBound + 360) check = false;
									} else if(angle < lowerBound){
										check = false;
									}
								}
								if(check && (newOrientation == currentOrientation || newOrientation == (currentOrientation+3)%4)){
									int upperBound = newOrientation*90 + 45 - 22;
									if(newOrientation == 0){
										if(angle <= 45 && angle > upperBound) check = false;
									} else if(angle > upperBound){
										check = false;
									}
								}
							}
							if(check){ //accept
								// The time restarts only when the candidate changes, so a steady
								// candidate ages toward the 40 ms minimum.
								if(pendingOrientation != newOrientation){
									pendingOrientation = newOrientation;
									pendingSince = timestamp;
								}
							} else {
								clearCandidate();
							}
						}
					}
				}
			}

			//process results
			int result = orientation;
			// A candidate wins only after it has been pending 40 ms, and only if no steep hold in
			// 500 ms, rise in 300 ms or disturbance in 500 ms blocks it. The empty branches keep
			// the previous result, and losing the candidate drops the result to -1 at once.
			if(pendingOrientation < 0){
				//no candidate
				result = pendingOrientation;
			} else if(timestamp < pendingSince + 40*1000*1000){
			} else if(timestamp < steepSince + 500*1000*1000){
			} else if(timestamp < dropSince + 300*1000*1000){
			} else if(timestamp < disturbedSince + 500*1000*1000){
			} else {
				//we have a valid rotation candidate
				result = pendingOrientation;
			}
			if(result != orientation){
				orientation = result;
				// Only a settled value from 0 to 3 reaches the owner; going back to -1 is silent.
				if(result >= 0) owner.onOrientationChanged();
			}
		}

		public final void reset(){
			lastTimestamp = Long.MIN_VALUE;
			orientation = -1;
			steepSince = Long.MIN_VALUE;
			dropSince = Long.MIN_VALUE;
			disturbedSince = Long.MIN_VALUE;
			clearCandidate();

			timeHistory[0] = Long.MIN_VALUE; //invalid
			// Slot 0 becomes the sentinel, so new samples start at slot 1 and older data behind it
			// is never read.
			historyIndex = 1;
		}

		private void clearCandidate(){
			pendingOrientation = -1;
			pendingSince = Long.MIN_VALUE;
		}
		private int previousIndex(int index){
			// Steps back one slot with wrap-around, and returns -1 on reaching the sentinel.
			index = index == 0 ? pitchHistory.length : index;
			index--;
			return timeHistory[index] == Long.MIN_VALUE ? -1 : index;
		}
	}
}
