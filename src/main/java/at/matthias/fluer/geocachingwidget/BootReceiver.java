/*
 * Re-arms the app's alarms from saved preferences whenever this receiver gets a broadcast,
 * whatever its action. A repeating update alarm fires every updateTime minutes unless that setting
 * is zero. When 24-hour access is flagged, a one-shot alarm goes off at the stored expiry time.
 * Each alarm is cancelled before it is set, so it replaces any earlier one with the same intent.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Same preferences file that BuyFragment writes; the keys updateTime, is24h and 24hfinished
     * are shared with it.
     */
    public static String filename = "MySharedString";
    long h24finished = 0;
    boolean mIs24h = false;
    SharedPreferences someData;
    int updateTime = 60;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(filename, 0);
        this.someData = sharedPreferences;
        this.updateTime = sharedPreferences.getInt("updateTime", 60);
        this.mIs24h = this.someData.getBoolean("is24h", false);
        this.h24finished = this.someData.getLong("24hfinished", 0L);
        // An updateTime of zero turns the repeating alarm off, and any existing one is left in
        // place.
        if (this.updateTime != 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i1 = new Intent(context, UpdateReceiver.class);
            // Request code 0 and the same target class make this PendingIntent match earlier ones,
            // so the cancel below removes the previous repeating alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i1, 0);
            alarmManager.cancel(pendingIntent);
            // Minutes are converted to milliseconds in int arithmetic: 60 gives 60 * 60 * 1000 =
            // 3,600,000 ms, and the first alarm fires one interval from now. Values above 35791
            // exceed the int range in this product.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (this.updateTime * 60 * 1000), this.updateTime * 60 * 1000, pendingIntent);
        }
        if (this.mIs24h) {
            // An expiry that was never stored starts a fresh 24-hour window (86,400,000 ms) from
            // now and is saved, so later runs reuse it.
            if (this.h24finished == 0) {
                this.h24finished = System.currentTimeMillis() + 86400000L;
                this.someData = context.getSharedPreferences(filename, 0);
                this.someData.edit().putLong("24hfinished", this.h24finished).apply();
            } else {
                long j = this.h24finished;
                // If the window has already passed, the alarm is set one minute (60,000 ms) from
                // now. That adjusted time is only used for the alarm and is not saved.
                if (j < System.currentTimeMillis()) {
                    this.h24finished = System.currentTimeMillis() + 60000;
                }
            }
            AlarmManager alarmManager2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i12 = new Intent(context, H24Receiver.class);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, i12, 0);
            alarmManager2.cancel(pendingIntent2);
            // Type 0 is AlarmManager.RTC_WAKEUP, so the time is wall-clock milliseconds. set is
            // one-shot, unlike the repeating alarm above.
            alarmManager2.set(0, this.h24finished, pendingIntent2);
        }
    }
}
