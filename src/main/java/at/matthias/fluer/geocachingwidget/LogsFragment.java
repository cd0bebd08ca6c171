/*
 * Shows a paged list of logs for one geocache, whose code comes from the fragment arguments, by
 * calling the Groundspeak geocache-logs endpoint with the access token saved in shared
 * preferences. onCreateView builds the endpoint and starts a first load, and the scroll listener
 * starts "more" loads as the user nears the end of the list. Each load runs in a LongOperation,
 * which reads up to ten logs on a worker thread into its own page lists. Its onPostExecute then,
 * on the UI thread, replaces or extends the five shared lists the adapter reads and notifies the
 * adapter. onPause cancels a running load and onResume starts it again in the same mode, while
 * errors and empty results replace the list with a message.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogsFragment extends Fragment {
    String name="";
    public static final String ARG_NAME = "ARG_NAME_LOGS";
    public static final String ARG_GC = "ARG_GC_LOGS";
    String statusCode="";
    private int currentPage = 0;
    String gc;
    TextView errorTextView;
    ListView list;
    ProgressBar progressBar;
    /**
     * Together with loading, this stops the scroll listener from asking for another page until the
     * previous request has added rows.
     */
    private int previousTotal = 0;
    /**
     * Starts true, so no "more" load can begin until the first page has made the row count grow
     * past zero.
     */
    private boolean loading = true;
    ProgressBar moreProgress;

    boolean mIsPremium;
    boolean mIs24h;

    /**
     * %1$s is replaced by the geocache code in onCreateView.
     */
    String url = "https://api.groundspeak.com/v1/geocaches/%1$s/geocachelogs";
    String urlStaging = "https://staging.api.groundspeak.com/v1/geocaches/%1$s/geocachelogs";

    String token = "";
    SharedPreferences someData;
    public static String filename = "MySharedString";

    /**
     * These same list objects are handed to the adapter, so they are changed only in onPostExecute
     * on the UI thread, and the change is followed by notifyDataSetChanged.
     */
    ArrayList<String> nameSet = new ArrayList<>();
    ArrayList<String> foundSet = new ArrayList<>();
    ArrayList<String> dateSet = new ArrayList<>();
    ArrayList<String> imgSet = new ArrayList<>();
    ArrayList<String> logSet = new ArrayList<>();

    int total = 0;

    LogListViewAdapter listAdapter;
    LongOperation async;
    boolean restartLoad = false; // a page load that pausing cancelled before it delivered

    boolean mIsAmazon = false;

    /**
     * @param inflater The inflater.
     * @param container The container of the fragment.
     * @param savedInstanceState The savedInstanceState.
     *
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.logsfragment, container, false);

        // The staging choice must come before String.format below, because formatting fills in the
        // code and the template is lost after that.
        if(getResources().getString(R.string.isStaging).equals("1")){
            url = urlStaging;
        }
        Bundle bundle = getArguments();
        gc = bundle.getString(ARG_GC);
        name = bundle.getString(ARG_NAME);
        // For example, a code GC12345 yields .../v1/geocaches/GC12345/geocachelogs.
        url = String.format(url, gc);

        someData = getActivity().getSharedPreferences(filename, Activity.MODE_PRIVATE);

        token = someData.getString("accesstoken", "");
        total = someData.getInt("total", 0);
        mIsPremium = someData.getBoolean("isPremium", false);
        mIs24h = someData.getBoolean("is24h", false);
        if (getResources().getString(R.string.isAmazon).equals("0")) {
            mIsAmazon = false;
        } else {
            mIsAmazon = true;
        }

        MainActivity.enabeleDrawer(false);


        setHasOptionsMenu(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

        errorTextView = view.findViewById(R.id.listErrorText);
        list = view.findViewById(R.id.logsList);
        progressBar = view.findViewById(R.id.listProgressBar);
        moreProgress = view.findViewById(R.id.moreProgressBar);
        getActivity().getActionBar().setTitle(getResources().getString(R.string.activity) + " - " + name);
        progressBar.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        list.setOnScrollListener(new EndlessScrollListener());

        startLongOperation("first");

        return view;
    }

    /**
     * @param item The item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {

            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        if(getActivity().getActionBar()!=null) {
            getActivity().getActionBar().setTitle(getResources().getString(R.string.activity) + " - " + name);
        }
        if (restartLoad) {
            restartLoad = false;
            // A "more" restart makes a new task whose skip is the current row count, so no page is
            // fetched twice; a "first" restart clears the lists anyway.
            startLongOperation(async.isMore ? "more" : "first");
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask does not run onPostExecute, so no views are touched after pause;
        // one that had not delivered yet starts again in onResume.
        if (async != null) {
            // True only when the task had not finished, whether it was still pending or running,
            // so a load that already delivered is not repeated.
            restartLoad = async.getStatus() != AsyncTask.Status.FINISHED;
            async.cancel(true);
        }
        super.onPause();
    }

    /**
     * Start long operation.
     *
     * @param mode The mode.
     */

    private void startLongOperation(String mode) {
        // Without a connection no task is made and async keeps its previous task, so a later
        // onPause checks that older task.
        if(isNetworkAvailable()) {
            async = new LongOperation();
            async.execute(mode);
        }else{
            showError(getActivity().getResources().getString(R.string.noconnection));
        }
    }

    /**
     * Check if network is available.
     */

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                // Any network in the CONNECTED state counts, whatever its type.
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
     * The message takes the place of the list and of both progress bars.
     */
    public void showError(String err){
        errorTextView.setText(err);
        errorTextView.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        moreProgress.setVisibility(View.GONE);
    }

    /**
     * Loads more logs when the list is scrolled near its end.
     */

    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Trace: the first page brings 10 rows, so 10 > previousTotal 0 clears loading and
            // sets previousTotal to 10. A page that returns no rows leaves the count at 10, so
            // loading stays true and no further page is requested.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;

                }

            }
            // Fires when the last visible row is within five rows of the end. For example, with 10
            // rows, 6 visible and the first at 0, 10 − 6 = 4 ≤ 5, so the second page is requested
            // at once.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {


                moreProgress.setVisibility(View.VISIBLE);
                startLongOperation("more");
                loading = true;

            }
        }
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    }

    /**
     * API call to get the logs of the geocache.
     */

    public class LongOperation extends AsyncTask<String, Integer, String> {

        String longOperationError="";
        boolean isMore = false;
        /**
         * Set when the task object is made, before any download, so it holds the number of rows
         * already shown; a "more" load uses it as the skip count.
         */
        int totalbefore = nameSet.size();
        // The page is read into these on the worker thread; onPostExecute joins them to the lists
        // the shown adapter reads, on the UI thread.
        ArrayList<String> pageName = new ArrayList<>(), pageFound = new ArrayList<>(),
                pageDate = new ArrayList<>(), pageImg = new ArrayList<>(), pageLog = new ArrayList<>();

        protected String doInBackground(String... mode) {

            // Only "more" is treated specially; any other mode is a fresh load from the start.
            if(mode[0].equals("more")){
                isMore = true;
            }
            String response = "";
            HttpURLConnection conn = null;
            try {
                // Pages are ten logs long; after 20 rows, a "more" load asks with skip=20 and
                // take=10.
                Uri myUri = Uri.parse(url).buildUpon()
                        .appendQueryParameter("fields", "owner,geocacheLogType,loggedDate,text")
                        .appendQueryParameter("take", String.valueOf(10))
                        .build();
                if (isMore) {
                    myUri = myUri.buildUpon()
                            .appendQueryParameter("skip", String.valueOf(totalbefore))
                            .build();
                }

                URL myUrl = new URL(myUri.toString());
                conn = (HttpURLConnection) myUrl.openConnection();
                conn.setReadTimeout(25000);
                conn.setConnectTimeout(29000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("User-Agent", "GYUserAgentAndroid");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setUseCaches(false);
                int responseCode=conn.getResponseCode();
                // Stored in the fragment field and checked in onPostExecute; for an error status,
                // getInputStream throws, so the catch sets the error message.
                statusCode = String.valueOf(responseCode);

                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"),8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = br.readLine()) != null){
                    sb.append(line + "\n");
                }

                response = sb.toString();

                // The body must be a JSON array. Each element needs owner.username,
                // geocacheLogType.id, loggedDate and text, and a missing one throws, so the whole
                // page fails and nothing from it is shown.
                JSONArray jArr=new JSONArray(response);

                for(int i=0;i<jArr.length();i++){

                    JSONObject jObj = jArr.getJSONObject(i);
                    JSONObject userObj = jObj.getJSONObject("owner");
                    pageName.add(userObj.getString("username"));
                    // An empty string keeps the image list aligned with the others when avatarUrl
                    // is absent, and the adapter shows the default avatar for it.
                    if(userObj.has("avatarUrl")) {
                        pageImg.add(userObj.getString("avatarUrl"));
                    }else{
                        pageImg.add("");
                    }
                    JSONObject logObj = jObj.getJSONObject("geocacheLogType");
                    pageFound.add(logObj.getString("id"));
                    pageDate.add(jObj.getString("loggedDate"));
                    pageLog.add(jObj.getString("text"));
                }

            }catch(Exception e){
                Log.e("logTypeInt", "testing error: "+e.toString());
                // Any failure in the download or parsing ends up here; the message is checked
                // first in onPostExecute, so page rows read before the failure are dropped.
                longOperationError = getActivity().getResources().getString(R.string.xmlerror);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // The result is not used; onPostExecute reads the task's fields instead.
            return null;
        }
        protected void onPreExecute() {

            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            // A failed load leaves the shared lists and the adapter untouched.
            if(!longOperationError.equals("")){
                showError(longOperationError);

            }else{
                // A fresh load replaces the lists, "more" appends to them.
                if(!isMore) {
                    nameSet.clear();
                    foundSet.clear();
                    dateSet.clear();
                    imgSet.clear();
                    logSet.clear();
                }
                nameSet.addAll(pageName);
                foundSet.addAll(pageFound);
                dateSet.addAll(pageDate);
                imgSet.addAll(pageImg);
                logSet.addAll(pageLog);
                if(nameSet==null){
                    String err = getActivity().getResources().getString(R.string.no_logs);
                    showError(err);
                }else if(nameSet.size()>0) {
                    // statusCode holds the code of the latest request made by any task, since the
                    // field belongs to the fragment.
                    if (statusCode.equals("200")) {
                        // An adapter is made only on a fresh load; a "more" load depends on the
                        // adapter already set, which reads the same lists that were just appended
                        // to.
                        if(!isMore) {
                            listAdapter = new LogListViewAdapter(getActivity(), nameSet, foundSet, dateSet,imgSet,logSet);
                            list.setItemsCanFocus(false);
                            list.setAdapter(listAdapter);
                            list.setVisibility(View.VISIBLE);

                        }
                        // Refreshes the adapter's cached count so the appended rows appear; this
                        // is also what changes totalItemCount for the scroll listener.
                        listAdapter.notifyDataSetChanged();

                        moreProgress.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        errorTextView.setVisibility(View.GONE);

                    } else {

                        String err = getActivity().getResources().getString(R.string.no_logs);
                        showError(err);
                    }
                }else{
                    String err = getActivity().getResources().getString(R.string.no_logs);
                    showError(err);
                }
            }

        }

    }

}
