/*
 * Prints what the app and the widget show, as text and as PNG screenshots in target/. The app part
 * builds MainActivity with no intent and waits for the list to load or to show an error; the
 * widget part creates a widget, waits until its update has stored a time and a count, then fills
 * the widget's list from WidgetService's factory. print walks a view tree and outputs the visible
 * texts; save draws a view into a bitmap. Native graphics mode is set so the drawing makes real
 * pixels.
 */
package at.matthias.fluer.geocachingwidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): does the host's part, then shows what the app and the widget show, as text
 * and as screenshots under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends HostTestBase {

    @Test
    public void start() throws Exception {
        signIn(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Either outcome ends the wait, so the printout still comes when the list fails to load.
        waitFor(() -> list.listAdapter != null || list.errorTextView.getVisibility() == View.VISIBLE);
        View screen = activity.getWindow().getDecorView();
        System.out.println("== App: " + activity.getActionBar().getTitle());
        print(screen);
        save(screen, "target/start-app.png");

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        // Both the update time and a count above zero are required before the widget's rows are
        // read.
        waitFor(() -> prefs.getString("lastupdate", "").length() > 0 && prefs.getInt("total_widget", 0) > 0);
        System.out.println("== Widget");
        Intent service = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(service);
        // onCreate is called by hand because the factory is made directly and not through a bound
        // service.
        rows.onCreate();
        ViewGroup widget = (ViewGroup) shadowOf(manager).getViewFor(id);
        // The launcher's part: the widget's list shows the rows the service's factory makes.
        showRows((ListView) widget.findViewById(R.id.listview), rows);
        // The widget view has no size until measured and laid out; save takes its width and height
        // for the bitmap, and createBitmap fails on a zero size.
        widget.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 720, 480);
        print(widget);
        save(widget, "target/start-widget.png");
    }

    private static void print(View view) {
        // An invisible view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are printed depth-first in child order; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot " + file + ")");
    }
}
