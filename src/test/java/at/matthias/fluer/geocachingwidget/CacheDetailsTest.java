/*
 * Tests the cache details screen, its menu, the logs list and the log form by driving MainActivity
 * against the host set up in HostTestBase. openCache signs in, stores a position, opens the
 * activity with the widget's cache extras and waits until loading ends; page and image read what a
 * WebView or ImageView was given. Assertions check shown text, drawables, toasts, started intents
 * and which fragment fills content_frame. Some tests open several caches or post a log and then
 * read it back, so the order of the steps inside a test matters.
 */
package at.matthias.fluer.geocachingwidget;

import static at.matthias.fluer.geocachingwidget.MainActivityTest.launch;
import static at.matthias.fluer.geocachingwidget.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 5 (details), 6 (cache menu), 7 (logs) and 8 (post a log). */
public class CacheDetailsTest extends HostTestBase {

    MainActivity activity;

    /**
     * The code is also passed as the name extra, so the action bar title has a value before the
     * details load.
     */
    ShowCacheFragment openCache(String user, String code) throws Exception {
        signIn(user);
        // Stores the same position that setLocation gives the device, so distances are measured
        // from 48.2, 16.37.
        prefs.edit().putFloat("lat", 48.2f).putFloat("lng", 16.37f).apply();
        activity = launch(new Intent().putExtra(WidgetProvider.EXTRA_GC, code).putExtra(WidgetProvider.EXTRA_NAME, code));
        ShowCacheFragment details = (ShowCacheFragment) screen(activity);
        // Also stops waiting when the fragment is detached, which happens when an unknown cache
        // sends the user back to the list.
        waitFor(() -> details.progressbar.getVisibility() == View.GONE || details.getActivity() == null);
        return details;
    }

    static String page(View root) {
        // Returns the HTML of the last loadDataWithBaseURL call on the description WebView.
        return shadowOf((WebView) root.findViewById(R.id.details)).getLastLoadDataWithBaseURL().data;
    }

