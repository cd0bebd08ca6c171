/*
 * Shows the details of one geocache, chosen by the code passed in the fragment arguments, and
 * offers logging, logs, navigation, sharing and a browser link for it. onCreateView loads the
 * stored tokens and display settings, builds the request URL and starts LongOperation.
 * LongOperation fetches the cache as JSON on a background thread, then fills the views, the
 * distance and bearing text and the description WebView on the UI thread. The tasks and the UI
 * code share fields such as url, token, lite, statuscode, hint and the cache coordinates. When a
 * response brings no description and a 401 status, getToken swaps the refresh token for new
 * tokens, saves them and starts LongOperation again.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Fragment for one cache; it listens for clicks on its own hint, log and activity buttons through
 * onClick.
 */
public class ShowCacheFragment extends Fragment implements View.OnClickListener {

	/**
	 * Argument keys; onCreateView reads the ARG_GC and ARG_NAME values, so both should be set
	 * before the fragment is shown.
	 */
	public static final String ARG_GC = "ARG_GC";
	public static final String ARG_NAME = "ARG_NAME";
	public static final String ARG_POS = "SET_POS";

	/**
	 * Base endpoint; onCreateView may swap in the staging base and then appends the gc code once,
	 * giving the full URL that readXml requests.
	 */
	String url = "https://api.groundspeak.com/v1/geocaches/";
	String urlStaging = "https://staging.api.groundspeak.com/v1/geocaches/";

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * The task that is currently loading; onPause cancels it, and the 403 and token paths replace
	 * it with a new instance, because an AsyncTask can be executed only once.
	 */
	LongOperation async;
	/**
	 * Endpoint that getToken calls with the stored refresh token as a query parameter; replaced by
	 * the staging variant when the staging flag is set.
	 */
	String tokenUrl = "https://widget-apps.example/apps/widgetv4/redirect.php";
	String tokenUrlStaging = "https://www.widget-apps.example/apps/widgetv4/staging_redirect.php";

	/**
	 * HTTP status of the last cache request as text; it stays empty until a response arrives, and
	 * onPostExecute treats empty like 404.
	 */
	String statuscode = "";
	String gc, name, type, latString, lngString, direction, found, token,
			needle, refreshToken;

	TextView title, ownerView, fav, directionView;
	TextView latView, lngView;
	ImageView needleView;
	boolean mIs24h, mIsPremium, mIsAmazon;

	Button btnActivty;
	Button btnLogVisit;
	Button btnHint;

	RelativeLayout layout;
	ProgressBar progressbar;
	ImageView difficultyView;
	ImageView terrainView;
	ImageView sizeView;
	ImageView typeImg;
	ImageView foundImg;

	View rootView;

	/**
	 * Hint from the last parsed response, shown in a toast; while it is empty the hint button is
	 * disabled.
	 */
	String hint = "";

	/**
	 * Private preferences file named by filename; it holds the tokens, display settings,
	 * membership, unit and the last own position.
	 */
	SharedPreferences someData;

	public static String filename = "MySharedString";
	/**
	 * Kilometres from getDistance, kept as a float.
	 */
	float distance = 0;
	boolean degrees = false;
	/**
	 * Posted cache coordinates, left at 0 until a 200 response is parsed; the navigation menu
	 * passes them on as they are.
	 */
	double cacheLat = 0;
	double cacheLng = 0;
	/**
	 * Set to true after a 403 response; it is sent as the lite query parameter and disables the
	 * activity and hint buttons.
	 */
	boolean lite;
	/**
	 * Keeps the gc code from being appended a second time if onCreateView runs again on the same
	 * instance, for example when the fragment comes back from the back stack with its fields
	 * intact.
	 */
	boolean urlAdded = false;

	/**
	 * Swaps the stored refresh token for a new access and refresh token pair, then restarts the
	 * cache request with them.
	 */
	public class getToken extends AsyncTask<String, String, String> {

		/**
		 * Written on the background thread and read in onPostExecute, which runs on the UI thread
		 * after doInBackground returns.
		 */
		boolean error = false;

