/*
 * Checks what MainActivity puts on screen for each start intent and for each drawer entry, reading
 * the fragment that sits in content_frame. screen and launch are shared by the other tests here:
 * launch runs the activity through Robolectric's full setup and then one waitFor call, and screen
 * returns the current content fragment. The tests cover the signed-out start screen, the eight
 * drawer entries with their titles, and the settings, map, search and widget-row intents together
 * with the drawer lock each one leaves.
 */
package at.matthias.fluer.geocachingwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1 (start, drawer) and the intents MainActivity is started with (jobs 5, 10, 11, 12, 18). */
public class MainActivityTest extends HostTestBase {

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * setup() takes the activity through create, start and resume; the waitFor with a condition
     * that already holds ends at its first check.
     */
    static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> true);
        return activity;
    }

    @Test
    public void startsOnListWithDrawerThatOpensEveryScreen() {
        // No sign-in happens here, so the list screen shows the login button and the startLogin
        // text.
        MainActivity activity = launch(new Intent());
        ListFragment list = (ListFragment) screen(activity);
        assertTrue(shown(list.getView(), R.id.loginList));
        assertEquals(app.getString(R.string.startLogin), text(list.getView(), R.id.listErrorText));
        assertEquals("Cache list", activity.getActionBar().getTitle());

        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(8, drawer.getAdapter().getCount());
        // Laid out by drawer position; the null at position 4 marks the entry that leaves the
        // current screen in place.
        Class<?>[] screens = {ListFragment.class, MapsFragment.class, SearchFragment.class,
                SettingsFragment.class, null, InstructionFragment.class, InfoFragment.class, BuyFragment.class};
        for (int i = 0; i < screens.length; i++) {
            Fragment before = screen(activity);
            drawer.performItemClick(null, i, i);
            waitFor(() -> true);
            if (screens[i] == null) {
                assertEquals(before, screen(activity));
            } else {
                assertEquals(screens[i], screen(activity).getClass());
                // Each screen's action bar title is the drawer label at the same position in
                // MainActivity.menuItems.
                assertEquals(MainActivity.menuItems.get(i), activity.getActionBar().getTitle());
            }
        }
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLayout.getDrawerLockMode(drawer));
        // drawerToggle is static, so this reads the toggle of the activity launched last.
        assertTrue(MainActivity.drawerToggle.isDrawerIndicatorEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner).getVisibility());
    }

    @Test
    public void intentsOpenTheirScreens() {
        assertEquals(SettingsFragment.class, screen(launch(new Intent().putExtra("settings", "settings"))).getClass());

        Fragment map = screen(launch(new Intent().putExtra("map", "map")));
        assertEquals(MapsFragment.class, map.getClass());
        // The map intent hands the map a non-empty "fromwidget" argument.
        assertFalse(map.getArguments().getString("fromwidget").isEmpty());

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Vienna");
        assertEquals("Vienna", screen(launch(search)).getArguments().getString("query"));

        // A stored access token lets the widget row intent open the cache details instead of a
        // login screen.
        prefs.edit().putString("accesstoken", "t").apply();
        Intent row = new Intent().putExtra(WidgetProvider.EXTRA_GC, "GC1").putExtra(WidgetProvider.EXTRA_NAME, "A cache");
        MainActivity activity = launch(row);
        Fragment details = screen(activity);
        assertEquals(ShowCacheFragment.class, details.getClass());
        assertEquals("GC1", details.getArguments().getString(ShowCacheFragment.ARG_GC));
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // On the details screen the drawer is locked closed and its indicator turned off, unlike
        // the unlocked drawer of the start screen.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(activity.findViewById(R.id.left_drawer)));
        assertFalse(MainActivity.drawerToggle.isDrawerIndicatorEnabled());
    }
}
