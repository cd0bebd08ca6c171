/*
 * Shows the settings screen and keeps it in step with a private SharedPreferences file.
 * onCreateView loads every stored value into the check boxes and spinners and wires this fragment
 * as their listener, so onCheckedChanged or onItemSelected writes each later change straight back.
 * The purchase buttons hand over to BuyFragment through a fragment transaction. The chosen refresh
 * interval is held in updatetime and only takes effect in onPause, which reschedules the repeating
 * UpdateReceiver alarm. The degree box switches the last known position between decimal numbers
 * and degrees with minutes.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class SettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Name of the private preferences file that every read and write in this fragment uses.
     */
    public static String filename = "MySharedString";
    SharedPreferences someData;

	boolean degree;
    boolean hidefounds;
    boolean notify = false;
    boolean type2;
    boolean type3;
    boolean type8;
    boolean type137;
    boolean type1858;
    boolean type6;
    boolean type4;
    boolean type5;
    boolean type11 = true;
    String now;
    String username;
    String membership;
    boolean mIsPremium;
    boolean mIs24h;
    boolean mIsAmazon;

    int unitValue = 0;
    /**
     * Refresh interval in minutes, as listed in the update spinner; 0 stands for updates off and
     * stops the alarm in onPause.
     */
    int updatetime = 60;
    String pos = "";
    /**
     * Spinner index matching updatetime; see the mapping in onCreateView.
     */
    int updatepos = 3;
    boolean vibration = false;

    TextView user;

    CheckBox ownfounds;
    CheckBox degrees;
    CheckBox notification;
    CheckBox vibrate;

    ImageButton gclive;

    TextView lastposition;
    TextView lastupdate;

    CheckBox type2box;
    CheckBox type3box;
    CheckBox type8box;
    CheckBox type137box;
    CheckBox type6box;
    CheckBox type4box;
    CheckBox type1858box;
    CheckBox type5box;
    CheckBox type11box;
    TextView infotext;
    Button getPro;
    Button get24h;
    Button restore;

    Spinner unit;
    Spinner update;

    TextView ispro;

    LinearLayout types;
    View line3;
    View line1;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.settingsfragment, container, false);

        MainActivity.enabeleDrawer(true);

        someData = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
        hidefounds = someData.getBoolean("hidefounds", false);
        degree = someData.getBoolean("degrees", false);
        // Notifications default to on when never stored, although the field itself starts as
        // false.
        notify = someData.getBoolean("notification", true);
        vibration = someData.getBoolean("vibration", false);
        unitValue = someData.getInt("unit", 0);
        updatetime = someData.getInt("updateTime", 60);
        now = getActivity().getResources().getString(R.string.settings_lastupdate) + " " + someData.getString("lastupdate", getActivity().getResources().getString(R.string.never));
        // Only a stored membership of "3" gets the Premium label; an absent value reads as empty
        // and gets the Basic label.
        String temp = someData.getString("membership", "");
        if ( temp.equals("3")) membership = "(Premium User)";
        else membership = "(Basic User)";
        username = getActivity().getResources().getString(R.string.settings_loggedin) + " " + someData.getString("username", "") + " " + membership;

        // Every cache-type filter defaults to enabled when nothing is stored.
        type2 = someData.getBoolean("type2", true);
        type3 = someData.getBoolean("type3", true);
        type8 = someData.getBoolean("type8", true);
        type137 = someData.getBoolean("type137", true);
        type6 = someData.getBoolean("type6", true);
        type4 = someData.getBoolean("type4", true);
        type1858 = someData.getBoolean("type1858", true);
        type5 = someData.getBoolean("type5", true);
        type11 = someData.getBoolean("type11", true);
        mIsPremium = someData.getBoolean("isPremium", false);
        mIs24h = someData.getBoolean("is24h", false);
        // This flag comes from a string resource, not from stored settings, and any value other
        // than "0" makes it true.
        if (getActivity().getResources().getString(R.string.isAmazon).equals("0")) mIsAmazon = false;
        else mIsAmazon = true;

        infotext = v.findViewById(R.id.infotext);

        getPro = v.findViewById(R.id.getpro);
        getPro.setOnClickListener(this);

        get24h = v.findViewById(R.id.get24h);
        get24h.setOnClickListener(this);

        restore = v.findViewById(R.id.restore);
        restore.setOnClickListener(this);

        ownfounds = v.findViewById(R.id.ownfounds);
        ownfounds.setChecked(hidefounds);
        ownfounds.setOnCheckedChangeListener(this);

        degrees = v.findViewById(R.id.degree);
        degrees.setChecked(degree);
        degrees.setOnCheckedChangeListener(this);

        notification = v.findViewById(R.id.notification);
        notification.setChecked(notify);
        notification.setOnCheckedChangeListener(this);

        vibrate = v.findViewById(R.id.vibration);
        vibrate.setChecked(vibration);
        vibrate.setOnCheckedChangeListener(this);

        unit = v.findViewById(R.id.unit);
        unit.setOnItemSelectedListener(this);
        unit.setSelection(unitValue);

        update = v.findViewById(R.id.update);
        update.setOnItemSelectedListener(this);

        // Maps the stored minutes to a spinner index, e.g. 90 gives index 4. Off (0) sits last at
        // index 6, and any value not in the list falls back to index 3, the 60-minute entry.
        switch (updatetime) {
            case 0: updatepos = 6; break;
            case 10: updatepos = 0; break;
            case 15: updatepos = 1; break;
            case 30: updatepos = 2; break;
            case 60: updatepos = 3; break;
            case 90: updatepos = 4; break;
            case 120: updatepos = 5; break;
            default: updatepos = 3; break;
        }
        update.setSelection(updatepos);

        lastupdate = v.findViewById(R.id.lastupdate);
        lastupdate.setText(now);

        lastposition = v.findViewById(R.id.lastposition);
        // Must run after someData and lastposition are set, since it reads the one and writes into
        // the other.
        setLastPosition();

        user = v.findViewById(R.id.username);
        user.setText(username);

        ispro = v.findViewById(R.id.ispro);

        type2box = v.findViewById(R.id.type2box);
        type3box = v.findViewById(R.id.type3box);
        type8box = v.findViewById(R.id.type8box);
        type137box = v.findViewById(R.id.type137box);
        type6box = v.findViewById(R.id.type6box);
        type4box = v.findViewById(R.id.type4box);
        type1858box = v.findViewById(R.id.type1858box);
        type5box = v.findViewById(R.id.type5box);
        type11box = v.findViewById(R.id.type11box);

        // The listeners are attached before the states below are set, so each setChecked that
        // changes a box calls onCheckedChanged and writes the loaded value back unchanged.
        type2box.setOnCheckedChangeListener(this);
        type3box.setOnCheckedChangeListener(this);
        type8box.setOnCheckedChangeListener(this);
        type137box.setOnCheckedChangeListener(this);
        type6box.setOnCheckedChangeListener(this);
        type4box.setOnCheckedChangeListener(this);
        type1858box.setOnCheckedChangeListener(this);
        type5box.setOnCheckedChangeListener(this);
        type11box.setOnCheckedChangeListener(this);

        type2box.setChecked(type2);
        type3box.setChecked(type3);
        type8box.setChecked(type8);
        type137box.setChecked(type137);
        type6box.setChecked(type6);
        type4box.setChecked(type4);
        type1858box.setChecked(type1858);
        type5box.setChecked(type5);
        type11box.setChecked(type11);

        // Any one of the three flags unlocks the cache-type filters and hides the purchase prompt,
        // buttons and divider. Otherwise the filter group and its divider are hidden instead, and
        // only the purchase controls show.
        if (mIsPremium || mIs24h || mIsAmazon){
            infotext.setVisibility(View.GONE);
            getPro.setVisibility(View.GONE);
            get24h.setVisibility(View.GONE);
            restore.setVisibility(View.GONE);
            line1 = v.findViewById(R.id.line1);
            line1.setVisibility(View.GONE);
            ispro.setText(getResources().getString(R.string.getpro));
        }
        else {
            types = v.findViewById(R.id.types);
            types.setVisibility(View.GONE);
            line3 = v.findViewById(R.id.line3);
            line3.setVisibility(View.GONE);
            ispro.setText(getResources().getString(R.string.isstandard));
        }
        if (mIsAmazon) restore.setVisibility(View.GONE);

        gclive = v.findViewById(R.id.gclive);
        gclive.setOnClickListener(this);

		return v;
	}

    @Override
    public void onClick(View v) {
        // Each purchase button opens BuyFragment with an ARG_BUY of "premium", "24h" or "restore",
        // replacing the content frame under the FRAG_TAG_PRO tag. The back-stack entry lets Back
        // return to these settings.
        if (v.getId() == R.id.getpro) {
            Fragment buy = new BuyFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ARG_BUY", "premium");
            buy.setArguments(bundle);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, buy, MainActivity.FRAG_TAG_PRO);
            ft.addToBackStack(null);
            ft.commit();
        }

        else if (v.getId() == R.id.get24h) {
            Fragment buy = new BuyFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ARG_BUY", "24h");
            buy.setArguments(bundle);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, buy, MainActivity.FRAG_TAG_PRO);
            ft.addToBackStack(null);
            ft.commit();
        }
        else if (v.getId() == R.id.restore) {
            Fragment buy = new BuyFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ARG_BUY", "restore");
            buy.setArguments(bundle);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, buy, MainActivity.FRAG_TAG_PRO);
            ft.addToBackStack(null);
            ft.commit();
        }
        else if (v.getId() == R.id.gclive) {
            // Opens the help page in whichever app handles ACTION_VIEW for web links.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.geocaching.com/help/index.php?pg=kb.chapter&id=125&pgid=826"));
            startActivity(browserIntent);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One editor per change. apply writes asynchronously at the end, and an id not listed
        // below leaves nothing to write.
        SharedPreferences.Editor editor = someData.edit();

        switch (buttonView.getId()) {
            case R.id.ownfounds:
                editor.putBoolean("hidefounds", isChecked);
                break;
            case R.id.notification:
                editor.putBoolean("notification", isChecked);
                break;
            // Besides storing the choice, this updates the field and redraws the position text at
            // once in the new format.
            case R.id.degree:
                editor.putBoolean("degrees", isChecked);
                degree = isChecked;
                setLastPosition();
                break;
            case R.id.vibration: editor.putBoolean("vibration", isChecked); break;

            case R.id.type2box: editor.putBoolean("type2", isChecked); break;
            case R.id.type3box: editor.putBoolean("type3", isChecked); break;
            case R.id.type8box: editor.putBoolean("type8", isChecked); break;
            case R.id.type137box: editor.putBoolean("type137", isChecked); break;
            case R.id.type6box: editor.putBoolean("type6", isChecked); break;
            case R.id.type4box: editor.putBoolean("type4", isChecked); break;
            case R.id.type1858box: editor.putBoolean("type1858", isChecked); break;
            case R.id.type5box: editor.putBoolean("type5", isChecked); break;
            case R.id.type11box: editor.putBoolean("type11", isChecked); break;
        }

        editor.apply();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // The unit is stored as the spinner index itself, which onCreateView passes straight back
        // to setSelection.
        if (parent.getId() == R.id.unit) someData.edit().putInt("unit", position).apply();
        else if (parent.getId() == R.id.update) {
            // position 6 means updates are turned off
            if (position != 6) updatetime = Integer.valueOf(parent.getItemAtPosition(position).toString());
            else updatetime = 0;
            // Stored as minutes. Entries other than off are parsed from their displayed text, so
            // those items must be plain integers such as "30", or Integer.valueOf throws.
            someData.edit().putInt("updateTime", updatetime).apply();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        // The alarm is scheduled only when updates are on. Cancelling first with a matching
        // PendingIntent (same receiver, request code 0) replaces the earlier schedule instead of
        // adding a second one, and with updates off ends it.
        AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getActivity(), UpdateReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
        alarmMgr.cancel(alarmIntent);
        if (updatetime != 0) {
            // The first run comes one interval from now and then repeats; e.g. 60 minutes gives
            // 60*60*1000 = 3,600,000 ms. RTC_WAKEUP uses wall-clock time and wakes the device.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + updatetime * 60 * 1000,
                    updatetime * 60 * 1000,
                    alarmIntent);
        }
        super.onPause();
    }

    private void setLastPosition() {
        // Decimal mode prints the stored floats directly; a position never stored shows as 0.0,
        // 0.0.
        if (degree) pos = positionDegrees();
        else {
            float lat = someData.getFloat("lat", 0);
            float lng = someData.getFloat("lng", 0);
            pos = lat + ", " + lng;
        }
        lastposition.setText(getActivity().getResources().getString(R.string.settings_lastposition) + " " + pos);
    }

    /**
     * Converts the stored decimal position to a hemisphere letter, whole degrees and decimal
     * minutes cut (not rounded) to three places. Example: lat -16.5 and lng 8.25 give S 16°
     * 30.000, E 08° 15.000.
     */
    private String positionDegrees() {
        double lat = someData.getFloat("lat", 0);
        double lng = someData.getFloat("lng", 0);

        int N_S = 0;
        int E_W = 0;
        int LatDeg = 0;
        int LngDeg = 0;
        double LatMin = 0;
        double LngMin = 0;
        if (lat >= 0) N_S = 78; //N
        else N_S = 83; //S
        if (lng >= 0) E_W = 69; //E
        else E_W = 87; //W

        // Degrees come from the absolute value, so the sign survives only in the letter. The
        // fraction times 60 gives minutes, and flooring minutes*1000 then dividing by 1000
        // truncates to thousandths.
        LatDeg = (int) Math.floor(Math.abs(lat));
        LatMin = Math.floor(((Math.abs(lat) % 1) * 60) * 1000) / 1000d;
        LngDeg = (int) Math.floor(Math.abs(lng));
        LngMin = Math.floor(((Math.abs(lng) % 1) * 60) * 1000) / 1000d;

        // %02d pads degrees to two digits and %06.3f pads minutes to six characters, e.g. 5.5
        // becomes 05.500.
        return String.format("%s %02d\u00B0 %06.3f, %s %02d\u00B0 %06.3f", (char) N_S, LatDeg, LatMin, (char) E_W, LngDeg, LngMin);
    }

    @Override
    public void onResume() {
        // The title is the fourth entry of MainActivity.menuItems, and it is skipped when the
        // activity has no action bar.
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(MainActivity.menuItems.get(3));
        }
        super.onResume();
    }
}
