/*
 * Covers the settings screen and the pro screen: each control's preference, the update alarm that
 * leaving settings sets or ends, and the purchase and restore flows. openPro reaches the pro
 * screen through drawer position 7 and waits for BuyFragment. The alarm checks depend on order:
 * the widget is enabled or disabled first, then pausing the activity that shows settings decides
 * what alarm remains. Store.own marks an item as owned before launch, and the pro flag then
 * reaches preferences only once the pro screen has opened.
 */
package at.matthias.fluer.geocachingwidget;

import static at.matthias.fluer.geocachingwidget.MainActivityTest.launch;
import static at.matthias.fluer.geocachingwidget.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import at.matthias.fluer.geocachingwidget.utils.Store;

/** Jobs 12 (settings) and 13 (pro screen through the billing stand-in). */
public class SettingsProTest extends HostTestBase {

    static BuyFragment openPro(MainActivity activity) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 7, 7);
        waitFor(() -> screen(activity) instanceof BuyFragment);
        return (BuyFragment) screen(activity);
    }

    @Test
    public void eachControlWritesItsPreferenceAndLeavingSchedulesTheUpdate() throws Exception {
        signIn("basic_cacher");
        // The stored position is shown in decimal degrees until the degrees toggle is on.
        prefs.edit().putFloat("lat", 48.2f).putFloat("lng", 16.37f).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("settings", "settings")).setup();
        SettingsFragment settings = (SettingsFragment) screen(controller.get());
        assertEquals("Signed in as basic_cacher (Basic User)", settings.user.getText().toString());
        assertEquals("Last update: never", settings.lastupdate.getText().toString());
        assertEquals("Last position: 48.2, 16.37", settings.lastposition.getText().toString());
        assertFalse(shown(settings.getView(), R.id.types));
        assertEquals(app.getString(R.string.isstandard), settings.ispro.getText().toString());

        settings.ownfounds.performClick();
        settings.degrees.performClick();
        settings.notification.performClick();
        settings.vibrate.performClick();
        assertTrue(prefs.getBoolean("hidefounds", false));
        assertTrue(prefs.getBoolean("degrees", false));
        assertFalse(prefs.getBoolean("notification", true));
        assertTrue(prefs.getBoolean("vibration", false));
        // In degrees and minutes, 0.2 degrees is 0.2 × 60 = 12.000 minutes and 0.37 is 22.200.
        assertEquals("Last position: N 48\u00b0 12.000, E 16\u00b0 22.200", settings.lastposition.getText().toString());

        settings.unit.setSelection(1);
        // Position 6 of the update spinner stores 0 minutes and position 1 stores 15; the spinner
        // writes its value after the selection, hence the waits.
        settings.update.setSelection(6);
        waitFor(() -> prefs.getInt("updateTime", -1) == 0);
        assertEquals(1, prefs.getInt("unit", 0));
        settings.update.setSelection(1);
        waitFor(() -> prefs.getInt("updateTime", -1) == 15);

        new WidgetProvider().onEnabled(app);
        // With 15 minutes stored and a widget enabled, pausing leaves one repeating alarm of 15 ×
        // 60 × 1000 = 900000 ms aimed at UpdateReceiver.
        controller.pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(UpdateReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        new WidgetProvider().onDisabled(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Disabling the widget ends the alarm, and the next pause sets it again because the update
        // time is still 15.
        controller.resume();
        controller.pause();
        assertEquals(1, alarms.getScheduledAlarms().size());
        controller.resume();

        // turned off: leaving ends the alarm, and a new widget sets none
        settings.update.setSelection(6);
        waitFor(() -> prefs.getInt("updateTime", -1) == 0);
        controller.pause();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        new WidgetProvider().onEnabled(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        controller.resume();

        // The 24-hour offer opens BuyFragment with "24h" as its ARG_BUY argument.
        settings.get24h.performClick();
        waitFor(() -> screen(controller.get()) instanceof BuyFragment);
        assertEquals("24h", screen(controller.get()).getArguments().getString(BuyFragment.ARG_BUY));
    }

    @Test
    public void unpaidPurchasesFailAndRestoreStartsNoAccess() throws Exception {
        MainActivity activity = launch(new Intent().putExtra("settings", "settings"));
        BuyFragment pro = openPro(activity);
        // Opening the pro screen writes "isPremium" once the owned items have been checked.
        waitFor(() -> prefs.contains("isPremium"));
        assertEquals("Pro", activity.getActionBar().getTitle());
        // Neither item is owned, so both purchases leave their flags false and the banner stays.
        pro.getpro.performClick();
        pro.get24h.performClick();
        waitFor(() -> true);
        assertFalse(prefs.getBoolean("isPremium", true));
        assertFalse(prefs.getBoolean("is24h", true));
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.banner));

        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        waitFor(() -> screen(activity) instanceof SettingsFragment);
        ((SettingsFragment) screen(activity)).restore.performClick();
        waitFor(() -> screen(activity) instanceof SettingsFragment && ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.buy_restored), ShadowToast.getTextOfLatestToast());
        // A restore with nothing owned shows buy_restored yet leaves "is24h" false.
        assertFalse(prefs.getBoolean("is24h", true));
    }

    @Test
    public void ownedProItemStoresTheFlagHidesTheBannerAndShowsTheTypeFilters() throws Exception {
        Store.own("full");
        MainActivity activity = launch(new Intent().putExtra("settings", "settings"));
        // The first activity still shows the banner, since the flag is stored only when the pro
        // screen opens next.
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.banner));
        openPro(activity);
        waitFor(() -> prefs.getBoolean("isPremium", false));

        // A new launch reads the stored flag: no banner, the type filters shown, and ispro showing
        // the getpro text.
        MainActivity paid = launch(new Intent().putExtra("settings", "settings"));
        assertFalse(shown(paid.getWindow().getDecorView(), R.id.banner));
        SettingsFragment settings = (SettingsFragment) screen(paid);
        assertTrue(shown(settings.getView(), R.id.types));
        assertEquals(app.getString(R.string.getpro), settings.ispro.getText().toString());
        // A type box starts checked and clicking it stores false for its type.
        settings.type2box.performClick();
        assertFalse(prefs.getBoolean("type2", true));
    }
}