		@Override
		protected String doInBackground(String... args) {

			// Uri.Builder encodes the refresh token as a query parameter.
			Uri builtURL = Uri.parse(tokenUrl).buildUpon()
					.appendQueryParameter("refresh", refreshToken).build();

			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(builtURL.toString());
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");

				// Sends the request; for a status of 400 or above, getInputStream below throws, so
				// the error path is taken.
				urlConnection.getResponseCode();

				InputStream inputStream = urlConnection.getInputStream();
				// The reader has a buffer of 8 characters; the loop reads the whole body line by
				// line.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				final String jsonStr = sb.toString();
				final JSONObject json_data = new JSONObject(jsonStr);

				// Both keys must be present, or getString throws and error is set; the access
				// token field is updated before the refresh token is read.
				token = json_data.getString("access_token");
				refreshToken = json_data.getString("refresh_token");
				SharedPreferences.Editor editor = someData.edit();
				editor.putString("accesstoken", token);
				editor.putString("refreshtoken", refreshToken);
				// apply saves to disk asynchronously, while the fields already hold the new values
				// for the next request.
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

		protected void onPostExecute(String result) {
			// On failure the details WebView shows the login message on a lime background instead
			// of a description.
			if (error) {
				WebView view = rootView.findViewById(R.id.details);
				view.getSettings();
				view.setBackgroundColor(ContextCompat.getColor(getContext(),
						R.color.lime50));
				view.loadDataWithBaseURL("",
						"<html><header><style type=\"text/css\">img {max-width: 100%;}</style></head><body>"
								+ getResources()
										.getString(R.string.loginexceeded_long)

								+ "</body></html>", "text/html", "UTF-8", "");
			} else {
				// A fresh LongOperation uses the token field just updated in doInBackground.
				async = new LongOperation();
				async.execute("");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.showcachefragment, container,
				false);

		// getArguments must not be null here, and gc ends up appended to the request URL.
		gc = getArguments().getString(ARG_GC);
		name = getArguments().getString(ARG_NAME);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
		
		someData = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
		// Empty defaults mean no login has been stored yet.
		token = someData.getString("accesstoken", "");
		refreshToken = someData.getString("refreshtoken", "");
		degrees = someData.getBoolean("degrees", false);
		mIsPremium = someData.getBoolean("isPremium", false);
		mIs24h = someData.getBoolean("is24h", false);

		// Any resource value other than "0" counts as true.
		if ((getResources().getString(R.string.isAmazon).equals("0"))) {
			mIsAmazon = false;
		} else {
			mIsAmazon = true;
		}

		// Without a token the list fragment replaces this one; the views are still bound below,
		// but no request is started because the network branch checks the token again.
		if (token.equals("")) {
			ListFragment fragment = new ListFragment();
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment).commit();
		}

		// The staging swap has to happen before gc is appended, so that the cache code ends up on
		// the staging base.
		if ((getResources().getString(R.string.isStaging).equals("1"))) {
			url = urlStaging;
			tokenUrl = tokenUrlStaging;
		}
		
		if (!urlAdded) {
			url = url + gc;
			urlAdded = true;
		}

		layout = rootView.findViewById(R.id.layout);
		progressbar = rootView.findViewById(R.id.progressBar);
		btnActivty = rootView.findViewById(R.id.btn_activity);
		btnLogVisit = rootView.findViewById(R.id.btn_log);
		btnHint = rootView.findViewById(R.id.btn_hint);
		btnActivty.setOnClickListener(this);
		btnLogVisit.setOnClickListener(this);
		btnHint.setOnClickListener(this);

		title = rootView.findViewById(R.id.title);
		ownerView = rootView.findViewById(R.id.owner);
		fav = rootView.findViewById(R.id.fav);

		latView = rootView.findViewById(R.id.lat);
		lngView = rootView.findViewById(R.id.lng);
		directionView = rootView.findViewById(R.id.direction);
		typeImg = rootView.findViewById(R.id.type);
		foundImg = rootView.findViewById(R.id.found);
		needleView = rootView.findViewById(R.id.needle);

		difficultyView = rootView.findViewById(R.id.difficulty);
		terrainView = rootView.findViewById(R.id.terrain);
		sizeView = rootView.findViewById(R.id.size);

		// Offline, a toast is shown and the screen is left at once; online, the request starts
		// only when a token exists.
		if (isNetworkAvailable()) {
			if (!token.equals("")) {
				async = new LongOperation();
				async.execute("");
			}
		} else {
			Toast.makeText(getActivity(),
					getActivity().getResources().getString(R.string.noconnection), Toast.LENGTH_SHORT).show();
			getActivity().onBackPressed();
		}

		// The drawer is turned off while details are shown, and the up arrow is enabled; a tap on
		// it reaches onOptionsItemSelected as android.R.id.home.
		MainActivity.enabeleDrawer(false);
		setHasOptionsMenu(true);

		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

		return rootView;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {

		case R.id.btn_hint:
			// Shows the hint text as it was received; the button is disabled when the hint is
			// empty or lite is set.
			Toast.makeText(getActivity(), hint, Toast.LENGTH_LONG).show();
			
			Bundle bundlehint = new Bundle();
			bundlehint.putString(FirebaseAnalytics.Param.ITEM_ID, "ui_action");
			bundlehint.putString(FirebaseAnalytics.Param.ITEM_NAME, "showcache");
			bundlehint.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "showed_hint");
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundlehint);
			
