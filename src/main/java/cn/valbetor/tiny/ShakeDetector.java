/*
 * Turns accelerometer samples into shake events. register subscribes through the legacy
 * SensorListener API, and onSensorChanged compares the summed axes at most every 100 ms. It calls
 * onShakeStart on the first fast change, onShake after three fast changes (no more than once a
 * second) and onShakeEnd once 500 ms pass without one.
 */
package cn.valbetor.tiny;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorListener{
	private SensorManager sensorManager;
	private Context context;
	private long lastUpdate;
	private long lastMotion;
	private float lastX = -1.0f;
	private float lastY = -1.0f;
	private float lastZ = -1.0f;
	private long lastShake;
	private int shakeCount = 0;
	public interface ShakeListener{
		public void onShake();
		public void onShakeStart();
		public void onShakeEnd();
	}
	private ShakeListener listener;
	public ShakeDetector( Context c) {
		context = c;
	}
	public void setListener(ShakeListener listener) {
		this.listener = listener;
	}
	public void register(){
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// register throws instead of returning false, so callers must catch
		// UnsupportedOperationException on devices without an accelerometer.
		if(sensorManager == null){
			throw new UnsupportedOperationException("Sensors not supported");
		}
		boolean supported = sensorManager.registerListener(this,SensorManager.SENSOR_ACCELEROMETER ,
				SensorManager.SENSOR_DELAY_GAME);
		if (!supported) {
			sensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
			throw new UnsupportedOperationException("Accelerometer not supported");
		}
	}

	public void unregister(){
		if(sensorManager != null){
			sensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
			sensorManager = null;
		}
	}

	@Override
	public void onAccuracyChanged(int arg0, int arg1) {}

	private boolean shaking = false;
	@SuppressWarnings({ "deprecation"})
	@Override
	public void onSensorChanged(int sensor, float[] values) {
		if(sensor != SensorManager.SENSOR_ACCELEROMETER) return;
		long now = System.currentTimeMillis();
		// The end of a shake is only noticed when the next sample arrives, so onShakeEnd can come
		// later than 500 ms after the last motion.
		if((now - lastMotion) > 500){
			shakeCount = 0;
			if(listener != null&& shaking){
				shaking = false;
				listener.onShakeEnd();
			}
		}
		if((now-lastUpdate)>100) {
			long diff = now -lastUpdate;
			// Change in the axis sum per elapsed millisecond, times 10000: a change of 4 over 110
			// ms gives 4/110*10000 ≈ 364, above the 350 threshold. The first sample divides by the
			// whole epoch time, so it never counts.
			float speed = Math.abs(values[0]+values[1]+values[2]-lastX-lastY-lastZ)/diff*10000;
			if(speed > 350) {
				if(listener != null&& !shaking){
					shaking = true;
					listener.onShakeStart();
				}
				++shakeCount;
				// If three fast changes land within a second of the last shake, the count keeps
				// growing, and onShake fires on the first fast sample after that second.
				if(shakeCount >= 3	&& (now-lastShake) > 1000){
					lastShake = now;
					shakeCount = 0;
					if(listener !=null) listener.onShake();
				}
				lastMotion = now;
			}
			lastUpdate = now;
			lastX = values[0];
			lastY = values[1];
			lastZ = values[2];
		}
	}
}
