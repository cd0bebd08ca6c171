/*
 * Keeps one or more home-screen widgets filled with a list of geocaches near the device. onUpdate
 * binds each widget's sign-in, settings, map and refresh buttons, then connects a GoogleApiClient;
 * onConnected stores the last known latitude and longitude and starts LongOperation, which calls a
 * geocache search endpoint with the stored bearer token and parses the answer into parallel lists.
 * LongOperation.onPostExecute writes those rows into shared preferences under indexed keys,
 * attaches WidgetService as each widget's list adapter and may post a notification about the first
 * result. A 401 answer hands off to getToken, which trades the refresh token for new tokens and
 * starts the search again, or shows the sign-in button if that fails. onEnabled and onDisabled
 * schedule and cancel a repeating alarm aimed at UpdateReceiver.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android creates a fresh receiver object for each broadcast it delivers, so these fields carry
 * state only within one update pass. They link the location callbacks, the async tasks and
 * showError, which all read context, appWidgetsArray, appWidgetManager and prefs as set by
 * onUpdate. That is why onUpdate must run before any of them.
 */
public class WidgetProvider extends AppWidgetProvider implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener  {


    /**
     * Extra keys for the notification's MainActivity intent: the first result's code, its name and
     * its list position, which is always 0 there.
     */
    public static String EXTRA_GC = "GC_CODE";
    public static String EXTRA_NAME = "GC_NAME";
    public static String EXTRA_POS = "SET_POS";

    // Filename for shared preferences
    public static String filename = "MySharedString";

    /**
     * Opened from filename in onUpdate. It holds the tokens, the filter and notification settings,
     * the last position and the stored result rows.
     */
    SharedPreferences prefs;
    Context context;
    AppWidgetManager appWidgetManager;
    /**
     * Holds the last RemoteViews that was built. The error path of getToken edits this same object
     * for every widget id rather than creating a new one.
     */
    RemoteViews widget;
    int appWidgetsArray[];

    /**
     * Set only from the fused location in onConnected. A value of exactly 0,0 is reported as "no
     * position" when the search finds nothing.
     */
    double lat;
    double lng = 0;
    /**
     * doInBackground replaces both endpoints with their staging forms when R.string.isStaging is
     * "1". getToken runs after that swap, so it uses the same environment.
     */
    String url = "https://api.groundspeak.com/v1/geocaches/search";
    String urlStaging = "https://staging.api.groundspeak.com/v1/geocaches/search";
    String tokenUrl = "https://tokens.example/apps/widgetv4/redirect.php";
    String tokenUrlStaging = "https://www.tokens.example/apps/widgetv4/staging_redirect.php";
    /**
     * An empty access token makes onUpdate show the sign-in button and hide the list. getToken
     * replaces both values and writes them back to prefs.
     */
    String token = "";
    String refreshToken = "";
    /**
     * The HTTP status of the current search, kept as text. Its values "401" and "200" pick the
     * refresh path and the success path.
     */
    String statuscode ="";
    /**
     * The interval in minutes between alarm updates. 0 disables the repeating alarm.
     */
    int updatetime = 60;
    /**
     * If any of these three flags is set, the search asks for 30 results instead of 3 and uses the
     * type filters from the preferences.
     */
    boolean mIsPremium, mIs24h;
    boolean mIsAmazon = false;
    /**
     * True only when this broadcast came from the refresh button. A manual refresh never posts a
     * notification.
     */
    boolean clickedRefresh = false;
    GoogleApiClient googleApiClient;
    Location mCurrentLocation;
    /**
     * The running search task. Its own 401 handling cancels it through this field.
     */
    LongOperation async;


