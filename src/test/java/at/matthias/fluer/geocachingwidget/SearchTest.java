/*
 * Runs searches through an ACTION_SEARCH intent and checks the caches the search screen lists
 * around the geocoded place. HostGeocoder replaces Geocoder's name lookup for every test in this
 * class through @Config and answers only one place, so any other query finds nothing. search
 * launches with the query and waits for the progress bar to go, after which the tests read the
 * list, the map made from it, and paging for the premium account.
 */
package at.matthias.fluer.geocachingwidget;

import static at.matthias.fluer.geocachingwidget.MainActivityTest.launch;
import static at.matthias.fluer.geocachingwidget.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Job 11: the search field's place is geocoded and the caches around it listed. */
@Config(shadows = SearchTest.HostGeocoder.class)
public class SearchTest extends HostTestBase {

    /** The host's geocoding service: knows one place. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (name.equalsIgnoreCase("Prater")) {
                Address prater = new Address(Locale.getDefault());
                prater.setLatitude(48.2222);
                prater.setLongitude(16.4034);
                found.add(prater);
            }
            return found;
        }
    }

    SearchFragment search(String query) {
        SearchFragment search = (SearchFragment) screen(launch(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)));
        waitFor(() -> search.progressBar.getVisibility() == View.GONE);
        return search;
    }

    @Test
    public void cachesAroundTheFoundPlaceOrNoCacheFound() throws Exception {
        signIn("basic_cacher");
        // The device is placed away from the Prater, so the three caches found show the search
        // used the geocoded point and not the device's position.
        setLocation(47.0, 15.0);
        SearchFragment found = search("Prater");
        assertEquals(3, found.list.getAdapter().getCount());
        assertEquals("GCA2PRA", found.gcSet.get(0));
        assertEquals("Search", found.getActivity().getActionBar().getTitle());
        MainActivity activity = (MainActivity) found.getActivity();
        // The map menu entry opens a map with the search's 3 caches, the first titled "Prater
        // Virtual".
        shadowOf(activity).clickMenuItem(R.id.action_map);
        waitFor(() -> screen(activity) instanceof MapsFragment && ((MapsFragment) screen(activity)).mMarkers.size() == 3);
        assertEquals("Prater Virtual", ((MapsFragment) screen(activity)).mMarkers.get(0).getTitle());

        // An unknown place geocodes to nothing and the screen shows nocachefound.
        assertEquals(app.getString(R.string.nocachefound), search("Nowhere").errorTextView.getText().toString());
    }

    @Test
    public void paidSearchPagesOnScrolling() throws Exception {
        signIn("premium_cacher");
        prefs.edit().putBoolean("isPremium", true).apply();
        SearchFragment found = search("Prater");
        assertEquals(30, found.list.getAdapter().getCount());
        // As in the list, only the call whose visible rows reach row 30 loads a page; async.get()
        // waits for that page to be read in the background.
        found.new EndlessScrollListener().onScroll(found.list, 0, 10, 30);
        found.new EndlessScrollListener().onScroll(found.list, 25, 5, 30);
        found.async.get();
        assertEquals(30, found.gcSet.size()); // the page joins the shown lists on the UI thread
        waitFor(() -> found.gcSet.size() > 30);
        assertEquals(found.gcSet.size(), found.list.getAdapter().getCount());
        // The added page holds no cache from the first thirty.
        assertFalse(found.gcSet.subList(0, 30).contains(found.gcSet.get(30)));
    }
}