			break;

		case R.id.btn_log:
			// Each button swaps the content frame for a fragment that gets the same gc and name,
			// and adds the swap to the back stack so that Back returns here.
			Fragment postFragment = new PostLogFragment();
			Bundle bundlePostLog = new Bundle();
			bundlePostLog.putString(PostLogFragment.ARG_GC, gc);
			bundlePostLog.putString(PostLogFragment.ARG_NAME, name);
			postFragment.setArguments(bundlePostLog);
			FragmentTransaction transactionPostLog = getFragmentManager()
					.beginTransaction();
			transactionPostLog.replace(R.id.content_frame, postFragment,
					MainActivity.FRAG_TAG_POSTLOG);
			transactionPostLog.addToBackStack(null);
			transactionPostLog.commit();
			break;

		case R.id.btn_activity:
			Fragment fragmentLogs = new LogsFragment();
			Bundle bundleLogs = new Bundle();
			bundleLogs.putString(LogsFragment.ARG_GC, gc);
			bundleLogs.putString(LogsFragment.ARG_NAME, name);
			fragmentLogs.setArguments(bundleLogs);
			FragmentTransaction transactionLogs = getFragmentManager()
					.beginTransaction();
			transactionLogs.replace(R.id.content_frame, fragmentLogs,
					MainActivity.FRAG_TAG_LOGS);
			transactionLogs.addToBackStack(null);
			transactionLogs.commit();
			break;

