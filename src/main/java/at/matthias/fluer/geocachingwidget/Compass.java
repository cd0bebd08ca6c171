/*
 * Turns a compass arrow image toward a target bearing using the accelerometer and the
 * magnetometer. start registers this object for both sensors and stop unregisters it. Between
 * those calls, each sensor event updates a low-pass filtered gravity or magnetic vector, and the
 * two together give the device azimuth, corrected by the magnetic declination at lat/lng. The gap
 * between bearing and that azimuth goes to adjustDial, which animates handView from the last drawn
 * angle. Callers set handView, lat, lng and bearing directly; while handView is null each update
 * only logs an error.
 */
package at.matthias.fluer.geocachingwidget;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class Compass implements SensorEventListener {
	private SensorManager sensorManager;
	private Sensor gsensor;
    private Sensor msensor;
   
    /**
     * Filtered sensor vectors shared across events; both start at zero, so it takes a number of
     * events before they come close to the real readings.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
 
    // record the compass picture angle turned
    private float currectAzimuth = 0;
 
    // compass arrow to rotate
    public ImageView handView = null;
 
    /**
     * Position used only for the declination lookup, and the target bearing in degrees; bearing
     * may be negative and is shifted into 0..360 before use.
     */
    public double lat = 0;
    public double lng = 0;
    public float bearing = 0;
 
    public Compass(Context mContext){
    	sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }
 
    public void start() {
    	sensorManager.registerListener(this, gsensor,
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor,
                SensorManager.SENSOR_DELAY_GAME);
    	}
 
    public void stop() {
        sensorManager.unregisterListener(this);
    }
 
    /*
     * time smoothing constant for low-pass filter 0 <= alpha <= 1 ; a larger
     * value basically means more smoothing
     */
    // A value between 0 and 1
    private static final float baseFactor = 0.97f;
    private static final float baseFactor2 = 0.97f;
    private static final float baseFactor3 = 0.97f;
 
    private void adjustDial(float azimuth) {
    	if (handView == null) {
			Log.e("GeocachingWidget","arrow view is not set");
			return;
		}
		
		// the arrow turns the short way, also across 0/360
		if (azimuth - currectAzimuth > 180) {
			// Example: last angle 10, new 350 gives 340 > 180, so the start becomes 370 and the
			// arrow turns back 20 degrees. Last 350, new 10 likewise starts at -10 and turns
			// forward 20 degrees.
			currectAzimuth += 360;
		} else if (currectAzimuth - azimuth > 180) {
			currectAzimuth -= 360;
		}

		//rotate the arrow
		RotateAnimation ra = new RotateAnimation(
			currectAzimuth, 
			azimuth,
			Animation.RELATIVE_TO_SELF, 0.5f, 
			Animation.RELATIVE_TO_SELF,
			0.5f);
		// Stored before the animation runs, so the next call starts from this end angle;
		// fill-after keeps the image at that angle once the 500 ms run ends.
		currectAzimuth =azimuth;
		
		ra.setDuration(500);
		ra.setRepeatCount(0);
		ra.setFillAfter(true);
		
		handView.startAnimation(ra);
    }
 
    @Override
    public void onSensorChanged(SensorEvent event) {
 
        // Serializes updates to the two shared vectors and to the last drawn angle.
        synchronized (this) {
 
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each axis keeps 97% of its old value and takes 3% of the new reading; from zero,
                // a steady 9.81 gives 0.294 after one event.
                mGravity[0] = baseFactor  * mGravity[0] + (1-baseFactor)* event.values[0];
                mGravity[1] = baseFactor2 * mGravity[1] + (1-baseFactor2) * event.values[1];
                mGravity[2] = baseFactor3 * mGravity[2] + (1-baseFactor3)* event.values[2];
                 // Basis for Low-Pass - High-Pass - Filter: alpha + (1-alpha) = 1.
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic[0] = (1-baseFactor) * event.values[0] + mGeomagnetic[0] * baseFactor;
                mGeomagnetic[1] = (1-baseFactor) * event.values[1] + mGeomagnetic[1] * baseFactor;
                mGeomagnetic[2] = (1-baseFactor) * event.values[2] + mGeomagnetic[2] * baseFactor;
            }
 
            // Recomputed after every event of either sensor; when getRotationMatrix cannot compute
            // a matrix it returns false and the arrow is left as it is.
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
                    mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                
                // orientation contains: azimuth, pitch and roll
                float azimuth = (float) Math.toDegrees(orientation[0]);
                // azimuth between -180° and 180°
                
                // Make sure to get only positive azimuth
                float constAzimuth = (azimuth + 360) % 360;
                
                // Declination at the given position, at sea level and at the current time; adding
                // it turns the magnetic azimuth into a true-north one, which may then lie slightly
                // outside 0..360.
                GeomagneticField dec = new GeomagneticField( (float) lat, (float) lng, 0, System.currentTimeMillis());
        		float decl = dec.getDeclination();
                
                constAzimuth += decl;
                
                float bearing2;
                
                if (bearing<0){
                	bearing2 = bearing + 360;
                }else{
                	bearing2 = bearing;
                }
                
                // Example: bearing -90 becomes 270, and azimuth 30 plus declination 4 gives 34, so
                // the arrow gets 236. Bearing 10 against azimuth 350 gives -340, which is shifted
                // to 20.
                float direction = (bearing2 - constAzimuth);
        		
        		if (direction < 0) {
        			direction = direction + 360;
        		}
        		
        		adjustDial(direction);
                
            }
        }
    }
 
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
