/*
 * Lets the user log a visit to one geocache and posts it as JSON to the web API. onCreateView
 * reads the cache code, name and stored access token, locks the drawer and shows the up arrow. A
 * send click checks for a connected network, shows the progress bar, disables the button and
 * starts LongOperation with the log type id and the text. The background step stores the HTTP
 * status in statusCode, which onPostExecute then reads on the UI thread to either go back or show
 * an error toast.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Logs a visit to one geocache: log type, text, and send to the API.
 */
public class PostLogFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys; both are read in onCreateView, so the arguments must be set before the
     * fragment is shown.
     */
    public static final String ARG_GC = "ARG_GC_POST";
    public static final String ARG_NAME = "ARG_NAME_POST";

    /**
     * Log type ids in the order of the spinner entries: found it, didn't find it, write note.
     */
    static final int[] LOG_TYPES = {2, 3, 4};

    /**
     * Swapped for the staging address in onCreateView when the isStaging resource is "1".
     */
    String url = "https://api.groundspeak.com/v1/geocachelogs";
    String urlStaging = "https://staging.api.groundspeak.com/v1/geocachelogs";

    String gc;
    String name = "";
    String token = "";
    /**
     * Starts as "", which does not start with "2", so a request that fails before any response
     * counts as an error.
     */
    String statusCode = "";
    SharedPreferences someData;
    /**
     * The same preferences file name as MainActivity.filename, so the token saved at sign-in is
     * found here.
     */
    public static String filename = "MySharedString";

    Spinner logType;
    EditText logText;
    Button send;
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.postlogfragment, container, false);

        if (getResources().getString(R.string.isStaging).equals("1")) {
            url = urlStaging;
        }
        gc = getArguments().getString(ARG_GC);
        name = getArguments().getString(ARG_NAME);

        // The token is read once per view, so a token saved later is only picked up when the view
        // is built again.
        someData = getActivity().getSharedPreferences(filename, Activity.MODE_PRIVATE);
        token = someData.getString("accesstoken", "");

        // With the drawer locked the toolbar icon becomes the up arrow, and onOptionsItemSelected
        // answers it as android.R.id.home.
        MainActivity.enabeleDrawer(false);
        setHasOptionsMenu(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().setTitle(getResources().getString(R.string.postlog) + " - " + name);

        logType = view.findViewById(R.id.logtype);
        logText = view.findViewById(R.id.logtext);
        progressBar = view.findViewById(R.id.postProgressBar);
        send = view.findViewById(R.id.sendlog);
        send.setOnClickListener(this);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like the back key.
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The title is set again on each resume because other screens set their own titles on the
        // shared action bar.
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(getResources().getString(R.string.postlog) + " - " + name);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sendlog) {
            if (isNetworkAvailable()) {
                progressBar.setVisibility(View.VISIBLE);
                // Disabling send keeps a second post from starting while one is running;
                // onPostExecute enables it again.
                send.setEnabled(false);
                // The spinner position indexes LOG_TYPES, for example position 1 sends "3".
                new LongOperation().execute(String.valueOf(LOG_TYPES[logType.getSelectedItemPosition()]),
                        logText.getText().toString());
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.noconnection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Any network in the CONNECTED state is enough; the loop does not check which kind it
            // is.
            NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (NetworkInfo info : allNetworkInfo) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Posts the log; params are the log type id and the text.
     */
    public class LongOperation extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... params) {
            try {
                JSONObject logType = new JSONObject();
                // The body is {geocacheCode, geocacheLogType: {id}, loggedDate, text}, with the
                // type id parsed back from the string passed to execute.
                logType.put("id", Integer.parseInt(params[0]));
                JSONObject log = new JSONObject();
                log.put("geocacheCode", gc);
                log.put("geocacheLogType", logType);
                // The date has no time zone and uses the device's local clock.
                log.put("loggedDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
                log.put("text", params[1]);

                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setReadTimeout(25000);
                conn.setConnectTimeout(29000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("User-Agent", "GYUserAgentAndroid");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setUseCaches(false);
                OutputStream os = conn.getOutputStream();
                os.write(log.toString().getBytes("UTF-8"));
                os.close();
                // getResponseCode waits for the server's answer; its code is kept as text so
                // onPostExecute can test the first digit.
                statusCode = String.valueOf(conn.getResponseCode());
            } catch (Exception e) {
                // Any failure is only logged, and statusCode keeps its previous value.
                Log.e("GeocachingWidget", "post log error: " + e.toString());
            }
            // The result is not used; the outcome is passed through statusCode.
            return null;
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            send.setEnabled(true);
            // 200 or 201: the log is stored, so back to the cache, which shows it
            if (statusCode.startsWith("2")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.log_sent), Toast.LENGTH_SHORT).show();
                // Going back leaves this form once the log is stored.
                getActivity().onBackPressed();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.log_error), Toast.LENGTH_LONG).show();
            }
        }
    }
}
