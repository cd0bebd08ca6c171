/*
 * Shows navigation toward one target coordinate passed in the fragment arguments: a map with a
 * marker at the target, the device position, the distance, and a compass needle turned to the
 * bearing. The target is read once in onCreateView. The device position comes first from the last
 * known location when the location client connects, then from periodic fused location updates.
 * Each new position refreshes the texts, the compass fields and the blue line from position to
 * target. The map arrives asynchronously, so googleMap is null until onMapReady, and every drawing
 * step checks for it; permission requests use three codes so onRequestPermissionsResult can resume
 * the step that asked.
 */
package at.matthias.fluer.geocachingwidget;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Locale;

public class NavigationFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {
    SharedPreferences someData;
    /**
     * Name of the preferences file that holds the unit and degree settings; OAuth uses the same
     * name for its tokens.
     */
    public static String filename = "MySharedString";
    /**
     * lat and lng are the target; positionLat and positionLng are the device position, which stays
     * 0,0 until a location arrives.
     */
    double lat, lng, positionLat;
    double positionLng = 0;
    Location mCurrentLocation;
    private GoogleMap googleMap;
    public static final String ARG_LAT = "lat_navi";
    public static final String ARG_LNG = "lng_navi";
    public static final String ARG_NAME = "name_navi";
    String name = "";
    GoogleApiClient googleApiClient;
    ArrayList<Marker> mMarkers = new ArrayList<>();
    /**
     * Request codes passed to requestPermissions; each one tells onRequestPermissionsResult which
     * step to resume after a grant.
     */
    private static final int FINE_LOCATION = 0;
    private static final int LOCATION_UPDATES = 1;
    private static final int CURRENT_LOC = 2;
    /**
     * The current position-to-target line, kept so it can be removed before a new one is drawn and
     * only one stays on the map.
     */
    Polyline line;
    /**
     * Kept apart from googleMap so that a type chosen or restored before the map is ready can
     * still be applied in onMapReady.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private Compass compass;
    android.location.LocationListener locationListener;
    private TextView myLat, myLng, myHead, distance;
    MapView mapView;
    /**
     * Display settings read from preferences: degrees switches coordinates to
     * hemisphere-degrees-minutes text, and unit 1 selects miles and feet while any other value
     * selects kilometres and metres.
     */
    boolean degrees = false;
    int unit = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity.enabeleDrawer(false);

        setHasOptionsMenu(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

        View view = inflater.inflate(R.layout.navigationfragment, container, false);

        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }


        // getDouble returns 0 for a missing key, so absent coordinates reach the check below as 0.
        name = getArguments().getString(ARG_NAME);
        lat = getArguments().getDouble(ARG_LAT);
        lng = getArguments().getDouble(ARG_LNG);

