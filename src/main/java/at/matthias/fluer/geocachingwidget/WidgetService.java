/*
 * Supplies the widget's collection view with a ListViewFactory built from the application context
 * and the binding intent.
 */
package at.matthias.fluer.geocachingwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListViewFactory(this.getApplicationContext(), intent);
    }
}
