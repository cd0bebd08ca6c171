/*
 * Robolectric tests that drive the home-screen widget end to end. Each test adds the widget
 * through the shadow AppWidgetManager, waits until its progress bar is gone, and clicks its
 * buttons. It then checks what the provider wrote to shared preferences (total_widget, gcSet_i,
 * typeSet_i, lastupdate), which activities were started, the notifications posted and the alarms
 * scheduled. The helpers share the manager and id fields, so addWidget must run before settled,
 * click or automaticUpdate.
 */
package at.matthias.fluer.geocachingwidget;

import static at.matthias.fluer.geocachingwidget.MainActivityTest.launch;
import static at.matthias.fluer.geocachingwidget.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import at.matthias.fluer.geocachingwidget.utils.IabHelper;
import at.matthias.fluer.geocachingwidget.utils.Inventory;
import at.matthias.fluer.geocachingwidget.utils.Store;

/** Jobs 15 to 21: the widget, its rows, buttons, notification and alarms. */
public class WidgetTest extends HostTestBase {

    /**
     * Set by addWidget and read by every later helper; before addWidget, manager is null.
     */
    AppWidgetManager manager;
    int id;

    View addWidget() {
        manager = AppWidgetManager.getInstance(app);
        // createWidget builds the provider with R.layout.widget and returns the new widget's id,
        // which all lookups of the rendered view use.
        id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        return settled();
    }

