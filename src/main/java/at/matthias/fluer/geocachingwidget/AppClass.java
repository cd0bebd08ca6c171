/*
 * Application subclass whose only job is installing multidex support as soon as the base context
 * attaches.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class AppClass extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
