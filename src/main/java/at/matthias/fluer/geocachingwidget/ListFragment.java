/*
 * Shows nearby geocaches in a scrolling list, fetched page by page from a search web service for
 * the device's last known position. onCreateView reads the saved access and refresh tokens, and
 * when a token exists reloadWidget connects a location client whose onConnected takes one position
 * reading and starts a LongOperation. That task reads a page of up to 30 caches on a worker
 * thread, then on the UI thread merges it into the parallel row lists, adds distance and compass
 * direction per row, writes every new row into SharedPreferences and binds or refreshes the
 * adapter. A 401 answer runs getToken, which trades the refresh token for new tokens and starts a
 * fresh first load. onPause cancels a running load and onResume starts it again.
 */
package at.matthias.fluer.geocachingwidget;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the UI, the position and the loaded rows for one screen; all row data lives in the
 * parallel lists below, so index i in each list describes the same cache.
 */
public class ListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Name of the SharedPreferences file that holds tokens, user settings and the last result
     * list, written row by row under indexed keys.
     */
    public static String filename = "MySharedString";
    /**
     * Rebuilt by each reloadWidget call and disconnected in onConnected once the position is read.
     */
    GoogleApiClient googleApiClient;
    Location mCurrentLocation;
    ProgressBar progressBar, moreProgress;
    ListView list;
    TextView errorTextView;
    Button login, more;
    /**
     * The most recently started LongOperation; onPause cancels it, onResume reads its isMore, and
     * a task's own callbacks check this field rather than themselves.
     */
    LongOperation async;
    SharedPreferences someData;
    /**
     * Latitude of the last reading; with lng it stays 0 until a reading arrives, and 0,0 is shown
     * to the user as "no position".
     */
    double lat;
    ListViewAdapter listAdapter;
    String token = "", refreshToken = "";
    /**
     * Filled from the server in page order; onItemClick uses position to index this list and
     * nameSet.
     */
    ArrayList<String> gcSet = new ArrayList<>();
    ArrayList<String> typeSet = new ArrayList<>();
    ArrayList<String> nameSet = new ArrayList<>();
    ArrayList<String> latSet = new ArrayList<>();
    ArrayList<String> lngSet = new ArrayList<>();
    ArrayList<String> foundSet = new ArrayList<>();
    /**
     * Derived in onPostExecute from the current lat/lng; the adapter reads this list and the
     * direction, needle, name, type and found lists directly, so they are changed only on the UI
     * thread.
     */
    ArrayList<Float> distanceSet = new ArrayList<>();
    ArrayList<String> directionSet = new ArrayList<>();
    ArrayList<String> needleSet = new ArrayList<>();
    int total = 0;
    /**
     * statuscode carries the HTTP status of the latest search as text; the worker sets it and both
     * the catch block and onPostExecute compare it with "200" and "401". url and tokenUrl may be
     * replaced by the staging pair in onCreateView.
     */
    String statuscode = "", url = "https://api.groundspeak.com/v1/geocaches/search", tokenUrl =
            "https://widget-backend.example/apps/widgetv4/redirect.php", urlStaging =
            "https://staging.api.groundspeak.com/v1/geocaches/search", tokenUrlStaging =
            "https://www.widget-backend.example/apps/widgetv4/staging_redirect.php";
    /**
     * If any of these three is true, all cache types are searched, endless scrolling is on and the
     * upgrade button is hidden.
     */
    boolean mIsPremium, mIs24h, mIsAmazon = false;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final static int FINE_LOCATION = 0;
    double lng = 0;
    /**
     * Row count at the last page the scroll listener saw arrive; onPostExecute resets it to 0 on a
     * first load so the count starts again with the new list.
     */
    private int previousTotal = 0; // The total number of items in the dataset
    // after the last load
    private boolean loading = true; // True if we are still waiting for the last page to load
    /**
     * Only incremented by the scroll listener.
     */
    int currentPage = 0;
    boolean restartLoad = false; // a search that pausing cancelled before it delivered

    /**
     * Sets up the views, chooses endpoints and account mode, then either shows the login prompt or
     * starts a load through reloadWidget.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.listfragment, container, false);
        // enable side-menu
        MainActivity.enabeleDrawer(true);

        // This file holds tokens, settings and the cached result list.
        someData = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
        token = someData.getString("accesstoken", "");
        refreshToken = someData.getString("refreshtoken", "");

        // A resource value of "1" switches both the search and the token endpoint, so tokens and
        // searches always go to the same environment.
        if (getResources().getString(R.string.isStaging).equals("1")) {
            url = urlStaging;
            tokenUrl = tokenUrlStaging;
        }

        mIsPremium = someData.getBoolean("isPremium", false);
        mIs24h = someData.getBoolean("is24h", false);
        // Any value other than "0" counts as the Amazon build.
        if (getResources().getString(R.string.isAmazon).equals("0")) {
            mIsAmazon = false;
        } else {
            mIsAmazon = true;
        }

        errorTextView = v.findViewById(R.id.listErrorText);
        list = v.findViewById(R.id.cacheList);
        progressBar = v.findViewById(R.id.listProgressBar);
        moreProgress = v.findViewById(R.id.moreProgressBar);
        login = v.findViewById(R.id.loginList);
        login.setOnClickListener(this);
        more = v.findViewById(R.id.moreList);
        more.setOnClickListener(this);

        // Paid modes get the full list, so the button that opens the purchase screen is hidden.
        if (mIs24h || mIsAmazon || mIsPremium) {
            more.setVisibility(View.GONE);
        }

        if ((getActivity().getActionBar() != null)) {
            getActivity().getActionBar().setTitle(MainActivity.menuItems.get(0));
        }

        // Without a token no location or network work starts; only the login prompt is shown.
        if (token.equals("") || token == null) {
            progressBar.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            errorTextView.setText(getActivity().getResources().getString(R.string.startLogin));
            errorTextView.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);
            errorTextView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            // The reload and map menu only appears for a logged-in user.
            setHasOptionsMenu(true);

            // Free users get one page of 30 rows; only paid modes get more pages while scrolling.
            if (mIsPremium || mIs24h || mIsAmazon) {
                list.setOnScrollListener(new EndlessScrollListener());
            }

            reloadWidget();
        }


        // Checks the stored token again, not the field, before hiding the login button.
        if (!someData.getString("accesstoken", "").equals("")) {
            login.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Requests the next page when the user scrolls near the end. The loading flag blocks new
     * requests until the list has grown past previousTotal, so each page is asked for once.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        EndlessScrollListener() {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // At start loading is true and previousTotal 0, so the first bound page of 30 rows
            // marks the load as done; later a page is counted as arrived only when the item count
            // rises above the last recorded count.
            if (loading && (totalItemCount > previousTotal)) {
                loading = false;
                previousTotal = totalItemCount;
                currentPage++;
            }

            // Triggers when at most 5 rows lie below the visible ones: with 30 rows, 10 visible
            // and the first visible at 15, 20 <= 20 starts a load. If a page adds no rows, loading
            // stays true and no further page is requested.
            if (!loading
                    && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {
                // near the end of the list: load the next page
                moreProgress.setVisibility(View.VISIBLE);
                startLongOperation("more");
                loading = true;
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /**
     * Opens the detail screen for the tapped row, passing its cache code and name from the
     * parallel lists; the transaction is on the back stack so Back returns to the list.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (parent.getId() == R.id.cacheList) {
            MainActivity.showInterstitial(getActivity());
            Fragment myFragment = new ShowCacheFragment();
            Bundle b = new Bundle();
            b.putString(ShowCacheFragment.ARG_GC, gcSet.get(position));
            b.putString(ShowCacheFragment.ARG_NAME, nameSet.get(position));
            myFragment.setArguments(b);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, myFragment,
                    MainActivity.FRAG_TAG_SHOW_CACHE);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Login starts the OAuth activity and finishes the current one; the more button opens
     * BuyFragment with the "premium" argument.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.loginList) {
            Intent i;
            i = new Intent(getActivity(), OAuth.class);
            startActivity(i);
            getActivity().finish();
        }
        if (view.getId() == R.id.moreList) {
            Fragment myFragment = new BuyFragment();
            Bundle b = new Bundle();
            b.putString("ARG_BUY", "premium");
            myFragment.setArguments(b);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, myFragment, MainActivity.FRAG_TAG_PRO);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Connects the search action view to the activity's searchable configuration, so a submitted
     * query goes to the activity registered for searches.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        setSearchTextColour(searchView);
    }

    /**
     * Finds the search text field by the framework's resource name, since SearchView offers no
     * public accessor for it; the custom background is applied only from Lollipop on.
     */
    private void setSearchTextColour(SearchView sv) {
        EditText et = sv.findViewById(sv.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null));
        //Set the text color
        et.setTextColor(ContextCompat.getColor(getContext(), R.color.lime900));
        //Set the background
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            et.setBackgroundResource(R.drawable.suchbg);
        }
        et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Reload repeats the whole location-then-search chain; map replaces this fragment with
     * MapsFragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_reload:
                reloadWidget();
                return true;
            case R.id.action_map:
                showMap();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the list and shows the spinner, then connects a new location client; connect returns
     * at once and the result arrives through onConnected, onConnectionFailed or
     * onConnectionSuspended.
     */
    private void reloadWidget() {
        list.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApiClient.connect();
    }

    private void showMap() {
        Fragment myFragment = new MapsFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, myFragment, MainActivity.FRAG_TAG_MAP);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Shows the login prompt again if no token is held, and restarts a load that onPause
     * interrupted.
     */
    @Override
    public void onResume() {
        if ((getActivity().getActionBar() != null)) {
            getActivity().getActionBar().setTitle(MainActivity.menuItems.get(0));
        }

        if (token.equals("") || token == null) {
            progressBar.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            errorTextView.setText(getActivity().getResources().getString(R.string.startLogin));
            errorTextView.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }

        if (!someData.getString("accesstoken", "").equals("")) {
            login.setVisibility(View.GONE);
        }

        if (restartLoad) {
            restartLoad = false;
            // Restarts with the same kind of load; isMore is set only once doInBackground has run,
            // so a task cancelled before that restarts as a first load.
            startLongOperation(async.isMore ? "more" : "first");
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // A running search is cancelled when the fragment pauses. A cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so no views are touched after pause; one that had
        // not delivered yet starts again in onResume.
        if (async != null) {
            // The status becomes FINISHED only after onPostExecute or onCancelled has run, so a
            // PENDING or RUNNING task marks the load for restart.
            restartLoad = async.getStatus() != AsyncTask.Status.FINISHED;
            async.cancel(true);
        }
        super.onPause();
    }

    // Great-circle distance in km
    public double getDistance(double myLat, double myLng, double yourLat,
                              double yourLng) {
        double R = 6372.797; // mean radius of Earth in km
        double dLat = (yourLat * 0.017453292519943295769236907684886 - myLat
                * 0.017453292519943295769236907684886);
        double dLng = (yourLng * 0.017453292519943295769236907684886 - myLng
                * 0.017453292519943295769236907684886);
        double xHilfsWert = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(myLat * 0.017453292519943295769236907684886) * Math.cos(yourLat * 0.017453292519943295769236907684886) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double yHilfsWert = 2 * Math.atan2(Math.sqrt(xHilfsWert), Math.sqrt(1 - xHilfsWert));

        return R * yHilfsWert;
    }

    // Returns the localized compass direction and its needle key
    public String[] getDirection(double myLat, double myLng, double yourLat,
                                 double yourLng) {
        double dPhi = deg2rad(yourLng) - deg2rad(myLng);
        double qPhi = Math.log(Math.tan((deg2rad(yourLat)) / 2 + Math.PI / 4)
                / Math.tan((deg2rad(myLat)) / 2 + Math.PI / 4));

        // Takes the shorter way round the globe: a difference of 350 degrees becomes -10 degrees.
        if (Math.abs(dPhi) > Math.PI) {
            if (dPhi > 0.0)
                dPhi = -(2.0 * Math.PI - dPhi);
            else
                dPhi = (2.0 * Math.PI + dPhi);
        }

        // Adding 360 before the modulo maps the atan2 range of -180..180 onto 0..360.
        double bearing = (rad2deg(Math.atan2(dPhi, qPhi)) + 360.0) % 360.0;
        // Rounds to the nearest of eight 45-degree sectors: 100 degrees gives 2.22, so 2 and east;
        // 350 degrees gives 7.78, so 8, which falls to the default case and means north like 0.
        int directionInt = (int) Math.round(((bearing % 360) / 45));

        String[] direction = new String[2];
        switch (directionInt) {
            case 1:
                direction[0] = getActivity().getResources().getString(
                        R.string.NE);
                direction[1] = "NE";
                break;
            case 2:
                direction[0] = getActivity().getResources().getString(
                        R.string.E);
                direction[1] = "E";
                break;
            case 3:
                direction[0] = getActivity().getResources().getString(
                        R.string.SE);
                direction[1] = "SE";
                break;
            case 4:
                direction[0] = getActivity().getResources().getString(
                        R.string.S);
                direction[1] = "S";
                break;
            case 5:
                direction[0] = getActivity().getResources().getString(
                        R.string.SW);
                direction[1] = "SW";
                break;
            case 6:
                direction[0] = getActivity().getResources().getString(
                        R.string.W);
                direction[1] = "W";
                break;
            case 7:
                direction[0] = getActivity().getResources().getString(
                        R.string.NW);
                direction[1] = "NW";
                break;
            default:
                direction[0] = getActivity().getResources().getString(
                        R.string.N);
                direction[1] = "N";
                break;
        }

        return direction;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        showError(getResources().getString(R.string.no_location));
    }

    /**
     * Takes one position reading and starts the first page load. Without the permission it asks
     * for it, and onRequestPermissionsResult calls back into this method.
     */
    @Override
    public void onConnected(Bundle arg0) {
        // Get last known recent location. Note that this location could be
        // null if no location has been determined
        // for the device yet - for example, if no other app
        // has previously requested a location.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // getLastLocation may return null; the following getLongitude then throws, and the
                // catch shows the no-permission message instead of loading.
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                lng = mCurrentLocation.getLongitude();
                lat = mCurrentLocation.getLatitude();
                startLongOperation("first");
            } catch (Exception e) {
                showError(getResources().getString(R.string.no_permission));
            }
            // Runs after both success and failure of the reading, so each reloadWidget uses its
            // client for exactly one reading.
            googleApiClient.disconnect(); // needed for this one reading only
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        showError(getResources().getString(R.string.no_location));
    }

    /**
     * On grant this calls onConnected again; the client is still connected because the permission
     * branch did not disconnect it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onConnected(null);
            } else {
                // Permission denied: show an error instead of loading caches
                showError(getResources().getString(R.string.no_permission));
            }
        }
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /**
     * An AsyncTask can run only once, so each load makes a new task and replaces the async
     * reference; without a connection only the error text is shown.
     */
    private void startLongOperation(String type) {
        if (isNetworkAvailable()) {
            async = new LongOperation();
            async.execute(type);
        } else {
            showError(getActivity().getResources().getString(R.string.noconnection));
        }
    }

    /**
     * True if any network reports CONNECTED; a missing service or network array yields false.
     */
    public boolean isNetworkAvailable() {
        boolean available = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
            if (netInfos != null)
                for (NetworkInfo netInfo : netInfos)
                    if (netInfo.getState() == NetworkInfo.State.CONNECTED)
                        available = true;
        }
        return available;
    }

    /**
     * Loads one page of search results: the string argument "more" appends a page, anything else
     * reloads from the first row. Parsing happens in doInBackground, and the shared lists, prefs
     * and views are updated in onPostExecute.
     */
    public class LongOperation extends AsyncTask<String, Integer, String> {

        String longOperationError = "";
        boolean isMore = false;
        /**
         * Set when the task is created on the UI thread, so it is the row count before this page:
         * with 60 rows listed, a "more" task skips 60 and its rows start at index 60.
         */
        int totalbefore = gcSet.size();
        // The page is read into these on the worker thread; onPostExecute joins them to the lists
        // the shown adapter reads, on the UI thread.
        ArrayList<String> pageGc = new ArrayList<>(), pageType = new ArrayList<>(), pageName = new ArrayList<>(),
                pageLat = new ArrayList<>(), pageLng = new ArrayList<>(), pageFound = new ArrayList<>();

        /**
         * Builds the search query from the position, settings and type filter, runs the GET, and
         * parses the JSON array into the page lists; errors leave a message in longOperationError
         * or start a token refresh.
         */
        @Override
        protected String doInBackground(String... strings) {
            if (strings[0].equals("more")) {
                isMore = true;
            }

            // With hide-founds on, caches found or hidden by the stored username are left out of
            // the search.
            boolean mHideFounds = someData.getBoolean("hidefounds", false);
            String mUsername = someData.getString("username", "");
            ArrayList<Integer> types = includeTypes();


            // Example query before types: "location:[48.2,16.37]+radius:100mi"; then "+type:" and
            // a comma list such as "2,3" are appended.
            String searchStringLoc = "location:[" + lat + "," + lng + "]+radius:100mi";
            if (mHideFounds) {
                searchStringLoc += "+foundBy:not" + "(" + mUsername + ")+hiddenBy:not" + "(" + mUsername + ")";
            }

            StringBuilder searchStringTypes = new StringBuilder();
            searchStringTypes.append("+type:");
            for (int i = 0; i < types.size(); i++) {
                searchStringTypes.append(types.get(i));
                if (i != types.size() - 1)
                    searchStringTypes.append(",");
            }

            searchStringLoc += searchStringTypes;

            // The requested fields match the keys the parser reads below; take sets the page size
            // of 30 that the paging offset relies on.
            Uri.Builder builder = Uri.parse(url).buildUpon()
                    .appendQueryParameter("q", searchStringLoc)
                    .appendQueryParameter("fields", "referenceCode,geocacheType,name,postedCoordinates,userData")
                    .appendQueryParameter("lite", "true")
                    .appendQueryParameter("take", String.valueOf(30));

            // Paging offset: a "more" request skips the rows already listed (totalbefore, taken
            // when the task was made), so the first one skips 30, the second 60, and so on, and a
            // reload starts over. totalbefore also marks where the new page starts in the lists.
            if (isMore) {
                builder.appendQueryParameter("skip", String.valueOf(totalbefore));
            }

            Uri myUri = builder.build();


            InputStream is = null;
            statuscode = ""; // a request that fails before its answer leaves no earlier status
            // Read from server
            try {
                URL myUrl = new URL(myUri.toString());
                HttpURLConnection conn = null;


                conn = (HttpURLConnection) myUrl.openConnection();
                conn.setReadTimeout(25000 /* milliseconds */);
                conn.setConnectTimeout(29000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(false);
                // The current token field is sent; after getToken succeeds, the next task picks up
                // the new value from the same field.
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("User-Agent", "GYUserAgentAndroid");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                conn.setUseCaches(false);


                // The status is read before getInputStream, because HttpURLConnection throws on
                // getInputStream for error statuses and the catch block needs the code to detect a
                // 401.
                int statusCode = conn.getResponseCode();
                statuscode = String.valueOf(statusCode);

                is = conn.getInputStream();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                String result = sb.toString();


                // The body must be a JSON array; a missing key in any object throws and drops the
                // whole page, since the catch discards what was parsed only for this task's page
                // lists.
                JSONArray jArray = new JSONArray(result);

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);

                    pageGc.add(json_data.getString("referenceCode"));
                    pageName.add(json_data.getString("name"));

                    JSONObject cacheTypeObject = json_data.getJSONObject("geocacheType");
                    pageType.add(cacheTypeObject.getString("id"));

                    JSONObject coordsObject = json_data.getJSONObject("postedCoordinates");

                    pageLat.add(coordsObject.getString("latitude"));
                    pageLng.add(coordsObject.getString("longitude"));

                    String foundBy;
                    JSONObject userDataObject = json_data.getJSONObject("userData");
                    // A cache counts as found when userData has a foundDate; the flag is kept as
                    // the text "true" or "false".
                    if (userDataObject.has("foundDate")) {
                        foundBy = "true";
                    } else {
                        foundBy = "false";
                    }

                    pageFound.add(foundBy);
                }

            } catch (Exception e) {
                Log.e("logTypeInt", "testing error: " + e.toString());

                // An expired token cancels the latest task, so onCancelled replaces onPostExecute,
                // and a refresh runs that starts a new first load when it succeeds.
                if (statuscode.equals("401")) {
                    async.cancel(true);
                    new getToken().execute("");
                } else {
                    // Any other failure leaves its message for onPostExecute, which shows it and
                    // keeps the earlier rows.
                    longOperationError = getActivity().getResources().getString(R.string.xmlerror);
                }

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignore) {
                    }
                }
            }


            // The result is delivered through the page lists and fields, not the return value.
            return null;
        }

        /**
         * Turns the per-type settings, each defaulting to true, into the numeric type ids for the
         * query; some settings add several ids at once. Free users always search type 2 only.
         */
        private ArrayList<Integer> includeTypes() {
            boolean type2, type3, type8, type137, type6, type4, type1858, type5, type11;

            type2 = someData.getBoolean("type2", true);
            type3 = someData.getBoolean("type3", true);
            type8 = someData.getBoolean("type8", true);
            type137 = someData.getBoolean("type137", true);
            type6 = someData.getBoolean("type6", true);
            type4 = someData.getBoolean("type4", true);
            type1858 = someData.getBoolean("type1858", true);
            type5 = someData.getBoolean("type5", true);
            type11 = someData.getBoolean("type11", true);

            ArrayList<Integer> types = new ArrayList<>();

            if (mIsPremium || mIs24h || mIsAmazon) {
                if (type2) types.add(2);
                if (type3) types.add(3);
                if (type8) {
                    types.add(8);
                    types.add(9);
                    types.add(12);
                    types.add(1304);
                    types.add(373);
                }
                if (type137) types.add(137);
                if (type6) {
                    types.add(6);
                    types.add(13);
                    types.add(453);
                    types.add(3653);
                    types.add(3773);
                    types.add(3774);
                    types.add(4738);
                    types.add(7005);
                }
                if (type4) types.add(4);
                if (type1858) types.add(1858);
                if (type5) types.add(5);
                if (type11) types.add(11);
            } else {
                types.add(2);
            }

            return types;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Checks run in order: a stored error first, then cancellation of the latest task, then
         * merging and display. Only a 200 status shows rows; a 401 starts a refresh, and any other
         * status shows the no-cache or no-position message.
         */
        @Override
        protected void onPostExecute(String result) {
            // OnThreadEnd

            if (!longOperationError.equals("")) {
                showError(longOperationError);
            } else {
                if (async.isCancelled()) {
                    Log.e("GeocachingWidget", "async cancelled");
                } else {
                    // Only a first load resets the lists; "more" appends to them. A failed request
                    // leaves the previous results in place.
                    if (!isMore) {
                        typeSet.clear();
                        gcSet.clear();
                        nameSet.clear();
                        latSet.clear();
                        lngSet.clear();
                        foundSet.clear();
                    }
                    gcSet.addAll(pageGc);
                    typeSet.addAll(pageType);
                    nameSet.addAll(pageName);
                    latSet.addAll(pageLat);
                    lngSet.addAll(pageLng);
                    foundSet.addAll(pageFound);

                    someData = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = someData.edit();
                    editor.remove("total_app");
                    // total_app holds the full row count, which marks how many indexed row keys in
                    // prefs are current, since higher indexes from an earlier, longer list are not
                    // removed.
                    editor.putInt("total_app", gcSet.size());
                    editor.apply();


                    if (gcSet == null) {
                        Log.e("GeocachingWidget", "gcset null");
                        showError(getActivity().getResources().getString(R.string.nocache));
                    } else {
                        if (statuscode.equals("200")) {
                            if (gcSet.size() > 0) {
                                if (!isMore) {
                                    distanceSet.clear();
                                    directionSet.clear();
                                    needleSet.clear();
                                }

                                // count is the first row still lacking derived values: 0 on a
                                // first load, totalbefore on a "more" load, so 30 existing rows
                                // give indexes 30 to 59 for the new page.
                                int count = 0;
                                if (isMore) {
                                    count = totalbefore;
                                }

                                // Distances and directions use the position of this load, so rows
                                // from later pages use the same lat and lng as long as no reload
                                // happened.
                                if (latSet.size() > 0 && lngSet.size() > 0) {
                                    for (int i = count; i < latSet.size(); i++) {
                                        float distance = (float) getDistance(lat, lng, Double.parseDouble(latSet.get(i)), Double.parseDouble(lngSet.get(i)));
                                        distanceSet.add(distance);
                                        String direction = getDirection(lat, lng, Double.parseDouble(latSet.get(i)), Double.parseDouble(lngSet.get(i)))[0];
                                        directionSet.add(direction);
                                        String needle = getDirection(lat, lng, Double.parseDouble(latSet.get(i)), Double.parseDouble(lngSet.get(i)))[1];
                                        needleSet.add(needle);
                                    }
                                }

                                // Stores each new row under its index, such as "gcSetapp_30"; rows
                                // before count keep the values written by earlier loads.
                                for (int i = count; i < gcSet.size(); i++) {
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

                                // The last update time is stored as text in the device's default
                                // date and time format.
                                String datetime = DateFormat.getDateTimeInstance().format(
                                        new Date());
                                editor.putString("lastupdate", datetime).apply();

                                // Only a first load saves the position and binds a new adapter
                                // over the same list objects; a "more" load only needs
                                // notifyDataSetChanged, since the bound adapter already reads
                                // those lists.
                                if (!isMore) {
                                    editor.remove("lat");
                                    editor.remove("lng");
                                    editor.apply();

                                    editor.putFloat("lat", (float) lat);
                                    editor.putFloat("lng", (float) lng);
                                    editor.apply();

                                    listAdapter = new ListViewAdapter(
                                            getActivity(), nameSet, typeSet,
                                            foundSet, directionSet, distanceSet, needleSet);
                                    previousTotal = 0; // the endless scrolling counts anew

                                    list.setItemsCanFocus(false);
                                    list.setAdapter(listAdapter);
                                    list.setOnItemClickListener(ListFragment.this);
                                    list.setVisibility(View.VISIBLE);
                                }
                                listAdapter.notifyDataSetChanged();
                                moreProgress.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                errorTextView.setVisibility(View.GONE);

                            } else {
                                String errStr = getActivity().getResources()
                                        .getString(R.string.nocache);
                                // Both coordinates at 0 means no reading, so that message replaces
                                // the generic no-cache text.
                                if (lat == 0 && lng == 0) {
                                    errStr = getActivity().getResources().getString(
                                            R.string.noposition);
                                }
                                showError(errStr);
                            }
                        } else if (statuscode.equals("401")) {
                            // A 401 seen here is handled as in doInBackground: cancel the latest
                            // task and refresh the tokens.
                            async.cancel(true);
                            new getToken().execute("");
                        } else {
                            Log.e("GeocachingWidget", "gcset <= 0");
                            String errStr = getActivity().getResources().getString(R.string.nocache);
                            if (lat == 0 && lng == 0) {
                                errStr = getActivity().getResources().getString(R.string.noposition);
                            }

                            showError(errStr);
                        }
                    }
                }
            }

        }
    }

    /**
     * Hides the list and both spinners and shows the message; the login button keeps its current
     * visibility.
     */
    public void showError(String errStr) {
        errorTextView.setText(errStr);
        errorTextView.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        moreProgress.setVisibility(View.GONE);
    }

    /**
     * Gets new tokens by sending the refresh token to the backend endpoint, which must answer with
     * a JSON object holding access_token and refresh_token; both go into the fields and prefs. On
     * success a first load starts, so a refresh during a "more" load reloads the list from the
     * top.
     */
    public class getToken extends AsyncTask<String, String, String> {

        boolean error = false;

        @Override
        protected String doInBackground(String... strings) {
            String url;

            Uri.Builder builder = Uri.parse(tokenUrl).buildUpon()
                    .appendQueryParameter("refresh", refreshToken);
            Uri myUri = builder.build();
            url = myUri.toString();

            HttpURLConnection conn = null;
            try {
                URL myUrl = new URL(url);
                conn = (HttpURLConnection) myUrl.openConnection();
                conn.setRequestMethod("GET");

                // Reading the status first lets getInputStream below throw for an error status,
                // which sets the error flag.
                conn.getResponseCode();
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                String result = sb.toString();

                JSONObject json_data = new JSONObject(result);
                token = json_data.getString("access_token");
                refreshToken = json_data.getString("refresh_token");

                SharedPreferences.Editor editor = someData.edit();
                editor.putString("accesstoken", token);
                editor.putString("refreshtoken", refreshToken);
                editor.apply();
            } catch (Exception e) {
                // Any failure, including bad JSON or a missing key, ends in the expired-login
                // message and the login button.
                error = true;
                // the exception message may contain the request URL with the refresh token
                Log.i("GeocachingWidget", e.getClass().getName());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            // Failure asks the user to sign in again; success repeats the search with the new
            // token as a first load.
            if (error) {
                showError(getActivity().getResources().getString(R.string.loginexceeded));
                login.setVisibility(View.VISIBLE);
            } else {
                startLongOperation("first");
            }
        }
    }
}