		default:
			break;
		}
	}

	// Great-circle distance in kilometres
	public double getDistance(double lat1, double lon1, double lat2, double lon2) {
		// Haversine formula with a mean Earth radius in km; for example, from (0, 0) to (0, 1)
		// dLon is 0.017453 rad, a is 7.615e-5, c is 0.017453 and the result is about 111.23 km.
		double R = 6372.797;
		double dLat = ((lat2 - lat1) * Math.PI) / 180;
		double dLon = ((lon2 - lon1) * Math.PI) / 180;
		double a = ((Math.sin(dLat / 2)) * (Math.sin(dLat / 2)))
				+ (((Math.cos((lat1 * Math.PI) / 180))
						* (Math.cos((lat2 * Math.PI) / 180)))
						* (Math.sin(dLon / 2)) * (Math.sin(dLon / 2)));
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return R * c;
	}

	/**
	 * Rhumb-line bearing from the own position to the cache, sorted into eight compass sectors;
	 * index 0 holds the localized label and index 1 the code that picks the needle image.
	 */
	public String[] getDirection(double myLat, double myLon, double cacheLat, double cacheLon) {

		String[] info = new String[2];
		double latRad1 = deg2rad(myLat);
		double latRad2 = deg2rad(cacheLat);
		double lonRad1 = deg2rad(myLon);
		double lonRad2 = deg2rad(cacheLon);

		double dLon = lonRad2 - lonRad1;
		// Difference of Mercator-projected latitudes, ln(tan(lat/2 + pi/4)), which gives a
		// constant-heading bearing.
		double dPhi =
				Math.log(Math.tan(latRad2 / 2 + Math.PI / 4) /
						Math.tan(latRad1 / 2 + Math.PI / 4));
		// Takes the shorter way across the antimeridian; a difference of +350 degrees becomes -10
		// degrees.
		if (Math.abs(dLon) > Math.PI)
			dLon = dLon > 0 ? -(2 * Math.PI - dLon) : (2 * Math.PI + dLon);
		// atan2 returns -180 to 180 degrees; adding 360 and taking the remainder maps this to 0 up
		// to but not including 360.
		double brng = (rad2deg(Math.atan2(dLon, dPhi)) + 360) % 360;

		// Each sector spans 45 degrees around its direction; 100 degrees rounds to 2 (E), and 350
		// degrees gives 7.78, which rounds to 8, so case 8 repeats north.
		switch ((int) Math.round(brng / 45)) {
		case 0:
			info[0] = getActivity().getResources().getString(R.string.N);
			info[1] = "N";
			break;
		case 1:
			info[0] = getActivity().getResources().getString(R.string.NE);
			info[1] = "NE";
			break;
		case 2:
			info[0] = getActivity().getResources().getString(R.string.E);
			info[1] = "E";
			break;
		case 3:
			info[0] = getActivity().getResources().getString(R.string.SE);
			info[1] = "SE";
			break;
		case 4:
			info[0] = getActivity().getResources().getString(R.string.S);
			info[1] = "S";
			break;
		case 5:
			info[0] = getActivity().getResources().getString(R.string.SW);
			info[1] = "SW";
			break;
		case 6:
			info[0] = getActivity().getResources().getString(R.string.W);
			info[1] = "W";
			break;
		case 7:
			info[0] = getActivity().getResources().getString(R.string.NW);
			info[1] = "NW";
			break;
		case 8:
			info[0] = getActivity().getResources().getString(R.string.N);
			info[1] = "N";
			break;
		}
		return info;
	}

	/**
	 * Finds a drawable by name at runtime; getIdentifier returns 0 when no drawable has that name.
	 */
	private int getDrawableIdentifier(Context context, String drawableName)
			throws Exception {

		return context.getResources().getIdentifier(drawableName,
				"drawable", context.getPackageName());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu holds the link, navigation and share items handled below.
		inflater.inflate(R.menu.caches, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			getActivity().onBackPressed();
			return true;
			
		// Each item is handled here and returns true; anything else goes to the superclass.
		case R.id.action_link:
			openLink();
			return true;
			
		case R.id.action_navigation:
			// The navigation screen gets the coordinates and name of the loaded cache and adds
			// itself to the back stack.
			Fragment navigationFragment = new NavigationFragment();
			Bundle bundleNavi = new Bundle();
			bundleNavi.putDouble(NavigationFragment.ARG_LAT, cacheLat);
			bundleNavi.putDouble(NavigationFragment.ARG_LNG, cacheLng);
			bundleNavi.putString(NavigationFragment.ARG_NAME, name);
			navigationFragment.setArguments(bundleNavi);
			FragmentTransaction transactionNavi = getFragmentManager()
					.beginTransaction();
			transactionNavi.replace(R.id.content_frame, navigationFragment,
					MainActivity.FRAG_TAG_POSTLOG);
			transactionNavi.addToBackStack(null);
			transactionNavi.commit();
			return true;
			
		case R.id.action_share:
			shareCache();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);

		}
	}

	private void openLink() {

		// The cache page opens only when the stored membership value is "3"; any other value shows
		// an info dialog instead.
		if (someData.getString("membership", "").equals("3")) {
			// Short link built from the gc code and opened with any app that handles ACTION_VIEW.
			Uri uri = Uri.parse("http://coord.info/" + gc);
			Intent intentShare = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intentShare);

			Bundle bundlelink = new Bundle();
			bundlelink
					.putString(FirebaseAnalytics.Param.ITEM_ID, "ui_action");
			bundlelink.putString(FirebaseAnalytics.Param.ITEM_NAME,
					"showcache");
			bundlelink.putString(FirebaseAnalytics.Param.CONTENT_TYPE,
					"opened-gc.com");
			mFirebaseAnalytics.logEvent(
					FirebaseAnalytics.Event.SELECT_CONTENT, bundlelink);

		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(R.string.basiclink).setTitle(
					R.string.basiclinktitle);
			builder.setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The dialog's only button just closes it.
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void shareCache() {

		// Plain-text share through a chooser; the share_text format receives the name, the gc code
		// and the app name in that order.
		Intent intentShare = new Intent(android.content.Intent.ACTION_SEND);
		intentShare.setType("text/plain");
		intentShare.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.share_subject));
		intentShare.putExtra(android.content.Intent.EXTRA_TEXT,
				String.format(getResources().getString(R.string.share_text),
						name, gc, getResources().getString(R.string.app_name)));
		startActivity(Intent.createChooser(intentShare, getResources()
				.getString(R.string.share_choose)));

		Bundle bundleShare = new Bundle();
		bundleShare.putString(FirebaseAnalytics.Param.ITEM_ID, "ui_action");
		bundleShare.putString(FirebaseAnalytics.Param.ITEM_NAME, "showcache");
		bundleShare.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shared_cache");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,
				bundleShare);
	}

	/**
	 * True as soon as any network reports CONNECTED; a missing manager or network list gives
	 * false.
	 */
	public boolean isNetworkAvailable() {

		final ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
			if (netInfo != null) {
				for (NetworkInfo idx : netInfo) {
					if (idx.getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Turns a decimal degree string into hemisphere, whole degrees and decimal minutes; input that
	 * already holds a hemisphere letter comes back unchanged.
	 */
	private String positionDegrees(String input, boolean nS) {
		String output = input;
		if (!input.contains("N") && !input.contains("S")
				&& !input.contains("E") && !input.contains("W")) {
			double dcoord = Double.parseDouble(input);
			char hemi;
			if (nS)
				hemi = dcoord >= 0 ? 'N' : 'S';
			else
				hemi = dcoord >= 0 ? 'E' : 'W';
			// For 48.2082 with nS true: hemisphere N, 48 degrees, and 0.2082 * 60 = 12.492
			// minutes, cut (not rounded) to three decimals, giving "N 48° 12.492".
			int deg = (int) Math.floor(Math.abs(dcoord));
			double min = Math.floor((Math.abs(dcoord) % 1) * 60 * 1000) / 1000;
			// %06.3f zero-pads the minutes to width 6 (5.12 becomes 05.120); without a Locale the
			// decimal separator follows the default locale.
			output = String.format("%s %02d\u00b0 %06.3f", hemi, deg, min);
		}
		return output;
	}

	/**
	 * Cancels the running load, so its onPostExecute does not touch views after the fragment has
	 * paused; a cancelled AsyncTask gets onCancelled instead.
	 */
	@Override
	public void onPause() {
		if (async != null)
			async.cancel(true);
		super.onPause();
	}

	/**
	 * Loads one cache on a background thread and binds the result to the views in onPostExecute.
	 */
	public class LongOperation extends AsyncTask<String, Integer, String> {

		/**
		 * Defaults that remain when no 200 body was parsed; terrain "0" and size "6" then form the
		 * drawable names stars0 and size6.
		 */
		String owner, favorites, shortdesc, longdesc = "", terrain = "0", difficulty,
				size = "6";
		StringBuilder fullUrl;
		boolean failed = false; // onPostExecute goes back, on the UI thread

		@Override
		protected String doInBackground(String... params) {

			// Passes the fragment's lite flag, which is fixed for this run even if a 403 changes
			// the field.
			readXml(lite);
			return null;
		}

		private void readXml(boolean lite) {

			InputStream inputStream = null;
			
			// The fields parameter names the JSON properties parsed below, and lite is sent as
			// "true" or "false".
			Uri builtUri = Uri.parse(url).buildUpon()
					.appendQueryParameter("fields",
							"name,geocacheType,postedCoordinates,ownerAlias,favoritePoints,difficulty,terrain,geocacheSize,userData,shortDescription,longDescription,hints")
					.appendQueryParameter("lite", lite ? "true" : "false").build();

			try {
				URL url = new URL(builtUri.toString());
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				// Timeouts are in milliseconds.
				urlConnection.setReadTimeout(25000);
				urlConnection.setConnectTimeout(29000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(false);
				// Bearer token from preferences or from the last getToken run.
				urlConnection.setRequestProperty("Authorization", "Bearer "
						+ token);
				urlConnection.setRequestProperty("User-Agent",
						"GYUserAgentAndroid");
				urlConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				urlConnection.setUseCaches(false);

				// getResponseCode sends the request; the status goes into the shared field that
				// onPostExecute checks.
				statuscode = String.valueOf(urlConnection.getResponseCode());

				// Forbidden: retry the request in lite mode, once
				if (statuscode.equals("403") && !lite) {
					// Sets the outer field, not the parameter; cancelling async (this task) stops
					// its onPostExecute, so only the new lite task updates the views.
					ShowCacheFragment.this.lite = true;
					async.cancel(true);
					async = new LongOperation();
					async.execute("");
				}
				
				// The body is parsed only for 200; any other status leaves the fields at their
				// defaults without an exception.
				if (statuscode.equals("200")) {
				inputStream = urlConnection.getInputStream();
				
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				String jsonStr = sb.toString();
				JSONObject json_data = new JSONObject(jsonStr);

				JSONObject typeObject = json_data.getJSONObject("geocacheType");
				type = typeObject.getString("id");
				name = json_data.getString("name");

				JSONObject postedCoordinates = json_data
						.getJSONObject("postedCoordinates");
				cacheLat = Double.parseDouble(postedCoordinates
						.getString("latitude"));
				cacheLng = Double.parseDouble(postedCoordinates
						.getString("longitude"));

				owner = json_data.getString("ownerAlias");
				favorites = json_data.getString("favoritePoints");

				// Turns the rating into a drawable suffix by removing dots and zeros: "2.5" gives
				// "25" and "2.0" gives "2", used later as stars25 or stars2.
				difficulty = json_data.getString("difficulty").replace(".", "")
						.replace("0", "");
				terrain = json_data.getString("terrain").replace(".", "")
						.replace("0", "");

				JSONObject geocacheSize = json_data
						.getJSONObject("geocacheSize");
				size = geocacheSize.getString("id");

				JSONObject userData = json_data.getJSONObject("userData");
				// Marked found only when userData contains a foundDate key.
				found = "false";
				if (userData.has("foundDate")) {
					found = "true";
				}

				shortdesc = json_data.getString("shortDescription");
				longdesc = json_data.getString("longDescription");

				// Writes the fragment's hint field directly, so the hint button reads it.
				hint = json_data.getString("hints");
				}
			} catch (Exception e) {
				// Any failure, including a missing JSON key, is logged, reported to analytics with
				// its cause and sets failed.
				Log.e("GeocachingWidget", "testing error: " + e.toString());
				
				Bundle bundleErr = new Bundle();
				bundleErr
						.putString(FirebaseAnalytics.Param.ITEM_ID, "error");
				bundleErr.putString(FirebaseAnalytics.Param.ITEM_NAME,
						"showcache_xmlerror");
				bundleErr.putString(FirebaseAnalytics.Param.CONTENT_TYPE,
						e.getCause() != null ? e.getCause().toString() : e.toString());
				mFirebaseAnalytics.logEvent(
						FirebaseAnalytics.Event.SELECT_CONTENT, bundleErr);

				failed = true;
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException ignored) {
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress bar is hidden again only on the path that shows details.
			progressbar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			if (failed) {
				getActivity().onBackPressed();
			} else if (statuscode.equals("404")
					|| statuscode.equals("") || statuscode == null) {
				Toast.makeText(
						getActivity(),
						getActivity().getResources().getString(
								R.string.nogcfound), Toast.LENGTH_LONG).show();
				ListFragment fragment = new ListFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_frame, fragment)
						.commit();
			} else {
				getActivity().getActionBar().setTitle(name);

				// Type ids in this list load the drawable "type" plus the id; any other id, or an
				// exception during the lookup, falls back to type8.
				if (Arrays.asList("2", "3", "4", "5", "6", "8", "11", "13", "137", "453", "1858")
						.contains(type)) {
					try {
						typeImg.setImageResource(getDrawableIdentifier(
								getActivity(), "type" + type));
					} catch (Exception e) {
						typeImg.setImageResource(R.drawable.type8);
					}
				} else {
					typeImg.setImageResource(R.drawable.type8);
				}

				// found is null when no body was parsed, and then the icon's visibility stays as
				// it is.
				if (found != null) {
					if (found.equals("true")) {
						foundImg.setVisibility(View.VISIBLE);
					} else {
						foundImg.setVisibility(View.GONE);
					}
				}

				title.setText(name);
				if (owner == null)
					owner = "";
				// Shows "owner (gc code)", with an empty owner when none was parsed.
				ownerView.setText(owner + " (" + gc + ")");
				fav.setText(favorites);

				// Coordinates are shown as decimal strings, or in degrees and minutes when degrees
				// is set.
				latString = String.valueOf(cacheLat);
				lngString = String.valueOf(cacheLng);
				String lat = latString;
				String lng = lngString;

				if (degrees) {
					lat = positionDegrees(latString, true);
					lng = positionDegrees(lngString, false);
				}

				latView.setText(lat);
				lngView.setText(lng);

				// The last own position is stored as floats and reads as 0, 0 when nothing was
				// saved.
				double myLat = someData.getFloat("lat", 0);
				double myLng = someData.getFloat("lng", 0);

				// The N case leaves the needle image unchanged; every other sector sets its
				// matching drawable.
				needle = getDirection(myLat, myLng, cacheLat, cacheLng)[1];

				switch (needle) {
				case "N":
					break;
				case "NE":
					needleView.setImageResource(R.drawable.needleno);
					break;
				case "E":
					needleView.setImageResource(R.drawable.needleo);
					break;
				case "SE":
					needleView.setImageResource(R.drawable.needleso);
					break;
				case "S":
					needleView.setImageResource(R.drawable.needles);
					break;
				case "SW":
					needleView.setImageResource(R.drawable.needlesw);
					break;
				case "W":
					needleView.setImageResource(R.drawable.needlew);
					break;
				case "NW":
					needleView.setImageResource(R.drawable.needlenw);
					break;
				}

				// Multiplying by 100 and dividing by scale cancel out; for example 0.35 km becomes
				// 0.35 * 100000 / 100 = 350 m.
				int scale = 100;
				String distanceTxt;

				int unit = someData.getInt("unit", 0);
				distance = (float) getDistance(myLat, myLng, cacheLat,
						cacheLng);

				// Unit 1 is imperial; below 0.189 mi feet are shown, so 0.25 km becomes 0.1553 mi
				// and then about 820 ft; any other unit value is metric.
				if (unit == 1) {
					if ((distance * 0.621371192) < 0.189) {
						distanceTxt = String.format(Locale.getDefault(),
								"%.0f", 5280 * ((distance * 0.621371192)))
								+ " " + "ft";
					} else {
						distanceTxt = String.format(Locale.getDefault(),
								"%.2f", ((distance * 100 * 0.621371192) / scale))
								+ " " + "mi";
					}
				} else {
					if (distance < 1) {
						distanceTxt = String.format(Locale.getDefault(),
								"%.0f", ((distance * 100000) / scale)) + " "
								+ "m";
					} else {
						distanceTxt = String.format(Locale.getDefault(),
								"%.2f", ((distance * 100) / scale)) + " "
								+ "km";
					}
				}

				// Calls getDirection again, this time for the localized label in index 0.
				direction = getDirection(myLat, myLng, cacheLat, cacheLng)[0];
				directionView.setText(direction + " " + distanceTxt);

				// Builds names such as stars25 or size2; an exception sets all three images to
				// their defaults.
				try {
					difficultyView.setImageResource(getDrawableIdentifier(
							getActivity(), "stars" + difficulty));
					terrainView.setImageResource(getDrawableIdentifier(
							getActivity(), "stars" + terrain));
					sizeView.setImageResource(getDrawableIdentifier(
							getActivity(), "size" + size));
				} catch (Exception e) {
					difficultyView.setImageResource(R.drawable.stars0);
					terrainView.setImageResource(R.drawable.stars0);
					sizeView.setImageResource(R.drawable.size6);
				}

				progressbar.setVisibility(View.GONE);

				// The activity button is usable only when lite is off; the hint button also needs
				// a non-empty hint.
				if (lite) {
					btnActivty.setEnabled(false);
				} else {
					btnActivty.setEnabled(true);
				}

				if (hint.equals("") || lite) {
					btnHint.setEnabled(false);
				} else {
					btnHint.setEnabled(true);
				}

				layout.setVisibility(View.VISIBLE);

				// Treats a description as missing when it is null, empty or the text "null", which
				// org.json's getString returns for a JSON null.
				if ((shortdesc == null || shortdesc.equals("") || shortdesc
						.equals("null"))
						&& (longdesc == null || longdesc.equals("") || longdesc
								.equals("null"))) {

					// On 401 the text stays empty, so the WebView is blank until the token refresh
					// reloads the cache.
					String text = "";

					// Unauthorized: refresh the access token and reload
					if (statuscode.equals("401")) {
						async.cancel(true);
						getToken token = new getToken();
						token.execute("");
					} else {
						// In lite mode the limit message is shown, otherwise a generic error.
						text = lite ? getResources().getString(
								R.string.limitexceed) : getResources()
								.getString(R.string.detailserror);
					}

					WebView view = rootView.findViewById(R.id.details);
					view.getSettings();
					view.setBackgroundColor(ContextCompat.getColor(
							getContext(), R.color.lime50));
					view.loadDataWithBaseURL(
							"",
							"<html><head><style type=\"text/css\">img {max-width: 100%;}</style></head><body>"
									+ text + "</body></html>", "text/html",
							"UTF-8", "");
				} else {

					// A non-empty short description is set off from the long one by two line
					// breaks.
					if (shortdesc != null && !shortdesc.equals(""))
						shortdesc = shortdesc + "<br>" + "<br>";
					else
						shortdesc = "";

					String output = shortdesc + longdesc;

					WebView view = rootView.findViewById(R.id.details);
					// From Lollipop on, mixed content is allowed so http images load in the page;
					// JavaScript and DOM storage are enabled for the description HTML.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						view.getSettings()
								.setMixedContentMode(
										WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
					}
					view.getSettings().setJavaScriptEnabled(true);
					view.getSettings().setLoadsImagesAutomatically(true);
					view.getSettings().setDomStorageEnabled(true);
					view.setBackgroundColor(ContextCompat.getColor(
							getContext(), R.color.lime50));
					view.loadDataWithBaseURL(null,
							"<html><head><style type=\"text/css\">img {max-width: 100%;}</style></head><body>"
									+ output + "</body></html>",
							"text/html", "UTF-8", null);

				}
			}
		}
	}
	/**
	 * Degrees to radians; 180 becomes pi.
	 */
	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
}