    View settled() {
        // A progress bar set to GONE marks a finished update; the view is fetched again
        // afterwards, so callers should use the returned view rather than an older one.
        waitFor(() -> shadowOf(manager).getViewFor(id).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return shadowOf(manager).getViewFor(id);
    }

    View click(View widget, int button) {
        // The button is looked up in the view the manager shows now, so a click lands on the
        // latest rendering.
        shadowOf(manager).getViewFor(id).findViewById(button).performClick();
        waitFor(() -> true);
        return shadowOf(manager).getViewFor(id);
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so successive calls return successive
     * starts.
     */
    Intent startedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    void automaticUpdate() {
        // lastupdate is removed so that its reappearance signals that this update finished; a
        // shown error view ends the wait as well.
        prefs.edit().remove("lastupdate").apply();
        // Android makes a new receiver for each broadcast; the host here keeps one, so the flag a
        // sign-in or refresh broadcast set is cleared as a new receiver would have it.
        Intent update = new Intent(app, WidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(update)) {
            ((WidgetProvider) receiver).clickedRefresh = false;
        }
        // Calls the receiver directly, as the update alarm would, rather than through a click on
        // the widget.
        new UpdateReceiver().onReceive(app, new Intent());
        waitFor(() -> prefs.contains("lastupdate") || shown(shadowOf(manager).getViewFor(id), R.id.error));
    }

    @Test
    public void updateShowsSignInThenTheNearestCachesAndButtonsOpenTheApp() throws Exception {
        View widget = addWidget();
        assertTrue(shown(widget, R.id.signin));
        assertFalse(shown(widget, R.id.listview));
        widget.findViewById(R.id.signin).performClick();
        assertEquals(OAuth.class.getName(), startedActivity().getComponent().getClassName());

        signIn("basic_cacher");
        prefs.edit().remove("lastupdate").apply();
        click(widget, R.id.refresh);
        widget = settled();
        waitFor(() -> prefs.getInt("total_widget", 0) > 0);
        assertTrue(shown(widget, R.id.listview));
        assertFalse(shown(widget, R.id.error));
        // A user without the paid flag gets 3 rows; slot 0 holds the nearest cache and its
        // direction letter.
        assertEquals(3, prefs.getInt("total_widget", 0));
        assertEquals("GC1WIEN", prefs.getString("gcSet_0", ""));
        assertEquals("N", prefs.getString("needleSet_0", ""));

        // a button the widget shows stays valid through the next update
        PendingIntent settings = PendingIntent.getActivity(app, 1, new Intent(app, MainActivity.class)
                .setData(Uri.parse("SCHEME://widget/id/" + id)), PendingIntent.FLAG_NO_CREATE);
        automaticUpdate();
        // The update must re-register the settings button with the same request code 1 and data
        // URI, or FLAG_NO_CREATE's PendingIntent would now be canceled.
        assertFalse(shadowOf(settings).isCanceled());
        click(widget, R.id.settings);
        assertEquals(SettingsFragment.class, screen(launch(startedActivity())).getClass());
        click(widget, R.id.map);
        Intent map = startedActivity();
        // The map button marks its intent with extra "map"="map", which launching turns into
        // MapsFragment.
        assertEquals("map", map.getStringExtra("map"));
        assertEquals(MapsFragment.class, screen(launch(map)).getClass());
    }

    @Test
    public void paidWidgetTakesThirtyAndHonoursTheTypeFilters() throws Exception {
        signIn("premium_cacher");
        prefs.edit().putBoolean("isPremium", true).apply();
        addWidget();
        // With isPremium set, the same query yields 30 rows instead of 3.
        waitFor(() -> prefs.getInt("total_widget", 0) == 30);

        prefs.edit().putBoolean("type2", false).remove("lastupdate").apply();
        automaticUpdate();
        int total = prefs.getInt("total_widget", 0);
        // Turning off type2 must drop some rows but not all: a count strictly between 3 and 30
        // shows the filter ran on the larger list.
        assertTrue(total > 3 && total < 30);
        for (int i = 0; i < total; i++) {
            assertNotEquals("2", prefs.getString("typeSet_" + i, ""));
        }
    }

    @Test
    public void errorsAreShownInTheWidget() throws Exception {
        signIn("basic_cacher");
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        View widget = addWidget();
        // Without the fine-location permission, the update shows this message in place of rows.
        assertEquals(app.getString(R.string.no_permission_open_app), text(widget, R.id.error));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An expired access token with an unknown refresh token makes the refresh fail, so the
        // widget falls back to its sign-in button and shows loginexceeded.
        prefs.edit().putString("accesstoken", "expired").putString("refreshtoken", "unknown").apply();
        click(widget, R.id.refresh);
        widget = settled();
        waitFor(() -> shown(shadowOf(manager).getViewFor(id), R.id.signin));
        assertEquals(app.getString(R.string.loginexceeded), text(shadowOf(manager).getViewFor(id), R.id.error));
    }

    @Test
    public void notificationOnlyAfterAnAutomaticUpdateThatMovedToANewNearestCache() throws Exception {
        signIn("basic_cacher");
        // Notifications are off for the first update, so adding the widget must stay silent even
        // though the stored position and oldgc differ from the new result.
        prefs.edit().putFloat("lat", 48.21f).putFloat("lng", 16.37f).putString("oldgc", "GC7RING")
                .putBoolean("vibration", true).putBoolean("notification", false).apply();
        View widget = addWidget();
        assertTrue(notifications().isEmpty());
        // The provider overwrote lat with the current fix, 48.2.
        assertEquals(48.2f, prefs.getFloat("lat", 0), 1e-5);

        prefs.edit().putBoolean("notification", true).apply();
        // A stored lat of 48.2005 is about 0.0005° × 111 km ≈ 55 m from 48.2; this case expects no
        // notification despite a different oldgc.
        prefs.edit().putFloat("lat", 48.2005f).putString("oldgc", "GC7RING").apply();
        automaticUpdate();
        assertTrue(notifications().isEmpty());

        // This case moves about 1.1 km (0.01°), but oldgc already equals the new nearest cache, so
        // again no notification is expected.
        prefs.edit().putFloat("lat", 48.21f).putString("oldgc", "GC1WIEN").apply();
        automaticUpdate();
        assertTrue(notifications().isEmpty());

        // A move of about 1.1 km together with a different oldgc is the one case that should
        // notify.
        prefs.edit().putFloat("lat", 48.21f).putString("oldgc", "GC7RING").apply();
        automaticUpdate();
        Notification notification = notifications().get(0);
        assertEquals("Schwarzenberg Micro", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("GC1WIEN - N 50 m", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The vibration pref gives a pattern whose second entry, the first buzz, lasts 200 ms.
        assertEquals(200, notification.vibrate[1]);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ShowCacheFragment.class, screen(launch(open)).getClass());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        prefs.edit().putFloat("lat", 48.21f).putString("oldgc", "GC7RING").apply();
        // The same moved state after a manual refresh must not notify; only automatic updates do.
        click(widget, R.id.refresh);
        settled();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void rowsComeFromTheStoredKeysInTheChosenUnitAndOpenTheirCache() throws Exception {
        signIn("basic_cacher");
        addWidget();
        waitFor(() -> prefs.getInt("total_widget", 0) == 3);
        // Unit 1 switches rows to miles, for example "NE   0.22 mi" for row 1.
        prefs.edit().putInt("unit", 1).apply();
        Intent service = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The factory reads the widget's rows from preferences using the widget id extra.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(service);
        rows.onCreate();
        assertEquals(3, rows.getCount());
        View row = rows.getViewAt(1).apply(app, null);
        assertEquals("Stadtpark Bench", text(row, R.id.name));
        assertEquals("NE   0.22 mi", text(row, R.id.distance));
        assertTrue(shown(row, R.id.found));

        ListView list = shadowOf(manager).getViewFor(id).findViewById(R.id.listview);
        showRows(list, rows);
        // Measure and layout give the list real children; without them getChildAt(1) would be
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 480);
        // The click merges row 1's fill-in intent into the list's template, and launching it opens
        // the details for GC4PARK.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent fillIn = shadowOf(app).getNextStartedActivity();
        ShowCacheFragment details = (ShowCacheFragment) screen(launch(fillIn));
        assertEquals("GC4PARK", details.getArguments().getString(ShowCacheFragment.ARG_GC));

        // the host asks for the rows again after the provider stored new ones
        setLocation(48.2117, 16.3599);
        automaticUpdate();
        // onDataSetChanged re-reads the stored keys; after the move, row 0 is a different cache.
        rows.onDataSetChanged();
        assertEquals("Ring Tram Stop", text(rows.getViewAt(0).apply(app, null), R.id.name));
    }

    @Test
    public void enabledWidgetUpdatesOnItsAlarmUntilDisabled() throws Exception {
        signIn("basic_cacher");
        addWidget();
        prefs.edit().putInt("updateTime", 15).apply();
        new WidgetProvider().onEnabled(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // An updateTime of 15 minutes becomes a repeating interval of 15 × 60 × 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(UpdateReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        prefs.edit().remove("lastupdate").apply();
        // Firing the alarm runs UpdateReceiver, which writes lastupdate again.
        alarms().fireAlarm(alarm);
        waitFor(() -> !prefs.getString("lastupdate", "").isEmpty());

        // A second onEnabled must not leave an extra alarm behind, since a single onDisabled has
        // to clear them all.
        new WidgetProvider().onEnabled(app);
        new WidgetProvider().onDisabled(app);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootRebuildsTheUpdateAndTheTwentyFourHourAlarms() {
        // One hour ahead, so the 24-hour access is still running at boot.
        long end = System.currentTimeMillis() + 3600000L;
        prefs.edit().putInt("updateTime", 30).putBoolean("is24h", true).putLong("24hfinished", end).apply();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Boot schedules exactly two alarms: updates every 30 × 60 × 1000 = 1800000 ms, and
        // H24Receiver at the stored end time.
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            String receiver = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            if (receiver.equals(UpdateReceiver.class.getName())) {
                assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
            } else {
                assertEquals(H24Receiver.class.getName(), receiver);
                assertEquals(end, alarm.getTriggerAtMs());
            }
        }
    }

    @Test
    public void twentyFourHourEndConsumesTheOwnedItemAndEndsTheAccess() {
        // With no 24-hour state stored, the receiver must not create a 24hfinished key.
        new H24Receiver().onReceive(app, new Intent());
        waitFor(() -> true);
        assertFalse(prefs.contains("24hfinished"));

        // The item is put into the owned inventory so the receiver has a purchase to consume;
        // consuming it removes it, hence the null at the end.
        Store.own("test");
        prefs.edit().putBoolean("is24h", true).putLong("24hfinished", System.currentTimeMillis()).apply();
        new H24Receiver().onReceive(app, new Intent());
        waitFor(() -> !prefs.contains("24hfinished"));
        assertFalse(prefs.getBoolean("is24h", true));
        Inventory[] after = new Inventory[1];
        // Answers are posted to the main looper, so the inventory arrives only after waiting.
        new IabHelper(app, "").queryInventoryAsync((result, inventory) -> after[0] = inventory);
        waitFor(() -> after[0] != null);
        assertNull(after[0].getPurchase("test"));
    }
}
