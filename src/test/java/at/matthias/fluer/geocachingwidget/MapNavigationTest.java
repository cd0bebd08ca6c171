/*
 * Covers the map screen as opened from the app's list and from the widget, and the navigation
 * screen with its distance line, compass arrow and location updates. map waits for the
 * asynchronous GoogleMap of a layout's MapView, and moveTo moves the main looper's clock on before
 * handing a new GPS fix to the location listeners, so the screens see it as a later update. The
 * navigation tests open the cache details through the widget row intent, wait until cacheLat is
 * set, then choose the navigation menu entry. Expected distances follow from the latitude step
 * times about 111.2 km per degree.
 */
package at.matthias.fluer.geocachingwidget;

import static at.matthias.fluer.geocachingwidget.MainActivityTest.launch;
import static at.matthias.fluer.geocachingwidget.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Jobs 9 (navigation) and 10 (map). */
public class MapNavigationTest extends HostTestBase {

    static GoogleMap map(View root) {
        // A one-element array holds the callback's map, since the lambda cannot assign a local
        // variable.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) root.findViewById(R.id.googlemap)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void appMapShowsTheLastListEvenAfterAWidgetUpdate() throws Exception {
        signIn("basic_cacher");
        MainActivity activity = launch(new Intent());
        waitFor(() -> ((ListFragment) screen(activity)).listAdapter != null);
        // The new widget loads its own 3 caches; the map opened afterwards must still show the app
        // list's 19 markers.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
        waitFor(() -> prefs.getInt("total_widget", 0) == 3);

        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        waitFor(() -> screen(activity) instanceof MapsFragment && ((MapsFragment) screen(activity)).mMarkers.size() == 19);
        MapsFragment maps = (MapsFragment) screen(activity);
        assertEquals("Schwarzenberg Micro", maps.mMarkers.get(0).getTitle());
        assertEquals(48.20045, maps.mMarkers.get(0).getPosition().latitude, 1e-6);
        assertFalse(shown(maps.getView(), R.id.login));

        shadowOf(activity).clickMenuItem(R.id.hybrid_map);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(maps.getView()).getMapType());