    /**
     * Marks a manual refresh before delegating. The refresh button's broadcast carries
     * clickrefresh=clicked, and super.onReceive passes ACTION_APPWIDGET_UPDATE on to onUpdate on
     * this same object. So the flag is already set when LongOperation checks it. Broadcasts from
     * the alarm or the system lack the extra and leave it false.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras != null) {
            String clickRefresh = extras.getString("clickrefresh");
            if (clickRefresh != null && clickRefresh.equals("clicked")) {
                clickedRefresh = true;
            }
        }
        super.onReceive(context, intent);
    }


    // Get widget instance, set visibility and start the location lookup which updates the widget afterwards
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {

        // These are kept in fields because the location callbacks and the async tasks run later
        // and reuse them for every widget id.
        this.context = context;
        appWidgetsArray = appWidgetIds;
        this.appWidgetManager = appWidgetManager;
        prefs = this.context.getSharedPreferences(
                filename, Context.MODE_PRIVATE);
        // The tokens are read once per update. getToken may replace them later in the same pass.
        token = prefs.getString("accesstoken", "");
        refreshToken = prefs.getString("refreshtoken", "");
        mIsPremium = prefs.getBoolean("isPremium",false);
        mIs24h = prefs.getBoolean("is24h",false);
        // Any resource value other than "0" counts as true. The flag then grants the same
        // 30-result, filtered search as a premium account.
        String amazon = context.getResources().getString(R.string. isAmazon);
        if(amazon.equals("0")){
            mIsAmazon = false;
        }else{
            mIsAmazon = true;
        }

        // Each widget id gets a new RemoteViews with the same buttons. The only difference between
        // widgets is the data URI built below.
        for (int i = 0; i < appWidgetIds.length; i++) {
            widget = new RemoteViews(context.getPackageName(),
                    R.layout.widget);

            // If token available: set visibility
            if(token.equals("") || token == null){
                // Signed out: the list is hidden and the sign-in button opens the OAuth activity.
                // This intent has no per-widget data, so all widgets share one PendingIntent with
                // request code 0.
                widget.setViewVisibility(R.id.signin, View.VISIBLE);
                widget.setViewVisibility(R.id.listview, View.GONE);
                Intent activityintent = new Intent(context,
                        OAuth.class);
                activityintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingActivity = PendingIntent.getActivity(
                        context, 0, activityintent, PendingIntent.FLAG_UPDATE_CURRENT);
                widget.setOnClickPendingIntent(R.id.signin, pendingActivity);
            }else{
                widget.setViewVisibility(R.id.signin, View.GONE);
                // Signed in: the list stays visible while the spinner shows until the search
                // finishes.
                widget.setViewVisibility(R.id.listview, View.VISIBLE);
            }


            // Each widget id gets its own data URI. PendingIntent matching ignores extras but
            // compares data, so without this the buttons of all widgets would share one
            // PendingIntent. The request codes 0 to 3 keep the buttons of one widget apart, and
            // FLAG_UPDATE_CURRENT keeps a button's PendingIntent valid while updating its extras.
            final Uri data = Uri.withAppendedPath(
                    Uri.parse("SCHEME://widget/id/"),
                    String.valueOf(appWidgetIds[i]));

            // Settings button, open settings activity
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("settings", "settings");
            intent.setData(data);
            PendingIntent settingIntent = PendingIntent.getActivity(
                    context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.settings, settingIntent);

            // Map button, open to map
            Intent mapIntent = new Intent(context, MainActivity.class);
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mapIntent.putExtra("map", "map");
            mapIntent.setData(data);
            PendingIntent mapsIntent = PendingIntent.getActivity(
                    context, 3, mapIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.map, mapsIntent);

            // Refresh button: update again
            Intent refreshintent = new Intent(context, WidgetProvider.class);
            // This action, with the ids under EXTRA_APPWIDGET_IDS, makes AppWidgetProvider.onReceive
            // call onUpdate again for those widgets.
            refreshintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            refreshintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
            refreshintent.putExtra("clickrefresh","clicked");
            refreshintent.setData(data);
            PendingIntent refreshIntent = PendingIntent.getBroadcast(
                    context, 2,refreshintent, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.refresh, refreshIntent);

            // The spinner stays visible until showError or a successful search pushes a new
            // RemoteViews that hides it.
            widget.setViewVisibility(R.id.progressBar, View.VISIBLE);
            appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
        }

        //start last known location
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connecting is asynchronous. The update continues only in onConnected, onConnectionFailed
        // or onConnectionSuspended, and each of those ends by showing results or an error.
        googleApiClient.connect();

        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }

    // Remove alarm
    @Override
    public void onDisabled(Context context) {
        // The component and request code 0 must match onEnabled so that this PendingIntent matches
        // the scheduled alarm and cancels it.
        Intent intent = new Intent(context, UpdateReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Cancelling removes the repeating alarm that onEnabled set up, so no further periodic
        // updates fire once the last widget is gone.
        alarm.cancel(pIntent);
        super.onDisabled(context);
    }

    // Set Alarm for Widget Updates at specified Interval
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        prefs = context.getSharedPreferences(
                filename, Context.MODE_PRIVATE);
        // This runs only when the first widget of this provider is added, so the interval is read
        // from prefs at that moment.
        updatetime = prefs.getInt("updateTime",60);
        AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, UpdateReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // The first run is 500 ms from now, then every updatetime minutes. The default of 60 gives
        // 60 × 60 × 1000 = 3,600,000 ms. Changing "updateTime" alone does not reschedule it; the
        // settings screen replaces it (same request code) when it is left. 0 means updates are off.
        if (updatetime != 0) {
            // RTC_WAKEUP wakes the device when the alarm is due. The interval is minutes converted
            // to milliseconds.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500,
                    updatetime * 60 * 1000, pi);
        }
    }

    /**
     * Looks up a drawable by its resource name at run time, such as "type2" or "bgtype2".
     * getIdentifier returns 0 when no drawable has that name.
     */
    private int getDrawableIdentifier(Context context, String imageName) {
        return context.getResources().getIdentifier(imageName, "drawable",
                context.getPackageName());
    }


    // Get distance between two points latitude and longitude with haversine formula
    public double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6372.797; //radius of earth in km
        double dLat = Math.toRadians(lat2) - Math.toRadians(lat1);
        double dLng = Math.toRadians(lng2) - Math.toRadians(lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        // a is the squared half-chord between the points on a unit sphere. The longitude term is
        // scaled by the cosines of both latitudes because meridians converge toward the poles.
        double a = sindLat * sindLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * sindLng * sindLng;
        // The atan2 form of the central angle stays accurate for very short distances and for
        // nearly opposite points.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c; // km
    }

