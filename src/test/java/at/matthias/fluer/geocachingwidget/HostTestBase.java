package at.matthias.fluer.geocachingwidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;
import at.matthias.fluer.geocachingwidget.utils.Store;

/**
 * The host's part for the tests: the API stand-in, a device location with the permission, and
 * sign-in through the stand-in's pages as a browser would follow them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    static final String AUTHORIZE = "https://www.geocaching.com/oauth/authorize.aspx?client_id=YOUR_CLIENT_ID"
            + "&response_type=code&scope=*&redirect_uri=https://cachewidget.example/apps/widgetv4/redirect.php";

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUpHost() {
        ApiServer.start();
        Store.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLocation(48.2, 16.37);
        prefs = app.getSharedPreferences("MySharedString", 0);
    }

    void setLocation(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Follows the sign-in redirects as a browser would and returns the app's deep link. */
    static Uri signInLink(String user) throws Exception {
        String code = redirect(AUTHORIZE + (user == null ? "" : "&user=" + user));
        return Uri.parse(redirect(code));
    }

    private static String redirect(String address) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.getResponseCode();
        return conn.getHeaderField("Location");
    }

    /** Signs in through the OAuth screen opened by the deep link, as the browser hands it on. */
    void signIn(String user) throws Exception {
        Robolectric.buildActivity(OAuth.class, new Intent(Intent.ACTION_VIEW, signInLink(user))).setup();
        // The sign-in ends by opening MainActivity; the screens it opened are not looked at here.
        boolean[] done = new boolean[1];
        waitFor(() -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                done[0] |= i.getComponent() != null;
            }
            return done[0];
        });
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The launcher's part: a widget's list shows the rows the service's factory makes. */
    static void showRows(ListView list, RemoteViewsService.RemoteViewsFactory rows) {
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.getCount();
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = rows.getViewAt(position);
                // as the launcher's adapter marks each row, so that a row click fills in the template
                ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class,
                        ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
                return row.apply(parent.getContext(), parent);
            }
        });
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