        // The view is kept so it can be asked for its map after the screen has moved on to the
        // details.
        MapView left = maps.mapView;
        maps.onInfoWindowClick(maps.mMarkers.get(1));
        waitFor(() -> screen(activity) instanceof ShowCacheFragment);
        assertEquals("GC4PARK", screen(activity).getArguments().getString(ShowCacheFragment.ARG_GC));
        waitFor(() -> "Stadtpark Bench".equals(activity.getActionBar().getTitle()));
        // the map left for the back stack is destroyed with its view
        boolean[] reported = {false};
        left.getMapAsync(m -> reported[0] = true);
        waitFor(() -> true);
        assertFalse(reported[0]);
    }

    @Test
    public void widgetMapShowsTheWidgetCachesAndLoginWithoutToken() throws Exception {
        // Without a token the widget map shows the login button.
        MapsFragment empty = (MapsFragment) screen(launch(new Intent().putExtra("map", "map")));
        assertTrue(shown(empty.getView(), R.id.login));

        signIn("premium_cacher");
        prefs.edit().putBoolean("isPremium", true).apply();
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
        waitFor(() -> prefs.getInt("total_widget", 0) == 30);
        MainActivity activity = launch(new Intent().putExtra("map", "map"));
        MapsFragment maps = (MapsFragment) screen(activity);
        waitFor(() -> maps.mMarkers.size() == 30);
        // Marker 29 carries the name stored under "nameSet_29", so the widget map is built from
        // the widget's stored list.
        assertEquals(prefs.getString("nameSet_29", ""), maps.mMarkers.get(29).getTitle());
        maps.onInfoWindowClick(maps.mMarkers.get(0));
        waitFor(() -> screen(activity) instanceof ShowCacheFragment);
        // Details opened from the widget map get "isApp" set to false.
        assertFalse(screen(activity).getArguments().getBoolean("isApp", true));
    }

    @Test
    public void navigationShowsDistanceLineAndTurnsTheCompass() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered before the activity is built, and the controller is kept so
        // the test can pause and resume it later.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);
        signIn("premium_cacher");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(WidgetProvider.EXTRA_GC, "GC1WIEN")).setup();
        MainActivity activity = controller.get();
        waitFor(() -> ((ShowCacheFragment) screen(activity)).cacheLat != 0);
        shadowOf(activity).clickMenuItem(R.id.action_navigation);
        waitFor(() -> screen(activity) instanceof NavigationFragment);
        NavigationFragment navigation = (NavigationFragment) screen(activity);
        View root = navigation.getView();
        waitFor(() -> shown(root, R.id.my_lat));
        assertEquals("48.2", text(root, R.id.my_lat));
        assertEquals("48.20045", text(root, R.id.target_lat));
        // From 48.2 to the target at 48.20045 is 0.00045 degrees of latitude, about 50 m.
        assertEquals("50 m", text(root, R.id.distance));
        assertEquals(1, map(root).getPolylines().size());
        assertEquals(1, map(root).getMarkers().size());

        // At 48.1995 the gap is 0.00095 degrees, about 105.6 m, shown as 106 m, and the single
        // line is replaced rather than joined by a second one.
        moveTo(48.1995, 16.37);
        waitFor(() -> text(root, R.id.distance).equals("106 m"));
        assertEquals(1, map(root).getPolylines().size());

        // The same flat accelerometer reading and magnetic reading are sent a hundred times before
        // the arrow's angle is read.
        for (int i = 0; i < 100; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnetic).setValues(new float[] {0f, 20f, -40f}).build());
        }
        // Device top to magnetic north, target due north: the arrow turns back by the declination.
        Field from = RotateAnimation.class.getDeclaredField("mFromDegrees");
        Field turn = RotateAnimation.class.getDeclaredField("mToDegrees");
        from.setAccessible(true);
        turn.setAccessible(true);
        // The declination is worked out for the new position at the current time, and the expected
        // end angle is 360 minus it, within 0.5 degrees.
        float declination = new GeomagneticField(48.1995f, 16.37f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(360 - declination, (float) turn.get(root.findViewById(R.id.main_image_hands).getAnimation()), 0.5f);
        // a target a little east of north: the arrow turns the short way across 0/360
        moveTo(48.1995, 16.3695);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetic).setValues(new float[] {0f, 20f, -40f}).build());
        RotateAnimation arrow = (RotateAnimation) root.findViewById(R.id.main_image_hands).getAnimation();
        // A turn of under 180 degrees between start and end angle means the arrow crossed 0/360
        // instead of going round the long way.
        assertTrue(Math.abs((float) turn.get(arrow) - (float) from.get(arrow)) < 180);

        shadowOf(activity).clickMenuItem(R.id.terrain_map);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map(root).getMapType());

        // no location updates while paused, again once resumed
        String before = text(root, R.id.distance);
        // The fix sent while paused must leave the distance text unchanged.
        controller.pause();
        moveTo(48.199, 16.37);
        assertEquals(before, text(root, R.id.distance));
        controller.resume();
        // The fix is sent again after resuming, because the one from the pause was not taken up;
        // 48.199 is 0.00145 degrees away, about 161 m.
        moveTo(48.199, 16.37);
        waitFor(() -> text(root, R.id.distance).equals("161 m"));
    }

    /** A new fix, past the 1 s update interval, handed to the listeners. */
    void moveTo(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(lat);
        moved.setLongitude(lng);
        // The fix is stamped with the current elapsed time, so it is the newest one the location
        // manager holds.
        moved.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void navigationWithoutALastLocationTakesTheFirstFix() throws Exception {
        signIn("premium_cacher");
        MainActivity activity = launch(new Intent().putExtra(WidgetProvider.EXTRA_GC, "GC1WIEN"));
        waitFor(() -> ((ShowCacheFragment) screen(activity)).cacheLat != 0);
        // The last known location is removed only after the details have loaded, so navigation
        // starts with no position and shows the no_location toast.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(activity).clickMenuItem(R.id.action_navigation);
        waitFor(() -> app.getString(R.string.no_location).equals(ShadowToast.getTextOfLatestToast()));
        // The first fix after that toast fills the screen, giving the same 106 m as in the
        // navigation test above.
        moveTo(48.1995, 16.37);
        waitFor(() -> text(screen(activity).getView(), R.id.distance).equals("106 m"));
    }

    @Test
    public void navigationWithoutCoordinatesGoesBack() throws Exception {
        signIn("premium_cacher");
        MainActivity activity = launch(new Intent().putExtra("settings", "settings"));
        // Only a name is given and no coordinates; the screen then pops itself off the back stack,
        // shows nav_no_coordinates, and leaves its API client disconnected.
        NavigationFragment navigation = new NavigationFragment();
        Bundle args = new Bundle();
        args.putString(NavigationFragment.ARG_NAME, "Nowhere");
        navigation.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, navigation)
                .addToBackStack(null).commit();
        waitFor(() -> screen(activity) instanceof SettingsFragment);
        assertEquals(app.getString(R.string.nav_no_coordinates), ShadowToast.getTextOfLatestToast());
        assertFalse(navigation.googleApiClient.isConnected());
    }
}