    static int image(View root, int id) {
        // Returns the resource id that the image's drawable was created from, so it can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailsShowTheCacheInDegreesWithHintAndFoundMark() throws Exception {
        // The degrees preference makes the coordinates show as degrees and decimal minutes.
        prefs.edit().putBoolean("degrees", true).apply();
        View root = openCache("premium_cacher", "GC1WIEN").getView();
        assertEquals("Schwarzenberg Micro", text(root, R.id.title));
        assertEquals("DonauFuchs (GC1WIEN)", text(root, R.id.owner));
        assertEquals("48", text(root, R.id.fav));
        assertEquals("N 48\u00b0 12.026", text(root, R.id.lat));
        assertEquals("E 16\u00b0 22.200", text(root, R.id.lng));
        // The device is at 16.37, which is exactly E 16° 22.200, and 12.026 minutes is 0.026
        // minutes north of 48.2, about 48 m, which is shown as N 50 m.
        assertEquals("N 50 m", text(root, R.id.direction));
        assertTrue(shown(root, R.id.found));
        assertEquals(R.drawable.type2, image(root, R.id.type));
        assertEquals(R.drawable.stars15, image(root, R.id.difficulty));
        assertEquals(R.drawable.size2, image(root, R.id.size));
        assertTrue(page(root).contains("A tiny container a few steps from the fountain."));
        // The hint button shows the hint as a toast.
        root.findViewById(R.id.btn_hint).performClick();
        assertEquals("magnetic, behind the blue sign", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredTokenIsRefreshedForTheDetails() throws Exception {
        signIn("premium_cacher");
        // Only the access token is spoiled; the refresh token from the sign-in stays, so the
        // details can load only after a new access token is fetched.
        prefs.edit().putString("accesstoken", "expired").apply();
        activity = launch(new Intent().putExtra(WidgetProvider.EXTRA_GC, "GC2KARL"));
        ShowCacheFragment details = (ShowCacheFragment) screen(activity);
        waitFor(() -> "Karlsplatz Multi".equals(text(details.getView(), R.id.title)));
        assertTrue(page(details.getView()).contains("Three stages around the church"));
    }

    @Test
    public void basicMemberGetsLiteModeAfterThreeCachesAndUnknownCacheReturnsToList() throws Exception {
        // The first three caches open with full details for the basic account, shown by the hint
        // button being enabled.
        for (String code : new String[] {"GC1WIEN", "GC2KARL", "GC4PARK"}) {
            assertTrue(((Button) openCache("basic_cacher", code).getView().findViewById(R.id.btn_hint)).isEnabled());
        }
        // The fourth cache opens in lite mode: the page shows the limitexceed text, and the
        // activity and hint buttons are disabled.
        ShowCacheFragment lite = openCache("basic_cacher", "GC5NASCH");
        waitFor(() -> lite.lite && lite.progressbar.getVisibility() == View.GONE);
        View root = lite.getView();
        assertEquals("Naschmarkt Stash", text(root, R.id.title));
        assertTrue(page(root).contains(app.getString(R.string.limitexceed)));
        assertFalse(root.findViewById(R.id.btn_activity).isEnabled());
        assertFalse(root.findViewById(R.id.btn_hint).isEnabled());

        // An unknown code leads back to the cache list with the nogcfound toast.
        activity = launch(new Intent().putExtra(WidgetProvider.EXTRA_GC, "GC0NONE"));
        waitFor(() -> screen(activity) instanceof ListFragment);
        assertEquals(app.getString(R.string.nogcfound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesOpensLinkForPremiumOnlyAndNavigates() throws Exception {
        openCache("basic_cacher", "GC1WIEN");
        shadowOf(activity).clickMenuItem(R.id.action_link);
        // For a basic account the link item only shows a dialog with the basiclink message.
        assertEquals(app.getString(R.string.basiclink), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        openCache("premium_cacher", "GC1WIEN");
        shadowOf(activity).clickMenuItem(R.id.action_link);
        // For a premium account the link item opens the cache's short web address, built from its
        // code.
        assertEquals("http://coord.info/GC1WIEN", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share starts a chooser; the wrapped intent's text carries the cache name and code.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("Schwarzenberg Micro") && shared.contains("GC1WIEN"));
        shadowOf(activity).clickMenuItem(R.id.action_navigation);
        waitFor(() -> screen(activity) instanceof NavigationFragment);
    }

    @Test
    public void logsShowTenAtATimeNewestFirst() throws Exception {
        openCache("premium_cacher", "GC1WIEN").getView().findViewById(R.id.btn_activity).performClick();
        waitFor(() -> screen(activity) instanceof LogsFragment);
        LogsFragment logs = (LogsFragment) screen(activity);
        waitFor(() -> logs.listAdapter != null);
        assertEquals("Activity - Schwarzenberg Micro", activity.getActionBar().getTitle());
        // Only the first ten logs load at first, and row 0 is the newest.
        assertEquals(10, logs.list.getAdapter().getCount());
        View newest = logs.list.getAdapter().getView(0, null, logs.list);
        assertEquals("TravelBugHunter", text(newest, R.id.name));
        assertEquals("3/3/25", text(newest, R.id.date));
        assertEquals(app.getString(R.string.logs_found), text(newest, R.id.found_text));
        assertEquals(R.drawable.found, image(newest, R.id.found));
        assertEquals(R.drawable.default_user, image(newest, R.id.avatar));
        assertEquals(app.getString(R.string.logs_note), text(logs.list.getAdapter().getView(1, null, logs.list), R.id.found_text));

        // In the second call the first visible row 5 plus 5 visible rows reaches the 10 loaded
        // rows, which is the end of the list.
        logs.new EndlessScrollListener().onScroll(logs.list, 0, 5, 10);
        logs.new EndlessScrollListener().onScroll(logs.list, 5, 5, 10);
        logs.async.get();
        assertEquals(10, logs.nameSet.size()); // joined on the UI thread only
        // The next page adds three logs, giving 13 rows.
        waitFor(() -> logs.nameSet.size() == 13);
        assertEquals("GeoOma", logs.nameSet.get(12));
        assertEquals(13, logs.list.getAdapter().getCount());

        // A log with an empty date string must show an empty date field.
        LogListViewAdapter undated = new LogListViewAdapter(activity, list("GeoOma"), list("4"), list(""), list(""), list("Note"));
        assertEquals("", text(undated.getView(0, null, logs.list), R.id.date));
    }

    static ArrayList<String> list(String value) {
        return new ArrayList<>(Arrays.asList(value));
    }

    @Test
    public void logsPausedWhileLoadingLoadOnResume() throws Exception {
        signIn("premium_cacher");
        // Starts on the settings screen, so the logs fragment is the only screen that loads.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("settings", "settings")).setup();
        LogsFragment logs = new LogsFragment();
        Bundle args = new Bundle();
        args.putString(LogsFragment.ARG_GC, "GC1WIEN");
        args.putString(LogsFragment.ARG_NAME, "Schwarzenberg Micro");
        logs.setArguments(args);
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, logs).commitNow();
        controller.pause();
        // A condition that is already true makes waitFor run the main looper once.
        waitFor(() -> true);
        // Nothing has loaded while paused; the logs only load after resume.
        assertNull(logs.listAdapter);
        controller.resume();
        waitFor(() -> logs.listAdapter != null);
        assertEquals(10, logs.list.getAdapter().getCount());
    }

    @Test
    public void postedFoundLogShowsInLogsAndMarksTheCacheFound() throws Exception {
        View root = openCache("basic_cacher", "GC1WIEN").getView();
        assertFalse(shown(root, R.id.found));
        root.findViewById(R.id.btn_log).performClick();
        waitFor(() -> screen(activity) instanceof PostLogFragment);
        PostLogFragment post = (PostLogFragment) screen(activity);
        // With the default selection and no text the post gets no success code, so the error toast
        // shows and the form stays.
        post.send.performClick();
        waitFor(() -> post.progressBar.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.log_error), ShadowToast.getTextOfLatestToast());

        post.logType.setSelection(0);
        // The markup in this text is gone when the log comes back in the list.
        post.logText.setText("Found it <b>quickly</b>");
        post.send.performClick();
        // After a successful post the form goes back to the details, which now show the found
        // mark.
        waitFor(() -> screen(activity) instanceof ShowCacheFragment);
        assertEquals(app.getString(R.string.log_sent), ShadowToast.getTextOfLatestToast());
        ShowCacheFragment details = (ShowCacheFragment) screen(activity);
        waitFor(() -> details.progressbar.getVisibility() == View.GONE);
        assertTrue(shown(details.getView(), R.id.found));

        details.getView().findViewById(R.id.btn_activity).performClick();
        waitFor(() -> screen(activity) instanceof LogsFragment && ((LogsFragment) screen(activity)).listAdapter != null);
        LogsFragment logs = (LogsFragment) screen(activity);
        // The new log comes first in the list, under the signed-in account's name.
        assertEquals("basic_cacher", logs.nameSet.get(0));
        assertEquals("Found it quickly", text(logs.list.getAdapter().getView(0, null, logs.list), R.id.log));
    }
}