        // A zero in either coordinate counts as missing: a toast is shown and the back stack is
        // popped, but setup still continues below, which is why onConnected checks isAdded.
        if (lat == 0 || lng == 0) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.nav_no_coordinates), Toast.LENGTH_LONG).show();
            getFragmentManager().popBackStack();
        }
        getActivity().getActionBar().setTitle(name);

        myHead = view.findViewById(R.id.my_head);
        myLat = view.findViewById(R.id.my_lat);
        myLng = view.findViewById(R.id.my_lng);

        TextView targetLat = view.findViewById(R.id.target_lat);
        TextView targetLng = view.findViewById(R.id.target_lng);
        distance = view.findViewById(R.id.distance);

        String tgtLat = String.valueOf(lat);
        String tgtLng = String.valueOf(lng);


        someData = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
        // unit defaults to 0 (metric) and degrees to false when the keys were never written.
        unit = someData.getInt("unit", 0);

        degrees = someData.getBoolean("degrees", false);

        if (degrees) {
            tgtLat = positionDegrees(tgtLat, true);
            tgtLng = positionDegrees(tgtLng, false);
        }

        targetLat.setText(tgtLat);
        targetLng.setText(tgtLng);


        mapView = view.findViewById(R.id.googlemap);

        // MapView needs its lifecycle calls forwarded; onCreate must come before getMapAsync, and
        // the lifecycle methods below forward the rest.
        mapView.onCreate(savedInstanceState);
        if (mapView != null) {
            mapView.getMapAsync(this);
        }


        // connect is asynchronous; onConnected later reads the last location and starts the
        // updates, so no position exists yet during the rest of this method.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        googleApiClient.connect();

        // The own-position rows stay hidden until updateTexts shows them on the first location.
        myHead.setVisibility(View.GONE);
        myLat.setVisibility(View.GONE);
        myLng.setVisibility(View.GONE);

        compass = new Compass(getActivity());

        compass.handView = view.findViewById(R.id.main_image_hands);

        // positionLat and positionLng are still 0 here, so the first bearing and distance are
        // measured from 0,0 until onConnected or onLocationChanged replaces them.
        compass.lat = positionLat;
        compass.lng = positionLng;
        compass.bearing = (float) getBearing(compass.lat, compass.lng, lat, lng);

        float dst = (float) getDistance(positionLat, positionLng, lat, lng);


        // With unit 1, kilometres times 0.621371192 give miles; under 0.189 mi (about 998 ft)
        // whole feet are shown, e.g. 0.1 km gives 0.0621 mi and 328 ft, otherwise two decimals,
        // e.g. 2 km gives 1.24 mi. Metric shows whole metres under 1 km, e.g. 0.25 km gives 250 m,
        // else two decimals of km.
        String fdistance;
        if (unit == 1) {
            double distanceMile = dst * 0.621371192;
            if(distanceMile < 0.189){
                double distanceFeet = distanceMile*5280;
                fdistance = String.format(Locale.getDefault(),"%.0f",(distanceFeet)) +" ft";

            } else {
                fdistance = String.format(Locale.getDefault(),"%.2f",((dst*100)*0.621371192)/100) +" mi";
            }
        } else {
            if (dst < 1) {
                fdistance = String.format(Locale.getDefault(), "%.0f", ((dst * 100f * 1000) / 100f)) + " m";
            } else {
                fdistance = String.format(Locale.getDefault(), "%.2f", ((dst * 100f) / 100f)) + " km";
            }
        }
        distance.setText(fdistance);

        if (savedInstanceState != null) {
            mapType = savedInstanceState.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
            // the map is usually not ready yet; onMapReady applies the type then
            if (googleMap != null) {
                googleMap.setMapType(mapType);
            }
        }
        return view;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stores the map for later drawing, applies the remembered type, then turns on the
        // own-location layer and places the target marker; enableMyLocation may instead ask for
        // permission and continue through onRequestPermissionsResult.
        googleMap = map;
        googleMap.setMapType(mapType);
        enableMyLocation();
        addMarkerToMap();
    }

    /**
     * Does nothing until the map exists; without permission it asks with FINE_LOCATION on API 23
     * and above, and below 23 it leaves the layer off.
     */
    private void enableMyLocation() {
        if (googleMap != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION);
            }
        }
    }

   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Each code resumes the step that asked: FINE_LOCATION retries the my-location layer,
        // LOCATION_UPDATES restarts updates, and CURRENT_LOC reruns onConnected to read the last
        // location. An empty grantResults counts as denied, and only a denial for the map layer
        // shows a toast.
        switch (requestCode) {
            case FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableMyLocation();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_permission_map), Toast.LENGTH_LONG).show();
                }
                break;

            case LOCATION_UPDATES:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                }
                break;
            case CURRENT_LOC:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onConnected(null);
                }
                break;
        }
    }

    private void addMarkerToMap() {
        // The list is cleared first so it holds only the one target marker; the camera jumps to
        // zoom 10 at the target, then animates to zoom 15 over 2000 ms.
        mMarkers.clear();
        LatLng latLng = new LatLng(lat, lng);
        mMarkers.add(googleMap.addMarker(new MarkerOptions()
                .position(latLng)));

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f), 2000, null);
    }

    // Haversine distance in kilometres
    public double getDistance(double LatStart, double LngStart, double LatEnd, double LngEnd) {
        // Degrees become radians via pi/180, the half differences of latitude and longitude give
        // the haversine term a, c is the central angle, and the result is c times a 6372.797 km
        // radius; e.g. one degree of latitude apart gives about 111.2 km.
        double var_radGre = (0.017453292519943295);
        double var_radLat1 = (LatStart * var_radGre);  //LatStart * (PI / 180);
        double var_radLat2 = (LatEnd * var_radGre);  //LatEnd * (PI / 180);
        double var_dLat = ((var_radLat2 - var_radLat1) / 2);
        double var_dlng = ((LngEnd * var_radGre) - (LngStart * var_radGre)) / 2;

        double var_a = Math.sin(var_dLat) * Math.sin(var_dLat) +
                Math.cos(var_radLat1) * Math.cos(var_radLat2) *
                        Math.sin(var_dlng) * Math.sin(var_dlng);

        double var_c = 2 * Math.atan2(Math.sqrt(var_a), Math.sqrt(1 - var_a));

        double var_R = 6372.797;
        return var_R * var_c;
    }


    /**
     * Text that already contains a hemisphere letter is returned unchanged; otherwise it must
     * parse as a double. The sign picks N/S or E/W (0 counts as N or E), degrees are the floor of
     * the absolute value, and the fraction times 60 is cut, not rounded, to three decimals, e.g.
     * latitude 48.2082 gives "N 48° 12.492". The format uses the default locale, so the decimal
     * separator follows it.
     */
    private String positionDegrees(String position, boolean lat) {
        if (position.contains("N") || position.contains("S") || position.contains("E") || position.contains("W")) {
        } else {

            double pos = Double.parseDouble(position);
            String direction;
            int degrees;
            double minutes;

            if (lat) {
                if (pos >= 0) {
                    direction = "N";
                } else {
                    direction = "S";
                }
            } else {
                if (pos >= 0) {
                    direction = "E";
                } else {
                    direction = "W";
                }
            }
            degrees = (int) Math.floor(Math.abs(pos));
            minutes = Math.floor(((Math.abs(pos) % 1) * 60) * 1000) / 1000;
            position = String.format("%s %02d\u00b0 %06.3f", direction, degrees, minutes);
        }
        return position;
    }


    // Rhumb line bearing in degrees (0..360)
    public double getBearing(double lat1, double lon1, double lat2, double lon2) {
        // The latitude difference is taken on the Mercator scale (log of the tan(phi/2 + pi/4)
        // ratio) against the longitude difference.
        double lngDiff = deg2rad(lon2) - deg2rad(lon1);
        double latPhi1 = deg2rad(lat1);
        double latPhi2 = deg2rad(lat2);
        double latDiffPhi = Math.log(Math.tan(latPhi2 / 2 + Math.PI / 4) / Math.tan(latPhi1 / 2 + Math.PI / 4));

        double lngDiffShort = 0.0;
        // A longitude gap over pi is wrapped the other way round so the shorter direction is used,
        // e.g. +350° becomes -10°.
        if (Math.abs(lngDiff) > Math.PI) {
            lngDiffShort = lngDiff > 0.0 ? -(2.0 * Math.PI - lngDiff) : (2.0 * Math.PI + lngDiff);
        } else {
            lngDiffShort = lngDiff;
        }

        double latBearing = Math.atan2(lngDiffShort, latDiffPhi);

        latBearing = rad2deg(latBearing);

        // atan2 gives -180..180; adding 360 and taking the remainder maps it into 0..360, e.g. due
        // west, -90, becomes 270.
        return (latBearing + 360) % 360;
    }


    private double deg2rad(double deg) {
        return (deg * Math.PI / (180.0));
    }

    private double rad2deg(double rad) {
        return (rad * (180.0) / Math.PI);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back; the four map items only set mapType and break out to apply it below; any
        // other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.normal_map:
                mapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
            case R.id.sattelite_map:
                mapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case R.id.terrain_map:
                mapType = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            case R.id.hybrid_map:
                mapType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // the map is usually ready; onMapReady applies the type otherwise
        if (googleMap != null) {
            googleMap.setMapType(mapType);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the chosen type so onCreateView can restore it after the fragment is recreated.
        savedInstanceState.putInt("map_type", mapType);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        compass.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Updates and compass are stopped in both onPause and onStop; stopLocationUpdates acts
        // only while the client is connected.
        stopLocationUpdates();
        compass.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
        stopLocationUpdates();
        compass.stop();
    }


    @Override
    public void onResume() {
        // Updates restart here only if the client is already connected; on the first start
        // onConnected starts them instead.
        if (googleApiClient.isConnected()) {
            startLocationUpdates();
        }
        compass.start();
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Disconnects whichever client the field currently holds, the one from onCreateView or a
        // later rebuilt one.
        googleApiClient.disconnect();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }


    protected void stopLocationUpdates() {
        // the updates were requested for this fragment through the connected client
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }


    protected void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for an update every second at high accuracy, delivered in batches of at most 5
            // s, to onLocationChanged.
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(1000);
            mLocationRequest.setMaxWaitTime(5000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
            } else {
                // Without a connection, a new client is built and connected, and its onConnected
                // starts the updates instead of this call.
                googleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                googleApiClient.connect();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_UPDATES);
        }
    }


    public void updateTexts() {
        // Shows the own-position rows and rewrites them and the distance from positionLat and
        // positionLng, using the same unit and degree rules as onCreateView.
        myHead.setVisibility(View.VISIBLE);
        myLat.setVisibility(View.VISIBLE);
        myLng.setVisibility(View.VISIBLE);

        String myLatDecimal = String.valueOf(positionLat);
        String myLngDecimal = String.valueOf(positionLng);


        if (degrees) {
            myLatDecimal = positionDegrees(myLatDecimal, true);
            myLngDecimal = positionDegrees(myLngDecimal, false);
        }

        myLat.setText(myLatDecimal);
        myLng.setText(myLngDecimal);
        float dst = (float) getDistance(positionLat, positionLng, lat, lng);

        String fdistance;
        if (unit == 1) {
            double distanceMile = dst * 0.621371192;
            if(distanceMile < 0.189){
                double distanceFeet = distanceMile*5280;
                fdistance = String.format(Locale.getDefault(),"%.0f",(distanceFeet)) +" ft";

            } else {
                fdistance = String.format(Locale.getDefault(),"%.2f",((dst*100)*0.621371192)/100) +" mi";
            }
        } else {
            if (dst < 1) {
                fdistance = String.format(Locale.getDefault(), "%.0f", ((dst * 100f * 1000) / 100f)) + " m";
            } else {
                fdistance = String.format(Locale.getDefault(), "%.2f", ((dst * 100f) / 100f)) + " km";
            }
        }
        distance.setText(fdistance);
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        if (!isAdded()) return; // the screen was already left, e.g. without coordinates

        try {
            // getCurrentLocation throws when no last location is known, which lands in the catch
            // below; without permission it only asks for it and leaves the position unchanged.
            getCurrentLocation();

            updateTexts();

            compass.lat = positionLat;
            compass.lng = positionLng;

            compass.bearing = (float) getBearing(positionLat, positionLng, lat, lng);

            // Removes the previous line first so only one position-to-target line stays on the
            // map.
            if (line != null) {
                line.remove();
            }

            LatLng pos1 = new LatLng(positionLat, positionLng);
            LatLng pos2 = new LatLng(lat, lng);

            // the map may not be ready yet; the next location draws the line then
            if (googleMap != null) {
                line = googleMap.addPolyline(new PolylineOptions()
                        .add(pos1, pos2)
                        .width(2)
                        .color(Color.BLUE)
                        .geodesic(true));
            }

            // The client is normally connected inside onConnected, so this starts the updates; the
            // rebuild branch mirrors the one in startLocationUpdates.
            if (googleApiClient.isConnected()) {
                startLocationUpdates();
            } else {
                googleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                googleApiClient.connect();
            }
        } catch (Exception e) {
            // Any exception in the steps above is logged and reported with the no-location toast.
            Log.e("GeocachingWidget", "location error: " + e);
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_location), Toast.LENGTH_LONG).show();
            // without a last location the updates still bring the position
            startLocationUpdates();
        }
    }

    private void getCurrentLocation() {

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation may return null, and the getLatitude call then throws, which
            // onConnected catches; without permission on API 23 and above it asks with
            // CURRENT_LOC, whose grant reruns onConnected.
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            positionLat = mCurrentLocation.getLatitude();
            positionLng = mCurrentLocation.getLongitude();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CURRENT_LOC);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension and failure both only show the same no-location toast; no reconnect is
        // started here.
        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_location), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_location), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLocationChanged(Location location) {

        // Each fused update repeats the refresh from onConnected: texts, compass position and
        // bearing, and a fresh line that is drawn only once the map is ready.
        positionLat = location.getLatitude();
        positionLng = location.getLongitude();

        updateTexts();

        compass.lat = positionLat;
        compass.lng = positionLng;

        compass.bearing = (float) getBearing(positionLat, positionLng, lat, lng);

        if (line != null) {
            line.remove();
        }

        LatLng pos1 = new LatLng(positionLat, positionLng);
        LatLng pos2 = new LatLng(lat, lng);

        if (googleMap != null) {
            line = googleMap.addPolyline(new PolylineOptions()
                    .add(pos1, pos2)
                    .width(2)
                    .color(Color.BLUE)
                    .geodesic(true));
        }
    }
}
