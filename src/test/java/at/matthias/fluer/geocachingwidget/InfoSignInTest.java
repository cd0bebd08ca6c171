/*
 * Tests sign-in and the info and instruction screens. The first test starts OAuth without a link,
 * which opens the browser on the authorize page; it then hands OAuth the deep link and checks the
 * stored account data and the screen MainActivity opens. The second test picks drawer entries and
 * checks the loaded page, the mail chooser and the login button.
 */
package at.matthias.fluer.geocachingwidget;

import static at.matthias.fluer.geocachingwidget.MainActivityTest.launch;
import static at.matthias.fluer.geocachingwidget.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 4 (sign in) and 14 (info and instructions). */
public class InfoSignInTest extends HostTestBase {

    @Test
    public void signInOpensTheBrowserThenTheDeepLinkStoresTokensAndUser() throws Exception {
        OAuth start = Robolectric.buildActivity(OAuth.class).setup().get();
        Intent browser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://www.geocaching.com/oauth/authorize.aspx?"));

        Robolectric.buildActivity(OAuth.class, new Intent(Intent.ACTION_VIEW, signInLink("premium_cacher"))).setup();
        // The widget update broadcast comes at the end of sign-in, so the preferences are stored
        // once it shows up.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));
        assertEquals("premium_cacher", prefs.getString("username", ""));
        // The premium account is stored with membership "3".
        assertEquals("3", prefs.getString("membership", ""));
        assertTrue(prefs.getString("accesstoken", "").length() > 0);
        assertTrue(prefs.getString("refreshtoken", "").length() > 0);
        Intent main = null;
        // The loop keeps the last started intent that names a component, which is the MainActivity
        // opened by sign-in.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            main = i.getComponent() != null ? i : main;
        }
        assertEquals(SettingsFragment.class, screen(launch(main)).getClass());
    }

    @Test
    public void infoPageMailAndInstructionsLogin() {
        MainActivity activity = launch(new Intent());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Drawer position 6 is info; onItemClick ignores the view, so null is enough.
        drawer.performItemClick(null, 6, 6);
        waitFor(() -> screen(activity) instanceof InfoFragment);
        InfoFragment info = (InfoFragment) screen(activity);
        assertEquals("file:///android_asset/info.html", shadowOf((WebView) info.webView).getLastLoadedUrl());
        // The login button shows because no sign-in happened in this test.
        assertTrue(shown(info.getView(), R.id.login));
        shadowOf(activity).clickMenuItem(R.id.mail);
        // The mail menu item starts a chooser wrapping the mail intent.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        drawer.performItemClick(null, 5, 5);
        waitFor(() -> screen(activity) instanceof InstructionFragment);
        screen(activity).getView().findViewById(R.id.login).performClick();
        assertEquals(OAuth.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The instruction screen's login button starts OAuth and finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
