/*
 * Shows cache entries stored in shared preferences as markers on a Google map, from either the
 * widget's list or the app's list depending on the "fromwidget" argument. onCreateView reads the
 * entries into parallel lists and requests the map asynchronously. onMapReady then applies the map
 * type, handles the location permission and places one marker per entry. Each marker is linked to
 * its list index, so tapping its info window opens the detail fragment for that entry. The map
 * type picked in the menu survives recreation through saved instance state.
 */
package at.matthias.fluer.geocachingwidget;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapsFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener, View.OnClickListener, OnMapReadyCallback {

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int FINE_LOCATION = 0;
	public static String filename = "MySharedString";
	private GoogleMap googleMap;
	Button login;
	/**
	 * These lists are parallel: the same index in each list describes the same cache. They are all
	 * filled in one loop, so each ends up with total elements.
	 */
	private ArrayList<String> gcSet = new ArrayList<>();
	private ArrayList<String> typeSet = new ArrayList<>();
	private ArrayList<String> nameSet = new ArrayList<>();
	private ArrayList<String> latSet = new ArrayList<>();
	private ArrayList<String> lngSet = new ArrayList<>();
	ArrayList<String> directionSet = new ArrayList<>();
	ArrayList<Marker> mMarkers = new ArrayList<>();
	/**
	 * Links each placed marker to its index in the parallel lists, so onInfoWindowClick can find
	 * the tapped cache's code and name.
	 */
	private Map<Marker, Integer> allMarkersMap = new HashMap<>();
	/**
	 * Number of stored entries. It bounds both the loading loop and the marker loop.
	 */
	int total = 0;
	String token = "";
	SharedPreferences someData;
	MapView mapView;

	private int mapType = GoogleMap.MAP_TYPE_NORMAL;

	/**
	 * When non-empty, the widget's keys are read; when null or empty, the app's keys are read.
	 */
	String fromwidget = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		MainActivity.enabeleDrawer(true);
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(
				R.layout.mapfragment, container, false);
		
		// The view is inflated with attachToRoot false, so it normally has no parent; this
		// detaches it if it has one.
		if (rootView != null) {
		    ViewGroup parent = (ViewGroup) rootView.getParent();
		    if (parent != null) {
		     parent.removeView(rootView);
		   }
		}

		if (getArguments() != null) {
			fromwidget = getArguments().getString("fromwidget");
		}
		someData = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
		token = someData.getString("accesstoken", "");
		// For example, with fromwidget set, entry 3's name is read from "nameSet_3"; without it,
		// from "nameSetapp_3". Any missing key yields "", which later parses as an invalid
		// coordinate and maps to the unknown pin.
		if (fromwidget != null && !fromwidget.equals("")) {
			total = someData.getInt("total_widget", 0);
		} else {
			total = someData.getInt("total_app", 0);
		}
		if (fromwidget != null && !fromwidget.equals("")) {

			for (int i = 0; i < total; i++) {
				gcSet.add(someData.getString("gcSet_" + String.valueOf(i), ""));
				typeSet.add(someData.getString("typeSet_" + String.valueOf(i), ""));
				nameSet.add(someData.getString("nameSet_" + String.valueOf(i), ""));
				latSet.add(someData.getString("latSet_" + String.valueOf(i), ""));
				lngSet.add(someData.getString("lngSet_" + String.valueOf(i), ""));
				directionSet.add(someData.getString("directionSet_" + String.valueOf(i), ""));
			}
		} else {
			for (int i = 0; i < total; i++) {
				gcSet.add(someData.getString("gcSetapp_" + String.valueOf(i), ""));
				typeSet.add(someData.getString("typeSetapp_" + String.valueOf(i), ""));
				nameSet.add(someData.getString("nameSetapp_" + String.valueOf(i), ""));
				latSet.add(someData.getString("latSetapp_" + String.valueOf(i), ""));
				lngSet.add(someData.getString("lngSetapp_" + String.valueOf(i), ""));
				directionSet.add(someData
						.getString("directionSetapp_" + String.valueOf(i), ""));
			}
		}
		mapView = rootView.findViewById(R.id.googlemap);
		// MapView needs its host's lifecycle calls forwarded, which is why onStart, onResume,
		// onPause, onStop, onDestroyView and onLowMemory pass them on too.
		mapView.onCreate(savedInstanceState);
		if (mapView != null) {
			// The map arrives later through onMapReady, so googleMap is still null for the rest of
			// this method.
			mapView.getMapAsync(MapsFragment.this);
		}
		login = rootView.findViewById(R.id.login);
		login.setOnClickListener(this);

		// The login button is shown only while no access token is stored; onResume hides it again
		// once a token appears.
		if (token.equals("") || token == null) {
			login.setVisibility(View.VISIBLE);
		}
		if (savedInstanceState != null) {
			mapType = savedInstanceState.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
			// the map may not be ready yet; onMapReady applies the type then
			if (googleMap != null) {
				googleMap.setMapType(mapType);
			}
		}

		return rootView;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Kept in a field so the menu handler and the permission callback can act on the map
		// later.
		this.googleMap = googleMap;
		if (googleMap != null) {
			googleMap.setMapType(mapType);
			enableMyLocation();
			googleMap.setOnInfoWindowClickListener(this);
			addMarkersToMap();
		}
	}

	/**
	 * If the permission is granted, the my-location layer is turned on and the method returns.
	 * Otherwise, on API 23 and up, the permission is requested, and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void enableMyLocation() {
		// 1. Check if permissions are granted, if so, enable the my location
		// layer
		if (googleMap != null) {
			if (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				googleMap.setMyLocationEnabled(true);
				return;
			}

			// 2. Otherwise, request location permissions from the user.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				requestPermissions(
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
						FINE_LOCATION);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[], @NonNull int[] grantResults) {
		if (requestCode == FINE_LOCATION) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Calling this again now passes the permission check and turns on the my-location
				// layer.
				enableMyLocation();
			} else {

				Toast.makeText(getActivity(),
						getResources().getString(R.string.no_permission_map),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.login) {
			startActivity(new Intent(getActivity(), OAuth.class));
		}

	}

	/**
	 * Marker state is cleared first, so a repeated onMapReady does not duplicate markers or leave
	 * stale entries in allMarkersMap.
	 */
	private void addMarkersToMap() {
		googleMap.clear();
		mMarkers.clear();
		allMarkersMap.clear();
		for (int i = 0; i < total; i++) {
			double lat = 0.0;
			double lng = 0.0;
			// If a coordinate fails to parse, the error is logged and that coordinate stays 0.0.
			// If lat parses but lng fails, the marker sits at (lat, 0.0).
			try {
				lat = Double.parseDouble(latSet.get(i));
				lng = Double.parseDouble(lngSet.get(i));
			}catch (NumberFormatException e){
				Log.e("GeocachingWidget",e.toString());
			}
			LatLng pos = new LatLng(lat, lng);
			BitmapDescriptor pin = getPin(typeSet.get(i));
			mMarkers.add(googleMap.addMarker(new MarkerOptions()
					.position(pos).title(nameSet.get(i)).icon(pin)));
			// The camera is moved on every iteration. With more than one entry, it fits the
			// markers placed so far into a 900×900 px area with 100 px padding, and the last
			// iteration covers all of them. With a single entry, it jumps to zoom 10 and then
			// animates to zoom 15 over 2000 ms.
			if (total > 1) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (Marker marker : mMarkers) {
					builder.include(marker.getPosition());
				}
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
						builder.build(), 900, 900, 100);
				googleMap.animateCamera(cu);
			} else {
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 10));
				googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
			}
			// Exactly one marker is added per iteration, so mMarkers.get(i) is the marker just
			// created for entry i.
			allMarkersMap.put(mMarkers.get(i), i);
		}

	}

	/**
	 * Maps a stored type code to a pin drawable. Only the listed codes have their own pin; any
	 * other string, including "", gets the unknown pin.
	 */
	private BitmapDescriptor getPin(String type) {
		switch (type) {
			case "2":
				return BitmapDescriptorFactory.fromResource(R.drawable.pin_traditional);
			case "3":
				return BitmapDescriptorFactory.fromResource(R.drawable.pin_multi);
			case "4":
				return BitmapDescriptorFactory.fromResource(R.drawable.pin_virtual);
			case "5":
				return BitmapDescriptorFactory.fromResource(R.drawable.pin_letter);
			case "6":
				return BitmapDescriptorFactory.fromResource(R.drawable.pin_event);
			case "11":
				return BitmapDescriptorFactory.fromResource(R.drawable.pin_webcam);
			case "13":
				return BitmapDescriptorFactory.fromResource(R.drawable.pin_cito);
			case "137":
				return BitmapDescriptorFactory.fromResource(R.drawable.pin_earth);
			case "453":
				return BitmapDescriptorFactory.fromResource(R.drawable.pin_mega);
			case "1858":
				return BitmapDescriptorFactory.fromResource(R.drawable.pin_wherigo);
			default:
				return BitmapDescriptorFactory.fromResource(R.drawable.pin_unknown);
		}

	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		MainActivity.showInterstitial(getActivity());
		Fragment detailFragment = new ShowCacheFragment();
		Bundle b = new Bundle();
		// The marker's index selects the cache code and name from the parallel lists and is also
		// passed on as the position. isApp tells the detail fragment which stored list the index
		// refers to.
		b.putString(ShowCacheFragment.ARG_GC, gcSet.get(allMarkersMap.get(marker)));
		b.putString(ShowCacheFragment.ARG_NAME, nameSet.get(allMarkersMap.get(marker)));
		b.putInt(ShowCacheFragment.ARG_POS, allMarkersMap.get(marker));
		if (fromwidget != null && !fromwidget.equals("")) {
			b.putBoolean("isApp", false);
		} else {
			b.putBoolean("isApp", true);
		}
		detailFragment.setArguments(b);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, detailFragment, MainActivity.FRAG_TAG_SHOW_CACHE);
		// Putting the transaction on the back stack lets Back return to this map, which is then
		// rebuilt through onCreateView.
		transaction.addToBackStack(null);
		transaction.commit();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each known map-type item only records the choice; the shared code below applies it.
		// Unknown items go to the superclass and leave mapType unchanged.
		switch (item.getItemId()) {
			case R.id.normal_map:
				mapType = GoogleMap.MAP_TYPE_NORMAL;
				break;
			case R.id.hybrid_map:
				mapType = GoogleMap.MAP_TYPE_HYBRID;
				break;
			case R.id.sattelite_map:
				mapType = GoogleMap.MAP_TYPE_SATELLITE;
				break;
			case R.id.terrain_map:
				mapType = GoogleMap.MAP_TYPE_TERRAIN;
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
		// Stored under "map_type", which onCreateView reads back when the fragment is recreated.
		savedInstanceState.putInt("map_type", mapType);
	}

	@Override
	public void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	public void onResume() {
		mapView.onResume();
		if (getActivity().getActionBar() != null) {
			// The title is taken from the second entry of MainActivity.menuItems.
			getActivity().getActionBar().setTitle(MainActivity.menuItems.get(1));
		}
		// The token is read again here, so returning from the OAuth activity with a stored token
		// hides the login button.
		if (!someData.getString("accesstoken", "").equals(""))
			login.setVisibility(View.GONE);
		super.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		mapView.onStop();
		super.onStop();
	}

	// The view, and its map, goes when the fragment moves to the back stack too.
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}



}