    // Get direction N, NW ...
    public String[] getDirection(double lat1, double lng1, double lat2,
                               double lng2) {
        // theta is the longitude difference. y is the difference of the Mercator-projected
        // latitudes, ln tan(φ/2 + π/4), so atan2(theta, y) gives a constant-heading bearing
        // measured clockwise from north.
        double theta = deg2rad(lng2) - deg2rad(lng1);
        double y = Math.log(Math.tan(deg2rad(lat2) / 2 + Math.PI / 4)
                / Math.tan(deg2rad(lat1) / 2 + Math.PI / 4));
        // This wraps theta to the shorter way around the antimeridian. For example, lng1 = 179°
        // and lng2 = -179° give theta = -358°, which becomes +2°, so the bearing points east
        // instead of west.
        if (Math.abs(theta) > Math.PI) {
            if (theta > 0) {
                theta = (2 * Math.PI - theta) * (-1);
            } else {
                theta = 2 * Math.PI + theta;
            }
        }
        double dir = rad2deg(Math.atan2(theta, y));
        // This shifts atan2's range of -180..180 into 0..360. For example, -90 becomes 270.
        dir = (dir + 360) % 360;
        // Each compass point covers 45° centred on itself. For example, 100° / 45 = 2.22 rounds to
        // 2, which is E. 350° gives 7.78, which rounds to 8, so case 8 is north as well. Identical
        // points give atan2(0,0) = 0, which is N.
        int directionInt = (int) Math.round((dir / 45));

        String directionArray[] = new String[2];
        switch (directionInt) {
            case 0:
                directionArray[0] = context.getResources().getString(
                                R.string.N);
                directionArray[1] = "N";
                break;
            case 1:

                directionArray[0] = context.getResources()
                                .getString(R.string.NE);
                directionArray[1] = "NE";
                break;
            case 2:
                directionArray[0] = context.getResources().getString(
                                R.string.E);
                directionArray[1] = "E";
                break;
            case 3:
                directionArray[0] = context.getResources()
                                .getString(R.string.SE);
                directionArray[1] = "SE";
                break;
            case 4:
                directionArray[0] = context.getResources().getString(
                                R.string.S);
                directionArray[1] = "S";
                break;
            case 5:
                directionArray[0] = context.getResources()
                                .getString(R.string.SW);
                directionArray[1] = "SW";
                break;
            case 6:
                directionArray[0] = context.getResources().getString(
                                R.string.W);
                directionArray[1] = "W";
                break;
            case 7:
                directionArray[0] = context.getResources().getString(
                                R.string.NW);
                directionArray[1] = "NW";
                break;
            case 8:
                directionArray[0] = context.getResources().getString(
                                R.string.N);
                directionArray[1] = "N";
                break;

        }
        return directionArray;
    }




