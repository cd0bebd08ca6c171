package at.matthias.fluer.geocachingwidget;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hosts every screen in content_frame, with the navigation drawer whose titles the fragments read
 * from menuItems. The intent it is started with (widget buttons and rows, the notification, the
 * search field, the login screen) picks the first screen.
 */
public class MainActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    public static final String FRAG_TAG_SHOW_CACHE = "FRAG_TAG_SHOW_CACHE";
    public static final String FRAG_TAG_PRO = "FRAG_TAG_PRO";
    public static final String FRAG_TAG_MAP = "FRAG_TAG_MAP";
    public static final String FRAG_TAG_LOGS = "FRAG_TAG_LOGS";
    public static final String FRAG_TAG_POSTLOG = "FRAG_TAG_POSTLOG";

    public static String filename = "MySharedString";

    /**
     * Drawer titles: 0 list, 1 map, 2 search, 3 settings, 4 a plain heading, 5 instructions,
     * 6 info, 7 pro.
     */
    public static ArrayList<String> menuItems = new ArrayList<>();

    // The fragments switch the drawer through the static enabeleDrawer, so the last created
    // activity's drawer is kept here.
    static DrawerLayout drawerLayout;
    static ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        menuItems = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.menu_items)));

        drawerLayout = findViewById(R.id.drawer_layout);
        ListView drawerList = findViewById(R.id.left_drawer);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, menuItems));
        drawerList.setOnItemClickListener(this);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Opens the screen the intent asks for; anything else opens the cache list.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        Bundle args = new Bundle();
        Fragment fragment;
        String tag = null;
        if (extras.getString("settings") != null) {
            fragment = new SettingsFragment();
        } else if (extras.getString("map") != null) {
            fragment = new MapsFragment();
            args.putString("fromwidget", "fromwidget");
            tag = FRAG_TAG_MAP;
        } else if (extras.getString(WidgetProvider.EXTRA_GC) != null) {
            fragment = new ShowCacheFragment();
            args.putString(ShowCacheFragment.ARG_GC, extras.getString(WidgetProvider.EXTRA_GC));
            args.putString(ShowCacheFragment.ARG_NAME, extras.getString(WidgetProvider.EXTRA_NAME));
            args.putInt(ShowCacheFragment.ARG_POS, extras.getInt(WidgetProvider.EXTRA_POS));
            tag = FRAG_TAG_SHOW_CACHE;
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            fragment = new SearchFragment();
            args.putString("query", intent.getStringExtra(SearchManager.QUERY));
        } else {
            fragment = new ListFragment();
        }
        fragment.setArguments(args);
        showFragment(fragment, tag);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment fragment;
        String tag = null;
        switch (position) {
            case 0: fragment = new ListFragment(); break;
            case 1: fragment = new MapsFragment(); tag = FRAG_TAG_MAP; break;
            case 2: fragment = new SearchFragment(); break;
            case 3: fragment = new SettingsFragment(); break;
            case 5: fragment = new InstructionFragment(); break;
            case 6: fragment = new InfoFragment(); break;
            case 7: fragment = new BuyFragment(); tag = FRAG_TAG_PRO; break;
            // entry 4 is a heading
            default: return;
        }
        showFragment(fragment, tag);
        drawerLayout.closeDrawers();
    }

    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag).commit();
    }

    /**
     * Unlocks the drawer with its icon, or locks it closed and shows the up arrow, which the
     * fragments answer as android.R.id.home.
     */
    public static void enabeleDrawer(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    private static boolean isPaid(Activity activity) {
        SharedPreferences someData = activity.getSharedPreferences(filename, 0);
        return someData.getBoolean("isPremium", false) || someData.getBoolean("is24h", false)
                || !activity.getResources().getString(R.string.isAmazon).equals("0");
    }

    /**
     * The ad service's place for a full-screen ad (a stand-in: no ad SDK); paid users get none.
     */
    public static void showInterstitial(Activity activity) {
        if (!isPaid(activity)) {
            Log.i("GeocachingWidget", "interstitial ad place");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is the ad service's place (a placeholder strip); paid users don't see it.
        findViewById(R.id.banner).setVisibility(isPaid(this) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With the indicator on, home opens the drawer; with it off, the fragment gets home.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
