/*
 * Runs the sign-in round trip over two launches of the same activity. Started without intent data,
 * it opens the authorization page in a browser. Started with a data URI, it stores the token and
 * refresh values from the query in the shared preferences and runs getUserName. That task fetches
 * the user profile with the stored token, saves the username and membership level, and logs the
 * outcome to Firebase Analytics. It then asks all placed WidgetProvider widgets to update and
 * opens the home screen and MainActivity; a string resource picks staging or live endpoints before
 * either path runs.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class OAuth extends Activity {
    /**
     * Static and not final, so the staging switch in onCreate replaces it for the rest of the
     * process.
     */
    private static String OAUTH_URL = "https://www.geocaching.com/oauth/authorize.aspx?client_id=YOUR_CLIENT_ID&response_type=code&scope=*&redirect_uri=https://cachewidget.example/apps/widgetv4/redirect.php";
    String getUserUrl = "https://api.groundspeak.com/v1/users/me";
    private static final String OAUTH_URL_STAGING = "https://staging.geocaching.com/oauth/authorize.aspx?client_id=YOUR_STAGING_CLIENT_ID&response_type=code&scope=*&redirect_uri=https://www.cachewidget.example/apps/widgetv4/staging_redirect.php";
    String getUserStagingUrl = "https://staging.api.groundspeak.com/v1/users/me";
    private FirebaseAnalytics mFirebaseAnalytics;
    SharedPreferences someData;
    public static String filename = "MySharedString";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // A value of "1" in the isStaging resource switches both the authorization page and the
        // profile endpoint to staging.
        if (getResources().getString(R.string.isStaging).equals("1")) {
            OAUTH_URL = OAUTH_URL_STAGING;
            getUserUrl = getUserStagingUrl;
        }

        // No data means a fresh start: only the browser is opened; a later launch that carries
        // data takes the else branch.
        if (this.getIntent().getData() == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(OAuth.OAUTH_URL));
            startActivity(intent);
        } else {
            final Uri uri = this.getIntent().getData();
            // getQueryParameter returns null for a missing parameter; the values are stored under
            // accesstoken and refreshtoken.
            final String accessToken = uri.getQueryParameter("token");
            final String accessSecret = uri.getQueryParameter("refresh");

            someData = getSharedPreferences(filename, MODE_PRIVATE);

            SharedPreferences.Editor editor = someData.edit();

            editor.putString("accesstoken", accessToken);
            editor.putString("refreshtoken", accessSecret);

            // apply writes to disk later but updates the in-memory values at once, so the task
            // started next already reads the new token.
            editor.apply();

            new getUserName().execute("");
        }
    }


    /**
     * Runs the profile request off the main thread; error carries the outcome to onPostExecute,
     * which goes on to the widget update and navigation either way.
     */
    public class getUserName extends AsyncTask<String, String, String> {
        boolean error = false;

        @Override
        protected String doInBackground(String... params) {
                String accesstoken = someData.getString("accesstoken", "");

                Uri.Builder builderUri = Uri.parse(OAuth.this.getUserUrl).buildUpon();
                // Requests only the two fields read back from the JSON below.
                builderUri.appendQueryParameter("fields", "username,membershipLevelId");
                Uri usernameUri = builderUri.build();
                HttpURLConnection usernameHc = null;
                try {
                    URL usernameUrl = new URL(usernameUri.toString());
                    usernameHc = (HttpURLConnection) usernameUrl.openConnection();
                    usernameHc.setRequestMethod("GET");
                    usernameHc.setRequestProperty("Authorization", "Bearer " + accesstoken);

                    // Sends the request; for an error status getInputStream throws, which ends in
                    // the catch.
                    usernameHc.getResponseCode();

                    InputStream userInput = usernameHc.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(userInput, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    String result = sb.toString();

                    // getString throws if either field is missing, so a partial reply is also
                    // treated as an error; the membership level is stored as text.
                    JSONObject json = new JSONObject(result);
                    String username = json.getString("username");
                    String memberjson = json.getString("membershipLevelId");

                    SharedPreferences.Editor editor = someData.edit();
                    editor.putString("username", username);
                    editor.putString("membership", memberjson);
                    editor.apply();

                    Bundle bundleLogin = new Bundle();
                    bundleLogin.putString(FirebaseAnalytics.Param.ITEM_ID, "membership login");
                    bundleLogin.putString(FirebaseAnalytics.Param.ITEM_NAME, "membership " + memberjson);
                    bundleLogin.putString(FirebaseAnalytics.Param.CONTENT_TYPE, memberjson);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleLogin);
                } catch (Exception e) {
                    // The analytics event carries the exception's cause if there is one, else the
                    // exception itself.
                    error = true;
                    Bundle bundleError = new Bundle();
                    bundleError.putString(FirebaseAnalytics.Param.ITEM_ID, "error");
                    bundleError.putString(FirebaseAnalytics.Param.ITEM_NAME, "error_final_token-username");
                    bundleError.putString(FirebaseAnalytics.Param.CONTENT_TYPE,
                            e.getCause() != null ? e.getCause().toString() : e.toString());
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleError);
                } finally {
                    if (usernameHc != null) {
                        usernameHc.disconnect();
                    }
                }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // On error only the toast is added; the widgets are still updated and the screens
            // still change.
            if (error) {
                Toast.makeText(OAuth.this, OAuth.this.getResources().getString(R.string.loginerror),
                        Toast.LENGTH_LONG).show();
            }


            // Sends an update broadcast to WidgetProvider with the ids of all its placed widgets
            // and the clickrefresh extra.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
            ComponentName componentName = new ComponentName(getApplication(), WidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            Intent intentUpdate = new Intent(OAuth.this, WidgetProvider.class);
            intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intentUpdate.putExtra("clickrefresh", "clicked");

            sendBroadcast(intentUpdate);

            super.onPostExecute(s);

            // Opens the home screen, then MainActivity with the settings extra on top, and
            // finishes this activity so it is not left in the back stack.
            Intent intentHome = new Intent(Intent.ACTION_MAIN);
            intentHome.addCategory(Intent.CATEGORY_HOME);
            intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentHome);

            Intent main = new Intent(OAuth.this, MainActivity.class);
            main.putExtra("settings", "settings");
            startActivity(main);
            OAuth.this.finish();
        }
    }
}
