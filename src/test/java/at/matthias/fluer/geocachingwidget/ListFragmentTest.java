/*
 * Drives the cache list through MainActivity launched with an empty intent, signed in as a basic
 * or a premium account, and checks the fragment's fields, its rows and the shared preferences the
 * list writes. openList hands each test a list whose first load has ended, and row builds single
 * rows from the adapter for the text and visibility checks. The tests cover the row count and type
 * filter per account kind, unit conversion, paging on scroll and its reset on reload, hiding own
 * finds, the token refresh and its refusal, and the three start errors for location, permission
 * and connection.
 */
package at.matthias.fluer.geocachingwidget;

import static at.matthias.fluer.geocachingwidget.MainActivityTest.launch;
import static at.matthias.fluer.geocachingwidget.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;

/** Job 2 (cache list), job 3 (token refresh) and the rules the list rests on. */
public class ListFragmentTest extends HostTestBase {

    /**
     * Waiting on the progress bar rather than on the adapter lets this return after a failed load
     * too, which the error checks further down depend on.
     */
    ListFragment openList() {
        ListFragment list = (ListFragment) screen(launch(new Intent()));
        waitFor(() -> list.progressBar.getVisibility() == View.GONE);
        return list;
    }

    View row(ListFragment list, int position) {
        // A null convertView makes the adapter build a fresh row on each call, so two rows checked
        // one after the other never share a view.
        return list.list.getAdapter().getView(position, null, list.list);
    }

    @Test
    public void unpaidUserGetsUpToThirtyTraditionalsAndTheMoreButton() throws Exception {
        // The basic account yields 19 rows, fewer than thirty, all of type "2", with distances in
        // metres because no unit preference is set.
        signIn("basic_cacher");
        ListFragment list = openList();
        assertEquals(19, list.list.getAdapter().getCount());
        assertTrue(list.typeSet.stream().allMatch("2"::equals));
        View first = row(list, 0);
        assertEquals("Schwarzenberg Micro", text(first, R.id.name));
        assertEquals("N 50 m", text(first, R.id.distance));
        assertFalse(shown(first, R.id.found));
        // The second cache is one the account has found, so its row shows the found mark while the
        // first row hides it.
        assertEquals("GC4PARK", list.gcSet.get(1));
        assertTrue(shown(row(list, 1), R.id.found));
        // The shown list is also written to preferences, as a total under "total_app" and one key
        // per position such as "gcSetapp_0".
        assertEquals(19, prefs.getInt("total_app", 0));
        assertEquals("GC1WIEN", prefs.getString("gcSetapp_0", ""));

        // Only the unpaid list shows the more button, and tapping it swaps the screen to
        // BuyFragment.
        assertTrue(shown(list.getView(), R.id.moreList));
        list.more.performClick();
        waitFor(() -> screen((MainActivity) list.getActivity()) instanceof BuyFragment);
    }

    @Test
    public void paidUserGetsThirtyAndTheNextPageOnScrolling() throws Exception {
        signIn("premium_cacher");
        // Unit 1 turns metres into feet and miles: the 50 m of the first row becomes 50 / 0.3048 =
        // 164.04, shown as "N 164 ft".
        prefs.edit().putBoolean("isPremium", true).putInt("unit", 1).apply();
        ListFragment list = openList();
        assertFalse(shown(list.getView(), R.id.moreList));
        assertEquals(30, list.list.getAdapter().getCount());
        assertEquals("N 164 ft", text(row(list, 0), R.id.distance));
        assertTrue(text(row(list, 29), R.id.distance).endsWith(" mi"));

        String lastOfFirstPage = list.gcSet.get(29);
        // With 0 + 10 of 30 rows visible the end is not reached; with 25 + 5 = 30 it is, and only
        // that second call starts the next page in async.
        list.new EndlessScrollListener().onScroll(list.list, 0, 10, 30);
        list.new EndlessScrollListener().onScroll(list.list, 25, 5, 30);
        list.async.get();
        // the page read in the background joins the shown lists only on the UI thread
        assertEquals(30, list.gcSet.size());
        waitFor(() -> list.gcSet.size() > 30);
        assertEquals(lastOfFirstPage, list.gcSet.get(29));
        // The new page's first cache is none of the first thirty, so the page is the next one and
        // not a repeat of the first.
        assertFalse(list.gcSet.subList(0, 30).contains(list.gcSet.get(30)));
        assertEquals(list.gcSet.size(), list.list.getAdapter().getCount());

        // after a reload the paging starts over at the second page
        String firstOfSecondPage = list.gcSet.get(30);
        // The reload must bring the list back to 30 rows; the next scroll then fetches the same
        // page as before, which shows the page counter went back to its start.
        shadowOf(list.getActivity()).clickMenuItem(R.id.action_reload);
        waitFor(() -> list.gcSet.size() == 30 && list.progressBar.getVisibility() == View.GONE);
        list.new EndlessScrollListener().onScroll(list.list, 25, 5, 30);
        waitFor(() -> list.gcSet.size() > 30);
        assertEquals(firstOfSecondPage, list.gcSet.get(30));
    }

    @Test
    public void hideOwnFindsLeavesOutFoundAndOwnCaches() throws Exception {
        signIn("basic_cacher");
        // With "hidefounds" set, the found cache GC4PARK and GC5NASCH drop out, and GC1WIEN stays
        // in first place.
        prefs.edit().putBoolean("hidefounds", true).apply();
        ListFragment list = openList();
        assertEquals("GC1WIEN", list.gcSet.get(0));
        assertFalse(list.gcSet.contains("GC4PARK"));
        assertFalse(list.gcSet.contains("GC5NASCH"));
    }

    @Test
    public void expiredTokenIsRefreshedAndARefusedRefreshAsksToSignInAgain() throws Exception {
        signIn("basic_cacher");
        String refresh = prefs.getString("refreshtoken", "");
        // Only the access token is spoiled; the list still loads 19 rows, and both tokens differ
        // afterwards, so the refresh also replaced the refresh token.
        prefs.edit().putString("accesstoken", "expired").apply();
        ListFragment list = openList();
        waitFor(() -> list.listAdapter != null);
        assertEquals(19, list.list.getAdapter().getCount());
        assertNotEquals("expired", prefs.getString("accesstoken", ""));
        assertNotEquals(refresh, prefs.getString("refreshtoken", ""));

        // When the refresh token is refused as well, the list gives up with the loginexceeded text
        // and shows the login button.
        prefs.edit().putString("accesstoken", "expired").putString("refreshtoken", "unknown").apply();
        ListFragment refused = openList();
        waitFor(() -> refused.errorTextView.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.loginexceeded), refused.errorTextView.getText().toString());
        assertTrue(shown(refused.getView(), R.id.loginList));
    }

    @Test
    public void errorsForNoLocationNoPermissionAndNoConnection() throws Exception {
        signIn("basic_cacher");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A missing last known location gives the same no_permission text as a denied permission.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertEquals(app.getString(R.string.no_permission), openList().errorTextView.getText().toString());

        setLocation(48.2, 16.37);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Launched without openList, since the answer to the permission request is fed in by hand;
        // -1 is PackageManager.PERMISSION_DENIED.
        ListFragment denied = (ListFragment) screen(launch(new Intent()));
        denied.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {-1});
        assertEquals(app.getString(R.string.no_permission), denied.errorTextView.getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Every network reported by the connectivity service is set to disconnected, so the list
        // gets the noconnection text.
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertEquals(app.getString(R.string.noconnection), openList().errorTextView.getText().toString());
    }
}