    // Converts degree to radians
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    // Converts radians to degree
    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    // Return true, if phone is connected with internet connection
    public boolean isNetworkAvailable() {
        // Reports true as soon as any network reports CONNECTED, and false when there is no
        // ConnectivityManager or no network list. It uses the context field that onUpdate set.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo anInfo : info) {
                    if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

                }
            }
        }
        return false;
    }


    /**
     * Without a connection to location services there is no position to search around, so every
     * widget shows the no-location message.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        showError(context.getResources().getString(R.string.no_location), false);


    }

    /**
     * Called once the client connects. This is the only path that sets lat and lng and starts the
     * search.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // check permission
        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            try {
                // getLastLocation can return null when no fix is cached. getLongitude then throws,
                // and the catch below turns that into the no-location message.
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                lng = mCurrentLocation.getLongitude();
                lat = mCurrentLocation.getLatitude();

                //only then start actual search
                startLongOperation();
            }catch(Exception e){
                showError(context.getResources().getString(R.string.no_location), false);
            }

        }else{
            showError(context.getResources().getString(
                    R.string.no_permission_open_app), false);
        }
        // A single reading is enough per update. Disconnecting here also runs after the error
        // branches.
        googleApiClient.disconnect(); // needed for this one reading only
    }

    @Override
    public void onConnectionSuspended(int i) {
        showError(context.getResources().getString(R.string.no_location), false);
    }


    // check internet connection and execute AsyncTask LongOperation
    private void startLongOperation(){
        // This is also the path that getToken takes after a successful token refresh. It reuses
        // the lat and lng already stored.
        if(isNetworkAvailable()){
            async = new LongOperation();
            async.execute();
        }else{
            showError(context.getResources().getString(R.string.noconnection), false);
        }
    }




    /**
     * Exchanges the stored refresh token for a new access and refresh token pair, then either
     * restarts the search or switches every widget to the sign-in state. It is started only from
     * LongOperation's 401 handling, after any staging swap of tokenUrl.
     */
    public class getToken extends AsyncTask<String, String, String> {

        /**
         * Set on any failure in doInBackground and read in onPostExecute on the main thread.
         */
        boolean error = false;
        @Override
        protected String doInBackground(String... uri) {
            Uri builtUri;
            String returnvalues = "";

            // The refresh token is sent as the "refresh" query parameter of a GET to the token
            // URL.
            builtUri = Uri.parse(tokenUrl).buildUpon()
                    .appendQueryParameter("refresh", refreshToken)
                    .build();
            URL url = null;
            HttpURLConnection urlConnection = null;
            try {
                url = new URL(builtUri.toString());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // getResponseCode sends the request. For a 4xx or 5xx status, getInputStream then
                // throws IOException, so such a failure lands in the catch and sets error.
                urlConnection.getResponseCode();
                InputStream nis = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(nis, "UTF-8"), 8);
                StringBuilder responsebuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responsebuilder.append(line + "\n");
                }

                returnvalues = responsebuilder.toString();
                // The body must be a JSON object with access_token and refresh_token. A missing
                // key throws, and the fields and prefs keep their old tokens.
                JSONObject jsonobject = new JSONObject(returnvalues);
                token = jsonobject.getString("access_token");
                refreshToken = jsonobject.getString("refresh_token");

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("accesstoken", token);
                edit.putString("refreshtoken", refreshToken);
                // The new tokens are saved so that later updates, which read them in onUpdate, use
                // them.
                edit.apply();

            } catch (Exception e) {
                error = true;
                // only the exception type, its message may contain the tokens
                Log.i("GeocachingWidget", e.getClass().getName());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // The result is carried by token, refreshToken and error, not by the return value.
            return null;
        }

        /**
         * Runs on the main thread after the token request.
         */
        protected void onPostExecute(String result) {

            if(error){
                // showError sets the error text only when token is non-empty. After a failed
                // refresh the old token is still there, so the message appears.
                showError(context.getResources().getString(
                        R.string.loginexceeded), false);
                // Every widget is switched to the sign-in state. The settings, map and refresh
                // buttons are rebound with that widget's own data URI before the view is pushed.
                for (int i = 0; i < appWidgetsArray.length; i++) {
                    widget.setViewVisibility(R.id.signin, View.VISIBLE);
                    widget.setViewVisibility(R.id.listview, View.GONE);
                    Intent activityintent = new Intent(context,
                            OAuth.class);
                    activityintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingActivity = PendingIntent.getActivity(
                            context, 0, activityintent,PendingIntent.FLAG_UPDATE_CURRENT);
                    widget.setOnClickPendingIntent(R.id.signin, pendingActivity);

                    final Uri data = Uri.withAppendedPath(
                            Uri.parse("SCHEME://widget/id/"),
                            String.valueOf(appWidgetsArray[i]));
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("settings", "settings");
                    intent.setData(data);
                    PendingIntent settingIntent = PendingIntent.getActivity(
                            context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    widget.setOnClickPendingIntent(R.id.settings, settingIntent);

                    Intent mapIntent = new Intent(context, MainActivity.class);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mapIntent.putExtra("map", "map");
                    mapIntent.setData(data);
                    PendingIntent mapsIntent = PendingIntent.getActivity(
                            context, 3, mapIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                    widget.setOnClickPendingIntent(R.id.map, mapsIntent);

                    Intent refreshintent = new Intent(context, WidgetProvider.class);
                    refreshintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    refreshintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetsArray);
                    refreshintent.putExtra("clickrefresh","clicked");
                    refreshintent.setData(data);
                    PendingIntent refreshIntent = PendingIntent.getBroadcast(
                            context, 2,refreshintent, PendingIntent.FLAG_UPDATE_CURRENT);
                    widget.setOnClickPendingIntent(R.id.refresh, refreshIntent);





                    // set progressbar to invisible
                    widget.setViewVisibility(R.id.listview, View.GONE);
                    widget.setViewVisibility(R.id.progressBar, View.GONE);
                    appWidgetManager.updateAppWidget(appWidgetsArray[i], widget);
                }

            }else {
                // With fresh tokens the search is tried again from the network check onward.
                startLongOperation();
            }

        }
    }






    // Show error for AppWidgets
    public void showError(String message, boolean showProgress){

        for (int i = 0; i < appWidgetsArray.length; i++) {
            widget = new RemoteViews(context.getPackageName(),
                    R.layout.widget);

            if(!token.equals("")){
                widget.setViewVisibility(R.id.error, View.VISIBLE);
                widget.setTextViewText(R.id.error, message);
            }


            // Settings button, open settings activity
            final Uri data = Uri.withAppendedPath(
                    Uri.parse("SCHEME://widget/id/"),
                    String.valueOf(appWidgetsArray[i]));
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("settings", "settings");
            intent.setData(data);
            PendingIntent settingIntent = PendingIntent.getActivity(
                    context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.settings, settingIntent);

            // Map button, open to map
            Intent mapIntent = new Intent(context, MainActivity.class);
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mapIntent.putExtra("map", "map");
            mapIntent.setData(data);
            PendingIntent mapsIntent = PendingIntent.getActivity(
                    context, 3, mapIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.map, mapsIntent);

            // Refresh button: update again
            Intent refreshintent = new Intent(context, WidgetProvider.class);
            refreshintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            refreshintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetsArray);
            refreshintent.putExtra("clickrefresh","clicked");
            refreshintent.setData(data);
            PendingIntent refreshIntent = PendingIntent.getBroadcast(
                    context, 2,refreshintent, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.refresh, refreshIntent);


            // set progressbar to invisible
            widget.setViewVisibility(R.id.listview, View.GONE);
            if(!showProgress) {
                widget.setViewVisibility(R.id.progressBar, View.GONE);
            }
            appWidgetManager.updateAppWidget(appWidgetsArray[i], widget);
        }
    }


    /**
     * Runs the cache search on a worker thread and publishes the outcome on the main thread. Index
     * i in all six lists describes the same cache. They are filled in doInBackground and read in
     * onPostExecute.
     */
    public class LongOperation extends AsyncTask<String, Integer, String> {

        /**
         * A non-empty value means the search failed for a reason other than 401. onPostExecute
         * then shows it instead of the results.
         */
        String longOperationError = "";
        ArrayList<String> gcSet = new ArrayList<>();
        ArrayList<String> typeSet = new ArrayList<>();
        ArrayList<String> nameSet = new ArrayList<>();
        ArrayList<String> latSet = new ArrayList<>();
        ArrayList<String> lngSet = new ArrayList<>();
        ArrayList<String> foundSet = new ArrayList<>();


        @Override
        protected String doInBackground(String... arg0) {

            // Get caches
            boolean hidefounds = prefs.getBoolean("hidefounds", false);
            String username = prefs.getString("username", "");
            // Plain accounts get 3 results. Premium, 24h or isAmazon builds get 30.
            int take = 3;
            if (mIsPremium || mIs24h || mIsAmazon ) {
                take = 30;
            }

            // types
            ArrayList<Integer> cachetypes = includeTypes();

            Uri uri;
            String cachesQuery;

            if(context.getResources().getString(R.string.isStaging).equals("1")) {
                url = urlStaging;
                tokenUrl = tokenUrlStaging;
            }


            // This builds the search expression. For example, lat 48.2 and lng 16.37 with the
            // plain-account type list give "location:[48.2,16.37]+radius:100mi+type:2".
            cachesQuery = "location:[" + lat + "," + lng + "]+radius:100mi";


            //exclude found caches
            if(hidefounds) {
                // Excludes caches found or hidden by the stored username, for example
                // "+foundBy:not(abc)+hiddenBy:not(abc)".
                cachesQuery += "+foundBy:not(" + username+ ")+hiddenBy:not(" + username + ")";
            }

            // filter types
            StringBuilder typeQuery = new StringBuilder();
            // Comma-joins the type ids, for example [2, 3, 137] becomes "2,3,137". If every type
            // preference is off for a premium user, the list is empty and the query ends in
            // "type:" with no ids.
            for (int j=0;j<cachetypes.size();j++){
                typeQuery.append(cachetypes.get(j));
                if(j!=cachetypes.size() - 1){
                    typeQuery.append(",");
                }
            }

            cachesQuery += "+type:" + typeQuery.toString();

            // "fields" asks for exactly the JSON members read below. "take" limits the number of
            // results.
            uri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("q",cachesQuery)
                    .appendQueryParameter("fields", "referenceCode,geocacheType,name,postedCoordinates,userData")
                    .appendQueryParameter("lite", "true")
                    .appendQueryParameter("take", String.valueOf(take))
                    .build();


            InputStream nis = null;
            statuscode = ""; // a request that fails before its answer leaves no earlier status
            try {
                URL url = new URL(uri.toString());
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setReadTimeout(25000 /* milliseconds */);
                urlConnection.setConnectTimeout(29000 /* milliseconds */);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                // The access token from prefs, or the one getToken just stored, goes in the Bearer
                // header.
                urlConnection.setRequestProperty("Authorization",
                        "Bearer " + token);
                urlConnection.setRequestProperty("User-Agent", "GYUserAgentAndroid");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setUseCaches(false);
                // The status is read before getInputStream. For a 401, getInputStream throws, but
                // statuscode already holds "401" for the catch.
                int statusCode = urlConnection.getResponseCode();

                statuscode = String.valueOf(statusCode);

                nis = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(nis, "UTF-8"), 8);
                StringBuilder responsebuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responsebuilder.append(line + "\n");
                }

                String returnvalues = responsebuilder.toString();
                // The body must be a top-level JSON array. Each element needs referenceCode, name,
                // geocacheType.id, postedCoordinates.latitude and longitude, and userData. A
                // missing member throws, and the catch turns that into the xmlerror message, so a
                // partly parsed list is never stored.
                JSONArray jsonarray = new JSONArray(returnvalues);
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    gcSet.add(jsonobject.getString("referenceCode"));
                    nameSet.add(jsonobject.getString("name"));
                    JSONObject geocachetype = jsonobject.getJSONObject("geocacheType");
                    typeSet.add(geocachetype.getString("id"));
                    JSONObject position = jsonobject.getJSONObject("postedCoordinates");
                    latSet.add(position.getString("latitude"));
                    lngSet.add(position.getString("longitude"));
                    // Found state is stored as the string "true" or "false", depending only on
                    // whether userData has a foundDate.
                    String foundBool = "false";
                    JSONObject userdata = jsonobject.getJSONObject("userData");
                    if(userdata.has("foundDate")){
                        foundBool = "true";
                    }
                    foundSet.add(foundBool);
                }

            } catch (Exception e) {

                Log.e("logTypeInt", "testing error: " + e.toString());
                // async is this task, set by startLongOperation. Once cancelled, AsyncTask skips
                // onPostExecute, so only getToken decides what the widgets show next.
                if(statuscode.equals("401")) {
                    async.cancel(true);
                    new getToken().execute("");
                }else{
                    longOperationError = context.getResources().getString(R.string.xmlerror);
                }
            } finally {
                if (null != nis) {
                    try {
                        nis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return null;
        }




        /**
         * Builds the cache type ids for the query from the type preferences, each of which
         * defaults to on. A plain account always gets the single id 2 whatever the preferences
         * say. For premium, some preferences add several ids, and with all defaults the list holds
         * 20 ids in the order written here.
         */
        private ArrayList<Integer> includeTypes(){
            boolean include2 = prefs.getBoolean("type2", true);
            boolean include3 = prefs.getBoolean("type3", true);
            boolean include8 = prefs.getBoolean("type8", true);
            boolean include137 = prefs.getBoolean("type137", true);
            boolean include6 = prefs.getBoolean("type6", true);
            boolean include4 = prefs.getBoolean("type4", true);
            boolean include1858 = prefs.getBoolean("type1858", true);
            boolean include5 = prefs.getBoolean("type5", true);
            boolean include11 = prefs.getBoolean("type11", true);


            ArrayList<Integer> cachetypes = new ArrayList<>();
            if (mIsPremium || mIs24h || mIsAmazon ) {

                if(include2){
                    cachetypes.add(2);
                }
                if(include3){
                    cachetypes.add(3);
                }
                if(include8){
                    cachetypes.add(8);
                    cachetypes.add(9);
                    cachetypes.add(12);
                    cachetypes.add(1304);
                    cachetypes.add(373);
                }
                if(include137){
                    cachetypes.add(137);
                }
                if(include6){
                    cachetypes.add(6);
                    cachetypes.add(13);
                    cachetypes.add(453);
                    cachetypes.add(3653);
                    cachetypes.add(3773);
                    cachetypes.add(3774);
                    cachetypes.add(4738);
                    cachetypes.add(7005);
                }
                if (include4) {
                    cachetypes.add(4);
                }
                if (include1858) {
                    cachetypes.add(1858);
                }
                if(include5){
                    cachetypes.add(5);
                }
                if(include11){
                    cachetypes.add(11);
                }

            }else{
                cachetypes.add(2);
            }
            return cachetypes;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Runs on the main thread. A parse or network error shows longOperationError. A 200 with
         * results stores rows, rebinds the widgets, may notify and saves the position. A 200 with
         * no results, or another status, shows a no-cache or no-position message. A 401 starts a
         * token refresh.
         */
        protected void onPostExecute(String result) {
            if(!longOperationError.equals("")) {
                showError(longOperationError, false);
            }else {
                prefs = context.getSharedPreferences(
                        filename, Context.MODE_PRIVATE);
                // One editor is shared by all the steps below. Each apply commits to the in-memory
                // preferences at once and writes to disk in the background.
                final SharedPreferences.Editor edit = prefs.edit();
                edit.apply();

                if (gcSet == null){
                    showError(
                            context.getResources().getString(R.string.nocache), false);
                }else{
                    if (statuscode.equals("200")) {
                        if (gcSet.size() > 0) {

                            // Overwrites row i under keys such as gcSet_3 and nameSet_3. Rows left
                            // over from an earlier, longer result stay in storage, and
                            // total_widget, written below, tells how many rows are current.
                            for (int i = 0; i < gcSet.size(); i++) {
                                edit.remove("gcSet_" + String.valueOf(i));
                                edit.remove("nameSet_" + String.valueOf(i));
                                edit.remove("typeSet_" + String.valueOf(i));
                                edit.remove("latSet_" + String.valueOf(i));
                                edit.remove("lngSet_" + String.valueOf(i));
                                edit.remove("foundSet_" + String.valueOf(i));
                                edit.remove("distanceSet_" + String.valueOf(i));
                                edit.remove("directionSet_" + String.valueOf(i));
                                edit.remove("needleSet_" + String.valueOf(i));
                                edit.apply();

                                edit.putString("gcSet_" + String.valueOf(i), gcSet.get(i));
                                edit.putString("nameSet_" + String.valueOf(i), nameSet.get(i));
                                edit.putString("typeSet_" + String.valueOf(i), typeSet.get(i));
                                edit.putString("latSet_" + String.valueOf(i), latSet.get(i));
                                edit.putString("lngSet_" + String.valueOf(i), lngSet.get(i));
                                edit.putString("foundSet_" + String.valueOf(i), foundSet.get(i));
                                // The distance is stored in kilometres as a float, computed from
                                // the device position to the cache's posted coordinates.
                                edit.putFloat("distanceSet_" + String.valueOf(i),
                                        (float) getDistance(lat, lng, Double.parseDouble(latSet.get(i)),
                                                Double.parseDouble(lngSet.get(i))));
                                // Index 0 is the localized compass label and index 1 is the
                                // English abbreviation stored as the needle key.
                                String direction = getDirection(lat, lng,
                                        Double.parseDouble(latSet.get(i)),
                                        Double.parseDouble(lngSet.get(i)))[0];
                                String needle = getDirection(lat, lng,
                                        Double.parseDouble(latSet.get(i)),
                                        Double.parseDouble(lngSet.get(i)))[1];
                                edit.putString("directionSet_" + String.valueOf(i), direction);
                                edit.putString("needleSet_" + String.valueOf(i), needle);
                                edit.apply();

                            }


                            // The number of valid rows in this result, stored alongside them.
                            edit.remove("total_widget");
                            edit.putInt("total_widget", gcSet.size());
                            edit.apply();


                            // Each widget gets its own adapter intent and a full set of button
                            // intents.
                            for (int i = 0; i < appWidgetsArray.length; i++) {
                            Random r = new Random();
                            // A random value from 0 to 8,999,999 is put into the intent's extras.
                            int randomNumber = r.nextInt(9000000);

                            Intent openservice = new Intent(context,
                                    WidgetService.class);
                            openservice.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                    appWidgetsArray[i]);
                            openservice
                                        .putExtra("random", randomNumber);

                            // Intent equality ignores extras, so the intent's own URI form, which
                            // includes the widget id and the random value, is copied into its
                            // data. This makes each widget's adapter intent differ from the last
                            // one, so the list service builds a fresh factory instead of reusing a
                            // cached one.
                            openservice.setData(Uri.parse(openservice
                                        .toUri(Intent.URI_INTENT_SCHEME)));

                            widget = new RemoteViews(context.getPackageName(), R.layout.widget);
                            widget.setViewVisibility(R.id.progressBar, View.GONE);

                            // set listview to visible
                            widget.setViewVisibility(R.id.listview, View.VISIBLE);

                            //hide error if available
                            widget.setViewVisibility(R.id.error, View.GONE);

                            widget.setRemoteAdapter(appWidgetsArray[i],
                                        R.id.listview, openservice);


                            Intent clickintent = new Intent(context,
                                        MainActivity.class);

                            // Template for row clicks. Fill-in intents from the list rows merge
                            // into this MainActivity intent, so request code 0 is reserved for it.
                            PendingIntent clickPI = PendingIntent.getActivity(
                                        context, 0, clickintent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                            widget.setPendingIntentTemplate(R.id.listview,
                                        clickPI);

                            final Uri data = Uri.withAppendedPath(
                                    Uri.parse("SCHEME://widget/id/"),
                                    String.valueOf(appWidgetsArray[i]));
                            Intent intent = new Intent(context,
                                    MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("settings", "settings");
                            intent.setData(data);
                            PendingIntent settingIntent = PendingIntent
                                    .getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            widget.setOnClickPendingIntent(R.id.settings,
                                    settingIntent);



                            final Intent mapIntent = new Intent(context,
                                    MainActivity.class);
                            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mapIntent.putExtra("map", "map");
                            mapIntent.setData(data);
                            PendingIntent mapsIntent = PendingIntent
                                    .getActivity(context, 3, mapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            widget.setOnClickPendingIntent(R.id.map,
                                    mapsIntent);


                            Intent refreshintent = new Intent(context, WidgetProvider.class);
                            refreshintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            refreshintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetsArray);
                            refreshintent.putExtra("clickrefresh","clicked");
                            refreshintent.setData(data);
                            PendingIntent refreshIntent = PendingIntent.getBroadcast(
                                    context, 2,refreshintent, PendingIntent.FLAG_UPDATE_CURRENT);
                                widget.setOnClickPendingIntent(R.id.refresh, refreshIntent);



                            // updateAppWidget replaces the whole view, including the hidden
                            // spinner and error and the new adapter.
                            appWidgetManager.updateAppWidget(
                                        appWidgetsArray[i], widget);
                            }

                            // The time of this successful update, formatted for the default
                            // locale.
                            edit.putString("lastupdate", DateFormat.getDateTimeInstance().format(new Date()));
                            edit.apply();


                            // Manual refreshes never notify, and users can turn notifications off.
                            // The preference defaults to on.
                            if (!clickedRefresh && prefs.getBoolean("notification",true)) {

                                // The position saved by the previous successful update. The
                                // default of 33 applies only before anything has been stored.
                                float oldlat = prefs.getFloat("lat", 33);
                                float oldlng = prefs.getFloat("lng", 33);
                                double distanceFromOldLocation = getDistance(lat,lng,oldlat,oldlng);
                                String oldgc = prefs.getString("oldgc","");
                                // A stored coordinate of exactly 0 skips the notification.
                                // Otherwise it fires only after a move of more than 0.1 km (100 m)
                                // when the first result's code differs from the one stored last
                                // time. A move of 0.05 km, or the same first cache, posts nothing.
                                if(oldlat != 0 && oldlng != 0) {
                                    if(distanceFromOldLocation > 0.1 && !oldgc.equals(gcSet.get(0))){

                                        boolean vibration = prefs.getBoolean("vibration", false);
                                        // Vibration pattern as delay then duration in
                                        // milliseconds. {0, 0} does not vibrate, and {100, 200}
                                        // waits 100 ms, then vibrates for 200 ms.
                                        long[] vibrate = {0, 0};
                                        if (vibration) {
                                            vibrate = new long[]{100, 200};
                                        }

                                        Intent gcintent = new Intent(context, MainActivity.class);

                                        Bundle extras = new Bundle();
                                        extras.putString(EXTRA_GC, gcSet.get(0));
                                        extras.putString(EXTRA_NAME, nameSet.get(0));
                                        extras.putInt(EXTRA_POS, 0);
                                        gcintent.putExtras(extras);

                                        PendingIntent pIntent = PendingIntent
                                                .getActivity(context, 4, gcintent, PendingIntent.FLAG_UPDATE_CURRENT); // not 0: that is the rows' template


                                        // Build an intent for an action to open google maps
                                        String uri = "http://maps.google.com/maps?saddr=" + String.valueOf(lat) + "," + String.valueOf(lng) +
                                                "&daddr=" + String.valueOf(latSet.get(0)) + "," + String.valueOf(lngSet.get(0));

                                        Intent waMapsIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(uri));
                                        // Request code 0 does not clash with the row template,
                                        // because this intent differs in action and data, and
                                        // PendingIntent matching compares those.
                                        PendingIntent pendingWaMapsIntent = PendingIntent.getActivity(context, 0, waMapsIntent, 0);

                                        // Create the action
                                        NotificationCompat.Action action =
                                                new NotificationCompat.Action.Builder(R.drawable.weardirections,
                                                        context.getResources().getString(R.string.showMap), pendingWaMapsIntent)
                                                        .build();

                                        // Drawable names come from the first result's type id. For
                                        // example, id "2" gives "bgtype2" for the background and
                                        // "type2" for the icon.
                                        int drawableIdbg = getDrawableIdentifier(context, "bgtype" + typeSet.get(0));
                                        Bitmap bgbm = BitmapFactory.decodeResource(context.getResources(), drawableIdbg);

                                        int drawableIdicon = getDrawableIdentifier(context, "type" + typeSet.get(0));
                                        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().addAction(action)
                                                .setHintHideIcon(true)
                                                .setContentIcon(drawableIdicon)
                                                .setBackground(bgbm);

                                        String direction = getDirection(lat, lng, Double.parseDouble(latSet.get(0)), Double.parseDouble(lngSet.get(0)))[0];
                                        double distance = getDistance(lat, lng, Double.parseDouble(latSet.get(0)), Double.parseDouble(lngSet.get(0)));
                                        String distanceText;
                                        // Unit 1 selects imperial units. Below 0.189 mi (about 998
                                        // ft) the distance is shown in feet. For example, 0.25 km
                                        // × 0.621371192 = 0.155 mi, which shows as "820 ft", while
                                        // 3.456 km shows as "2.15 mi".
                                        if(prefs.getInt("unit", 0) == 1) {
                                            double distanceMi = 0.621371192 * distance;
                                            if (distanceMi < 0.189) {
                                                double distanceFt = distanceMi * 5280;
                                                distanceText = String.format(Locale.getDefault(), "%.0f", distanceFt) + " ft";
                                            } else {
                                                distanceMi = distance * 100 * 0.621371192 / 100;
                                                distanceText = String.format(Locale.getDefault(), "%.2f", distanceMi) + " mi";
                                            }
                                        }else{
                                            // Metric units: multiplying by 100000 / 100 turns
                                            // kilometres into metres. So 0.42 km shows as "420 m",
                                            // while 3.456 km shows as "3.46 km".
                                            if (distance < 1) {
                                                distance = distance * 100000 / 100;
                                                distanceText = String.format(Locale.getDefault(), "%.0f", distance) + " m";
                                            } else {
                                                distance = distance * 100 / 100;
                                                distanceText = String.format(Locale.getDefault(), "%.2f", distance) + " km";
                                            }
                                        }

                                        NotificationCompat.Builder mBuilder =
                                                new NotificationCompat.Builder(context)
                                                        .setTicker(context.getResources().getString(R.string.ticker))
                                                        .setSmallIcon(drawableIdicon)
                                                        .setContentTitle(nameSet.get(0))
                                                        .setContentText(gcSet.get(0) + " - " + direction +
                                                                " " + distanceText)
                                                        .setVibrate(vibrate)
                                                        .setContentIntent(pIntent)
                                                        .extend(wearableExtender)
                                                        .setAutoCancel(true);

                                        NotificationManager mNotificationManager =
                                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Notification id 1 is fixed, so a new notification
                                        // replaces the previous one instead of adding another.
                                        mNotificationManager.notify(1, mBuilder.build());

                                    }
                                }
                            }


                            // The current position and, below, the first result's code become the
                            // baseline for the next update's move-and-change check.
                            edit.remove("lat");
                            edit.remove("lng");
                            edit.putFloat("lat", (float) lat);
                            edit.putFloat("lng", (float) lng);
                            edit.apply();
                            if(gcSet.size() > 0 && !gcSet.get(0).isEmpty()) {
                                edit.putString("oldgc", gcSet.get(0));
                                edit.apply();
                            }


                        } else {

                            String error = context.getResources().getString(R.string.nocache);
                            // A search that returns nothing while the position is exactly 0,0 is
                            // reported as a missing position rather than as no caches.
                            if(lat == 0 && lng == 0){
                                error = context.getResources().getString(R.string.noposition);
                            }
                            showError(error, false);

                        }
                    } else {
                        // A 401 with no body error reaches here only if doInBackground did not
                        // already start the refresh. The task is cancelled and getToken takes
                        // over.
                        if(statuscode.equals("401")) {
                            async.cancel(true);
                            new getToken().execute("");
                        }else {
                            String error = context.getResources().getString(R.string.nocache);
                            if(lat == 0 && lng == 0){
                                error = context.getResources().getString(R.string.noposition);
                            }
                            showError(error, false);
                        }

                    }
                }
            }
        }
    }
}
