/*
 * Shows the geocaches around a place the user typed, sorted into a list with distance and compass
 * direction from the device. onCreateView geocodes the passed query into searchlat/searchlng, and
 * reloadWidget connects a location client whose onConnected reads the last known device position
 * into lat/lng and then starts LongOperation. LongOperation fetches one page of caches over HTTP
 * on a worker thread, and on the UI thread merges it into the parallel ArrayLists, computes
 * distance and direction for the new rows, writes every row into SharedPreferences under indexed
 * keys and binds or refreshes ListViewAdapter. A 401 status hands over to getToken, which trades
 * the refresh token for new tokens and then starts the first page again. onPause cancels a running
 * search and onResume restarts it, and for paid users EndlessScrollListener requests further pages
 * as the list nears its end.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for button clicks, list row taps and the location client's connection
 * callbacks, so every one of those events lands in a method of this class.
 */
public class SearchFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code passed to requestPermissions in onConnected and matched again in
     * onRequestPermissionsResult.
     */
    private static final int FINE_LOCATION = 0;
    /**
     * Name of the preferences file that holds the tokens, the feature flags and the filter
     * settings, and that also receives the result rows.
     */
    public static String filename = "MySharedString";
    /**
     * Latest LongOperation started by startLongOperation; onPause cancels it, and onResume reads
     * its isMore to restart the same kind of request.
     */
    LongOperation async;
    TextView errorTextView;
    //Location
    GoogleApiClient googleApiClient;
    /**
     * Device latitude from onConnected; distances and directions are measured from here, and lat
     * and lng both 0 are read as "no position" when no cache is found.
     */
    double lat;
    ListView list;
    ListViewAdapter listAdapter;
    Button login;
    Location mCurrentLocation;
    /**
     * Together with mIsPremium and mIsAmazon this flag unlocks 30 rows per page and endless
     * scrolling, and it hides the more button.
     */
    boolean mIs24h;
    //Pro Settings
    boolean mIsPremium;
    Button more;
    ProgressBar moreProgress;
    ProgressBar progressBar;
    /**
     * Geocoded latitude of the query; it is the centre of the search filter, not the point
     * distances are measured from.
     */
    double searchlat;
    //Preferences
    SharedPreferences someData;
    /**
     * HTTP status of the last search request as text; onPostExecute fills the list only for "200"
     * and refreshes the tokens for "401".
     */
    String statuscode;
    //Variables
    String token = "";
    String refreshToken = "";
    /**
     * Index i in each of these lists describes the same cache; the first six come from the API
     * response, while distance, direction and needle are computed from the device position.
     */
    ArrayList<String> gcSet = new ArrayList<String>();
    ArrayList<String> typeSet = new ArrayList<String>();
    ArrayList<String> nameSet = new ArrayList<String>();
    ArrayList<String> latSet = new ArrayList<String>();
    ArrayList<String> lngSet = new ArrayList<String>();
    ArrayList<String> foundSet = new ArrayList<String>();
    ArrayList<Float> distanceSet = new ArrayList<Float>();
    ArrayList<String> directionSet = new ArrayList<String>();
    ArrayList<String> needleSet = new ArrayList<String>();
    int total = 0;
    String query = "";
    boolean mIsAmazon = false;
    /**
     * Search endpoint, replaced in onCreateView by the staging endpoint when the isStaging
     * resource is "1".
     */
    String url = "https://api.groundspeak.com/v1/geocaches/search";
    String urlStaging = "https://staging.api.groundspeak.com/v1/geocaches/search";
    /**
     * Endpoint that getToken calls with the refresh token to obtain a new access token and refresh
     * token.
     */
    String tokenUrl = "https://widget-backend.example/apps/widgetv4/redirect.php";
    String tokenUrlStaging = "https://www.widget-backend.example/apps/widgetv4/staging_redirect.php";
    double lng = 0.0;
    double searchlng = 0.0;
    /**
     * How many rows may remain below the visible ones before EndlessScrollListener asks for the
     * next page.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Starts as true so that no extra page is requested until the first page's rows arrive and
     * raise the item count above previousTotal.
     */
    private boolean loading = true;
    boolean restartLoad = false; // a search that pausing cancelled before it delivered

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.searchfragment, container, false);
        //staging?
        if (getResources().getString(R.string.isStaging).equals("1")) {
            url = urlStaging;
            tokenUrl = tokenUrlStaging;
        }
        //update Drawer
        MainActivity.enabeleDrawer(true);
        //get data
        someData = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
        // The tokens are read once here; later refreshes write both the fields and the
        // preferences.
        token = someData.getString("accesstoken", "");
        refreshToken = someData.getString("refreshtoken", "");
        mIsPremium = someData.getBoolean("isPremium", false);
        mIs24h = someData.getBoolean("is24h", false);
        // The isAmazon resource counts as false only for exactly "0"; any other value turns the
        // flag on.
        if (getResources().getString(R.string.isAmazon).equals("0")) {
            mIsAmazon = false;
        } else {
            mIsAmazon = true;
        }
        //get passed query
        if (getArguments() != null) {
            // The argument may be absent, which leaves query null; the search below then does not
            // run.
            query = getArguments().getString("query");
        }
        //views
        errorTextView = view.findViewById(R.id.listErrorText);
        list = view.findViewById(R.id.cacheList);
        progressBar = view.findViewById(R.id.listProgressBar);
        moreProgress = view.findViewById(R.id.moreProgressBar);
        login = view.findViewById(R.id.loginList);
        login.setOnClickListener(this);
        more = view.findViewById(R.id.moreList);
        more.setOnClickListener(this);
        // Paid users already get full pages, so the button that leads to the buy screen is hidden
        // for them.
        if (mIs24h || mIsAmazon || mIsPremium) {
            more.setVisibility(View.GONE);
        }
        // Without a token, a login prompt replaces the list and no options menu is registered.
        if (token.equals("") || token == null) {
            //not authentificated
            progressBar.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            errorTextView.setText(getActivity().getResources().getString(R.string.startLogin));
            errorTextView.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            //authentificated
            progressBar.setVisibility(View.GONE);
            login.setVisibility(View.GONE);
            errorTextView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            // The search and map menu exists only for logged-in users.
            this.setHasOptionsMenu(true);
            if (mIsPremium || mIs24h || mIsAmazon) {
                // Only paid users page further, because free users get a fixed three rows.
                list.setOnScrollListener(new EndlessScrollListener());
            }
        }
        // Independently of the field, a non-empty stored token always hides the login button.
        if (!someData.getString("accesstoken", "").equals("")) {
            login.setVisibility(View.GONE);
        }
        //Search for caches at given location
        if (query != null && !query.equals("")) {
            List<Address> addresses = null;
            Geocoder geo = new Geocoder(getActivity(), Locale.getDefault());
            try {
                // Geocoder.getFromLocationName can throw, for example an IOException when the
                // lookup service is unreachable; addresses then stays null, so the else branch
                // below is taken as well.
                addresses = geo.getFromLocationName(query, 1);
            } catch (Exception e) {
                Log.e("logTypeInt", "Geocoder exeption " + e);
                showError(getActivity().getResources().getString(R.string.nocachefound));
            }
            // The first match becomes the search centre; the device position is fetched
            // asynchronously afterwards by reloadWidget.
            if (addresses != null && addresses.size() > 0) {
                searchlat = addresses.get(0).getLatitude();
                searchlng = addresses.get(0).getLongitude();
                progressBar.setVisibility(View.VISIBLE);
                //Get Caches
                reloadWidget();
            } else {
                Log.e("logTypeInt", "addresses 0");
                showError(getActivity().getResources().getString(R.string.nocachefound));
            }
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Start the ShowCache to show the details
        if (parent.getId() == R.id.cacheList) {
            ShowCacheFragment fragment = new ShowCacheFragment();
            Bundle args = new Bundle();
            args.putString(ShowCacheFragment.ARG_GC, gcSet.get(position));
            args.putString(ShowCacheFragment.ARG_NAME, nameSet.get(position));
            // The tapped cache's reference code, name and list index go to ShowCacheFragment, and
            // the back stack entry lets Back return to this list.
            args.putInt(ShowCacheFragment.ARG_POS, position);
            args.putBoolean("isApp", true);
            fragment.setArguments(args);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment, MainActivity.FRAG_TAG_SHOW_CACHE);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.loginList) {
            //go to Login Screen
            startActivity(new Intent(getActivity(), OAuth.class));
            getActivity().finish();
        } else if (view.getId() == R.id.moreList) {
            //Go to buy Screen
            BuyFragment fragment = new BuyFragment();
            Bundle args = new Bundle();
            // Opens the buy screen for the "premium" product via the ARG_BUY argument.
            args.putString("ARG_BUY", "premium");
            fragment.setArguments(args);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment, MainActivity.FRAG_TAG_PRO);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        SearchManager searchManager =
                (android.app.SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Binding the SearchView to the activity's searchable configuration makes a submitted
        // query go to the activity as a search intent; the view starts expanded instead of as an
        // icon.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(false);
        setSearchTextColour(searchView);
    }

    private void setSearchTextColour(SearchView mSearchView) {
        // The SearchView's inner text field is looked up by the framework id name
        // "android:id/search_src_text" to recolour it and set its keyboard action to search.
        int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText mSearchTextView = mSearchView.findViewById(id);
        mSearchTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.lime900));
        // The custom background is applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSearchTextView.setBackgroundResource(R.drawable.suchbg);
        }
        mSearchTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_map) {
            //Start map Activity
            MapsFragment fragment = new MapsFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment, MainActivity.FRAG_TAG_MAP);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call builds and connects a new location client; the search itself starts only from
     * onConnected, while failures go to onConnectionFailed or onConnectionSuspended.
     */
    private void reloadWidget() {
        //hide List
        list.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        //Initialize GoogleApiClient
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        googleApiClient.connect();
    }

    @Override
    public void onResume() {
        if (getActivity().getActionBar() != null) {
            // The action bar title is the third entry of MainActivity.menuItems.
            getActivity().getActionBar().setTitle(MainActivity.menuItems.get(2));
        }
        // Login state is checked again on every resume because getToken may have failed and
        // cleared nothing while the user was away.
        if (token.equals("") || token == null) {
            //not authentificated
            progressBar.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            errorTextView.setText(getActivity().getResources().getString(R.string.startLogin));
            errorTextView.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
        if (!someData.getString("accesstoken", "").equals("")) {
            login.setVisibility(View.GONE);
        }
        // Restarts the search that onPause cancelled, as a "more" or a first-page request; the new
        // task reads gcSet.size() afresh, so a restarted "more" still skips the rows already
        // loaded.
        if (restartLoad) {
            restartLoad = false;
            startLongOperation(async.isMore ? "more" : "first");
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (async != null) {
            // A running search is cancelled when the fragment is paused; one that had not
            // delivered yet starts again in onResume.
            restartLoad = async.getStatus() != AsyncTask.Status.FINISHED;
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
            // page is never merged into the lists.
            async.cancel(true);
        }
        super.onPause();
    }

    //calculate distance between locations
    public double getDistance(double lat1, double lng1, double lat2,
                              double lng2) {
        // Haversine formula: dLat and dLng are half the coordinate differences in radians, a is
        // the squared half-chord, c the central angle, and the result is in kilometres. Example:
        // two points one degree of latitude apart on one meridian give dLat 0.008727, a 7.615e-5,
        // c 0.017453 and about 111.2 km.
        double earthRadius = 6372.797; // mean radius of Earth in km
        double dLat = (lat2 * (Math.PI / 180) - lat1 * (Math.PI / 180)) / 2;
        double dLng = (lng2 * (Math.PI / 180) - lng1 * (Math.PI / 180)) / 2;
        double a = Math.sin(dLat) * Math.sin(dLat) + Math.cos(lat1 * (Math.PI / 180))
                * Math.cos(lat2 * (Math.PI / 180)) * Math.sin(dLng) * Math.sin(dLng);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }

    //calculate course
    public String[] getDirection(double lat1, double lng1, double lat2, double lng2) {

        // Rhumb-line bearing: dPhi is the difference of the two latitudes on the Mercator
        // projection, so the course keeps a constant compass heading.
        double dL = deg2rad(lng2) - deg2rad(lng1);
        double phi1 = deg2rad(lat1);
        double phi2 = deg2rad(lat2);
        double dPhi = Math.log(Math.tan(phi2 / 2 + Math.PI / 4)
                / Math.tan(phi1 / 2 + Math.PI / 4));

        // A longitude difference over 180 degrees is folded to the shorter way across the
        // antimeridian; for example 350 degrees becomes -10 degrees.
        if (Math.abs(dL) > Math.PI) {
            if (dL > 0.0)
                dL = -(2.0 * Math.PI - dL);
            else
                dL = (2.0 * Math.PI + dL);
        }
        // atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps it to 0 up to
        // 360.
        double bearing = (rad2deg(Math.atan2(dL, dPhi)) + 360.0) % 360.0;
        // Rounds to one of the 45-degree sectors: 100 degrees gives 2.22, rounded 2, east; 350
        // degrees gives 7.78, rounded 8, which falls to the default case and counts as north.
        int direction = (int) Math.round(bearing / 45.0);
        // Element 0 is the localized direction label shown in the list, and element 1 a fixed
        // letter code that onPostExecute stores in needleSet.
        String[] completeDirection = new String[2];
        switch (direction) {
            case 0:
                completeDirection[0] = getActivity().getResources().getString(R.string.N);
                completeDirection[1] = "N";
                break;
            case 1:
                completeDirection[0] = getActivity().getResources().getString(R.string.NE);
                completeDirection[1] = "NE";
                break;
            case 2:
                completeDirection[0] = getActivity().getResources().getString(R.string.E);
                completeDirection[1] = "E";
                break;
            case 3:
                completeDirection[0] = getActivity().getResources().getString(R.string.SE);
                completeDirection[1] = "SE";
                break;
            case 4:
                completeDirection[0] = getActivity().getResources().getString(R.string.S);
                completeDirection[1] = "S";
                break;
            case 5:
                completeDirection[0] = getActivity().getResources().getString(R.string.SW);
                completeDirection[1] = "SW";
                break;
            case 6:
                completeDirection[0] = getActivity().getResources().getString(R.string.W);
                completeDirection[1] = "W";
                break;
            case 7:
                completeDirection[0] = getActivity().getResources().getString(R.string.NW);
                completeDirection[1] = "NW";
                break;
            default:
                completeDirection[0] = getActivity().getResources().getString(R.string.N);
                completeDirection[1] = "N";
                break;
        }

        return completeDirection;
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Any failure to connect the location client ends the search with the no_location message.
        showError(getResources().getString(R.string.no_location));
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The position is read only with fine location permission; otherwise the permission is
        // requested and this method runs again from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                // Any exception here, including one from a null last location, shows the
                // no_permission message and no search starts.
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(
                        googleApiClient);
                lng = mCurrentLocation.getLongitude();
                lat = mCurrentLocation.getLatitude();
                startLongOperation("first");
            } catch (Exception e) {
                showError(getResources().getString(R.string.no_permission));
            }
            googleApiClient.disconnect(); // needed for this one reading only
        } else {
            // Runtime permission requests exist only from Marshmallow onward; the client stays
            // connected so the retry can still read the location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        FINE_LOCATION);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        showError(getResources().getString(R.string.no_location));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only this fragment's request code is handled; a grant re-enters onConnected with a null
        // bundle, which that method does not read.
        if (requestCode == FINE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onConnected(null);
            } else {
                showError(getResources().getString(R.string.no_permission));
            }
        }
    }

    //call async task to receive the caches from API and refresh the widget
    private void startLongOperation(String more) {
        // Each call creates a new task and replaces async; the argument "more" appends a page, and
        // any other value replaces the list.
        if (isNetworkAvailable()) {
            async = new LongOperation();
            async.execute(more);
        } else {
            showError(getActivity().getResources().getString(R.string.noconnection));
        }
    }

    //check if network is available
    public boolean isNetworkAvailable() {
        // Scans every network the system reports and returns true as soon as one is connected; a
        // missing ConnectivityManager or network array counts as offline.
        Boolean isNetwork = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null) {
                for (NetworkInfo anNetInfo : networkInfo) {
                    if (anNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                        isNetwork = true;
                        break;
                    }
                }
            }
        }
        return isNetwork;
    }

    public void showError(String errorMsg) {
        //set error
        errorTextView.setText(errorMsg);
        errorTextView.setVisibility(View.VISIBLE);
        //hide list
        list.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        moreProgress.setVisibility(View.GONE);
    }

    /**
     * Pages through results as the list scrolls. Example with 30 rows and 10 visible: the first
     * scroll event sees 30 > previousTotal 0 and unlocks; once firstVisibleItem reaches 16, 30 -
     * 10 = 20 <= 16 + 5 = 21, so "more" is requested and loading locks again until the count grows
     * past 30. A page with no rows never raises the count, so no further page is requested after
     * it.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // a new page has arrived, allow loading the next one
            if (loading && totalItemCount > previousTotal) {
                // previousTotal remembers the size that unlocked loading; onPostExecute resets it
                // to 0 for a new search.
                loading = false;
                previousTotal = totalItemCount;
                currentPage++;
            }
            // load the next page when the end of the list is near
            if (!loading
                    && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                moreProgress.setVisibility(View.VISIBLE);
                startLongOperation("more");
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView arg0, int arg1) {

        }

    }

    /**
     * Trades the stored refresh token for a new token pair, stores both in the fields and the
     * preferences, and then restarts the first page; any failure asks the user to log in again.
     */
    public class getToken extends AsyncTask<String, String, String> {
        boolean error = false;

        @Override
        protected String doInBackground(String... params) {

            // The refresh token travels as the "refresh" query parameter; the Uri builder encodes
            // it.
            Uri.Builder buildUri = Uri.parse(tokenUrl).buildUpon()
                    .appendQueryParameter("refresh", refreshToken);
            Uri uri = buildUri.build();
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(uri.toString());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // HttpURLConnection throws on getInputStream for error statuses, so a rejected
                // refresh ends in the catch block and sets error.
                int statusCode = urlConnection.getResponseCode();
                InputStream respond = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(respond, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                String respondContent = sb.toString();
                // The reply must be a JSON object with both access_token and refresh_token; a
                // missing key throws and counts as a failed refresh.
                JSONObject json = new JSONObject(respondContent);
                token = json.getString("access_token");
                refreshToken = json.getString("refresh_token");
                SharedPreferences.Editor editor = someData.edit();
                editor.putString("accesstoken", token);
                editor.putString("refreshtoken", refreshToken);
                //write preferences
                editor.apply();
            } catch (Exception e) {
                error = true;
                Log.i("GeocachingWidget", e.toString());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            if (error) {
                // A failed refresh shows the loginexceeded message and brings the login button
                // back.
                showError(getActivity().getResources().getString(R.string.loginexceeded));
                login.setVisibility(View.VISIBLE);
            } else {
                // After a refresh the search always restarts with the first page, also when a
                // "more" request had triggered it.
                startLongOperation("first");
            }
        }

    }

    /**
     * Fetches one page of search results on a worker thread and merges it into the fragment's
     * lists on the UI thread; the argument "more" makes it skip the rows already loaded and append
     * to them.
     */
    public class LongOperation extends AsyncTask<String, Integer, String> {
        String longOperationError = "";
        boolean isMore = false;
        /**
         * Taken when the task is constructed, before any rows are added.
         */
        int totalbefore = gcSet.size();
        // The page is read into these on the worker thread; onPostExecute joins them to the lists
        // the shown adapter reads, on the UI thread.
        ArrayList<String> pageGc = new ArrayList<>(), pageType = new ArrayList<>(), pageName = new ArrayList<>(),
                pageLat = new ArrayList<>(), pageLng = new ArrayList<>(), pageFound = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {
            // Any argument other than "more" is treated as a new search.
            if (params[0].equals("more")) {
                isMore = true;
            }
            //Read prefs
            boolean hideFounds = someData.getBoolean("hidefounds", false);
            String username = someData.getString("username", "");
            //toggle cache number with premium
            int limit = 3;
            if (mIsPremium || mIs24h || mIsAmazon) {
                limit = 30;
            }
            final ArrayList<Integer> includeType = includeTypes();
            //filter my hidden
            String filter = "location:[" + searchlat + "," + searchlng + "]+radius:100mi";
            if (hideFounds) {
                filter += "+foundBy:not(" + username + ")+hiddenBy:not(" + username + ")";
            }
            //convert typearray
            StringBuilder sb = new StringBuilder();
            // Joins the type ids with commas, e.g. [2, 3, 137] gives "2,3,137"; with every type
            // switched off the filter ends in an empty "+type:".
            for (int i = 0; i < includeType.size(); i++) {
                sb.append(includeType.get(i));
                if (i != includeType.size() - 1) {
                    sb.append(",");
                }
            }
            filter += "+type:" + sb.toString();
            //Make requeste to geocaching.com
            Uri.Builder buildUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("q", filter)
                    .appendQueryParameter("fields", "referenceCode,geocacheType,name,postedCoordinates,userData")
                    .appendQueryParameter("lite", "true")
                    .appendQueryParameter("take", String.valueOf(limit));
            if (isMore) {
                // For "more", skip and the later start index both equal the number of rows already
                // loaded, also after a new search. With limit 30, the first "more" sends skip=30
                // and the new caches land at indices 30 to 59.
                buildUri.appendQueryParameter("skip", String.valueOf(totalbefore));
            }
            Uri uri = buildUri.build();
            InputStream respond = null;
            statuscode = ""; // a request that fails before its answer leaves no earlier status
            try {
                URL url = new URL(uri.toString());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // The read timeout is 25 seconds and the connect timeout 29 seconds.
                urlConnection.setReadTimeout(25000 /* milliseconds */);
                urlConnection.setConnectTimeout(29000 /* milliseconds */);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                urlConnection.setRequestProperty("User-Agent", "GYUserAgentAndroid");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setUseCaches(false);
                // The status is read before getInputStream, which throws for error statuses, so
                // the catch block can still see a 401.
                int statusCode = urlConnection.getResponseCode();
                statuscode = String.valueOf(statusCode);
                Log.i("GeocachingWidget", "testing response: " + statusCode);
                respond = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(respond, "UTF-8"), 8);
                StringBuilder sb2 = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb2.append(line + "\n");
                }
                String respondContent = sb2.toString();
                //Parse JSON String
                JSONArray json = new JSONArray(respondContent);
                for (int i = 0; i < json.length(); i++) {
                    JSONObject geocache = json.getJSONObject(i);
                    pageGc.add(geocache.getString("referenceCode"));
                    pageName.add(geocache.getString("name"));
                    JSONObject type = geocache.getJSONObject("geocacheType");
                    pageType.add(type.getString("id"));
                    JSONObject location = geocache.getJSONObject("postedCoordinates");
                    pageLat.add(location.getString("latitude"));
                    pageLng.add(location.getString("longitude"));
                    JSONObject userdata = geocache.getJSONObject("userData");
                    String found = "false";
                    // A cache counts as found when its userData carries a foundDate.
                    if (userdata.has("foundDate")) {
                        found = "true";
                    }
                    pageFound.add(found);
                }
            } catch (Exception e) {
                Log.e("logTypeInt", "testing error: " + e.toString());
                // On 401 the task cancels itself (async points to it once startLongOperation has
                // run) so onPostExecute is skipped, and getToken takes over; any other failure
                // leaves the xmlerror message for onPostExecute.
                if ("401".equals(statuscode)) {
                    async.cancel(true);
                    new getToken().execute("");
                } else {
                    longOperationError = getActivity().getResources().getString(R.string.xmlerror);
                }
            } finally {
                try {
                    // The stream is closed whether the request succeeded or not, and an error
                    // while closing is ignored.
                    if (respond != null) {
                        respond.close();
                    }
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        /**
         * Each preference defaults to true, so types are included unless switched off; some
         * switches add several API type ids at once, for example type8 adds five ids and type6
         * eight.
         */
        private ArrayList<Integer> includeTypes() {
            boolean type2 = someData.getBoolean("type2", true);
            boolean type3 = someData.getBoolean("type3", true);
            boolean type8 = someData.getBoolean("type8", true);
            boolean type137 = someData.getBoolean("type137", true);
            boolean type6 = someData.getBoolean("type6", true);
            boolean type4 = someData.getBoolean("type4", true);
            boolean type1858 = someData.getBoolean("type1858", true);
            boolean type5 = someData.getBoolean("type5", true);
            boolean type11 = someData.getBoolean("type11", true);
            ArrayList<Integer> typen = new ArrayList<>();
            if (type2) {
                typen.add(2);
            }
            if (type3) {
                typen.add(3);
            }
            if (type8) {
                typen.add(8);
                typen.add(9);
                typen.add(12);
                typen.add(1304);
                typen.add(373);
            }
            if (type137) {
                typen.add(137);
            }
            if (type6) {
                typen.add(6);
                typen.add(13);
                typen.add(453);
                typen.add(3653);
                typen.add(3773);
                typen.add(3774);
                typen.add(4738);
                typen.add(7005);
            }
            if (type4) {
                typen.add(4);
            }
            if (type1858) {
                typen.add(1858);
            }
            if (type5) {
                typen.add(5);
            }
            if (type11) {
                typen.add(11);
            }
            return typen;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String noop) {
            // A stored error wins over everything, then a cancelled task merges nothing, and only
            // otherwise is the page merged.
            if (!longOperationError.equals("")) {
                showError(longOperationError);
            } else if (async.isCancelled()) {
                Log.e("GeocachingWidget", "async cancelled");
            } else {
                // A new search replaces the lists, "more" appends to them.
                if (!isMore) {
                    typeSet.clear();
                    gcSet.clear();
                    nameSet.clear();
                    latSet.clear();
                    lngSet.clear();
                    foundSet.clear();
                }
                // Appending after the optional clear keeps index i aligned across all six lists.
                gcSet.addAll(pageGc);
                typeSet.addAll(pageType);
                nameSet.addAll(pageName);
                latSet.addAll(pageLat);
                lngSet.addAll(pageLng);
                foundSet.addAll(pageFound);
                //Load Preferences
                someData = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
                //is value null?
                if (gcSet != null) {
                    //Check if status valid
                    if (statuscode.equals("200")) {
                        //valid
                        if (gcSet.size() > 0) {
                            //Parse locations
                            if (!isMore) {
                                // The computed lists are cleared together with the API lists so
                                // all nine stay the same length.
                                distanceSet.clear();
                                directionSet.clear();
                                needleSet.clear();
                            }
                            //set start position
                            int begin = 0;
                            // For "more" only the new rows are processed, starting at totalbefore;
                            // with 30 rows loaded and 30 new ones, j and i run from 30 to 59. This
                            // relies on distanceSet, directionSet and needleSet holding exactly
                            // totalbefore entries before the loop.
                            if (isMore) {
                                begin = totalbefore;
                            }
                            SharedPreferences.Editor editor = someData.edit();
                            if (latSet.size() > 0 && lngSet.size() > 0) {
                                for (int j = begin; j < latSet.size(); j++) {
                                    float distance = (float) getDistance(lat, lng, Double.parseDouble(latSet.get(j)), Double.parseDouble(lngSet.get(j)));
                                    distanceSet.add(distance);
                                    // getDirection runs twice per row, once for the label and once
                                    // for the letter code.
                                    String direction = getDirection(lat, lng, Double.parseDouble(latSet.get(j)), Double.parseDouble(lngSet.get(j)))[0];
                                    directionSet.add(direction);
                                    String needle = getDirection(lat, lng, Double.parseDouble(latSet.get(j)), Double.parseDouble(lngSet.get(j)))[1];
                                    needleSet.add(needle);
                                }
                            }
                            //save
                            for (int i = begin; i < gcSet.size(); i++) {
                                //remove from preferences
                                editor.remove("gcSetapp_" + String.valueOf(i));
                                editor.remove("nameSetapp_" + String.valueOf(i));
                                editor.remove("typeSetapp_" + String.valueOf(i));
                                editor.remove("latSetapp_" + String.valueOf(i));
                                editor.remove("lngSetapp_" + String.valueOf(i));
                                editor.remove("foundSetapp_" + String.valueOf(i));
                                editor.remove("distanceSetapp_" + String.valueOf(i));
                                editor.remove("directionSetapp_" + String.valueOf(i));
                                editor.remove("needleSetapp_" + String.valueOf(i));
                                editor.apply();
                                //write to preferences
                                editor.putString("gcSetapp_" + String.valueOf(i), gcSet.get(i));
                                editor.putString("nameSetapp_" + String.valueOf(i), nameSet.get(i));
                                editor.putString("typeSetapp_" + String.valueOf(i), typeSet.get(i));
                                editor.putString("latSetapp_" + String.valueOf(i), latSet.get(i));
                                editor.putString("lngSetapp_" + String.valueOf(i), lngSet.get(i));
                                editor.putString("foundSetapp_" + String.valueOf(i), foundSet.get(i));
                                editor.putFloat("distanceSetapp_" + String.valueOf(i), distanceSet.get(i));
                                editor.putString("directionSetapp_" + String.valueOf(i), directionSet.get(i));
                                editor.putString("needleSetapp_" + String.valueOf(i), needleSet.get(i));
                                editor.apply();
                            }
                            editor.putInt("total_app", gcSet.size());
                            //lastupdate in preferences
                            editor.putString("lastupdate", DateFormat.getDateTimeInstance().format(new Date()));
                            editor.apply();
                            // A new search stores the device position and builds a new adapter; a
                            // "more" page reuses the existing adapter, which reads the same list
                            // objects, so notifyDataSetChanged is enough.
                            if (!isMore) {
                                //lat lng to preferences
                                editor.remove("lat");
                                editor.remove("lng");
                                editor.apply();
                                editor.putFloat("lat", (float) lat);
                                editor.putFloat("lng", (float) lng);
                                editor.apply();
                                //init Adapter to fill List
                                listAdapter = new ListViewAdapter(getActivity(), nameSet, typeSet, foundSet, directionSet, distanceSet, needleSet);
                                previousTotal = 0; // the endless scrolling counts anew
                                //set listAdapter to List
                                list.setItemsCanFocus(false);
                                list.setAdapter(listAdapter);
                                list.setOnItemClickListener(SearchFragment.this);
                                list.setVisibility(View.VISIBLE);
                            }
                            listAdapter.notifyDataSetChanged();
                            moreProgress.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            errorTextView.setVisibility(View.GONE);
                        } else {
                            String errorMsg = getActivity().getResources().getString(R.string.nocache);
                            // Coordinates of exactly 0,0 are taken to mean that no device position
                            // was read, and the noposition message replaces nocache.
                            if (lat == 0 && lng == 0) {
                                errorMsg = getActivity().getResources().getString(R.string.noposition);
                            }
                            showError(errorMsg);
                        }
                    } else if (statuscode.equals("401")) {
                        // A 401 that reached this point is handled as in doInBackground: the task
                        // is cancelled and the tokens are refreshed.
                        async.cancel(true);
                        new getToken().execute("");
                    } else {
                        String errorMsg = getActivity().getResources().getString(R.string.nocache);
                        if (lat == 0 && lng == 0) {
                            errorMsg = getActivity().getResources().getString(R.string.noposition);
                        }
                        showError(errorMsg);
                    }
                } else {
                    showError(getActivity().getResources().getString(R.string.nocache));
                }
            }
        }

    }

}
