/*
 * Handles in-app purchases of a permanent premium item and a consumable 24-hour item through
 * IabHelper. onCreateView reads the cached flags and starts billing setup; only a successful setup
 * queries the inventory. The inventory listener rewrites the isPremium and is24h flags, then uses
 * the ARG_BUY argument to launch a purchase flow or restore purchases. The purchase listener
 * schedules the 24-hour expiry alarm for the consumable, hides the banner, logs an analytics event
 * and saves the flags. onActivityResult passes results to the helper and pops the fragment, and
 * onDestroy disposes of the helper.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import at.matthias.fluer.geocachingwidget.utils.IabHelper;
import at.matthias.fluer.geocachingwidget.utils.IabResult;
import at.matthias.fluer.geocachingwidget.utils.Inventory;
import at.matthias.fluer.geocachingwidget.utils.Purchase;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BuyFragment extends Fragment implements View.OnClickListener {
    public static final String ARG_BUY = "ARG_BUY";
    /**
     * Request code for every purchase flow started here; onActivityResult passes it back to the
     * helper.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Product ID of the consumable item that the listeners treat as 24-hour access.
     */
    static final String SKU_CONSUME = "test";
    static final String SKU_PREMIUM = "full";
    /**
     * Shared with BootReceiver; the keys isPremium, is24h and 24hfinished are read there too.
     */
    public static String filename = "MySharedString";
    TextView buyText;
    Button get24h;
    Button getpro;
    private FirebaseAnalytics mFirebaseAnalytics;
    IabHelper mHelper;
    boolean mIsPremium = false;
    boolean mIs24h = false;
    SharedPreferences someData;
    /**
     * Taken from ARG_BUY: "premium" or "24h" start that purchase once the inventory arrives,
     * "restore" restores, and null or any other value only refreshes the flags.
     */
    String whatToBuy;
    TextView bottom;
    /**
     * Empty developer payload passed to every purchase launch.
     */
    String payload = "";
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override // at.matthias.fluer.geocachingwidget.utils.IabHelper.QueryInventoryFinishedListener
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Purchase premiumPurchase = inventory.getPurchase(BuyFragment.SKU_PREMIUM);
            BuyFragment.this.mIsPremium = premiumPurchase != null;
            Log.d("GeocachingWidget", "User is " + (BuyFragment.this.mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
            Purchase premium24h = inventory.getPurchase(BuyFragment.SKU_CONSUME);
            BuyFragment.this.mIs24h = premium24h != null;
            Log.d("GeocachingWidget", "User has " + (BuyFragment.this.mIs24h ? "24h Access" : "NO 24h Access"));
            // The saved flags are overwritten with what the inventory reports on each query, so a
            // stale cached true becomes false if the purchase is gone.
            BuyFragment.this.someData = BuyFragment.this.getActivity().getSharedPreferences(BuyFragment.filename, 0);
            SharedPreferences.Editor editor = BuyFragment.this.someData.edit();
            editor.putBoolean("isPremium", BuyFragment.this.mIsPremium);
            editor.putBoolean("is24h", BuyFragment.this.mIs24h);
            editor.apply();
            if (BuyFragment.this.whatToBuy != null) {
                String str = BuyFragment.this.whatToBuy;
                int c = -1;
                // String switch: the hash code narrows the candidates and equals confirms, giving
                // c = 0 for "premium", 1 for "24h" and 2 for "restore". Any other string leaves c
                // at -1, which reaches the plain return.
                int hashCode = str.hashCode();
                if (hashCode != -318452137) {
                    if (hashCode != 49766) {
                        if (hashCode == 1097519758 && str.equals("restore")) {
                            c = 2;
                        }
                    } else if (str.equals("24h")) {
                        c = 1;
                    }
                } else if (str.equals("premium")) {
                    c = 0;
                }
                if (c != 0) {
                    if (c != 1) {
                        if (c == 2) {
                            BuyFragment.this.someData = BuyFragment.this.getActivity().getSharedPreferences(BuyFragment.filename, 0);
                            // Restore starts a new 24-hour window only when no expiry is stored,
                            // and it does so whether or not the 24-hour item was found. An
                            // existing expiry is kept.
                            if (BuyFragment.this.someData.getLong("24hfinished", 0L) == 0) {
                                long h24finished = System.currentTimeMillis() + 86400000L;
                                BuyFragment.this.someData = BuyFragment.this.getActivity().getSharedPreferences(BuyFragment.filename, 0);
                                BuyFragment.this.someData.edit().putLong("24hfinished", h24finished).apply();
                                AlarmManager alarmManager = (AlarmManager) BuyFragment.this.getActivity().getSystemService(Context.ALARM_SERVICE);
                                Intent in = new Intent(BuyFragment.this.getActivity(), H24Receiver.class);
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(BuyFragment.this.getActivity(), 0, in, 0);
                                // Cancelling the matching PendingIntent first leaves a single
                                // pending expiry alarm; it is the same intent identity that
                                // BootReceiver uses.
                                alarmManager.cancel(pendingIntent);
                                alarmManager.set(0, h24finished, pendingIntent);
                            }
                            // 8 is View.GONE; the banner is hidden when either entitlement was
                            // found.
                            if (BuyFragment.this.mIsPremium || BuyFragment.this.mIs24h) {
                                ((LinearLayout) BuyFragment.this.getActivity().findViewById(R.id.banner)).setVisibility(8);
                            }
                            Toast.makeText(BuyFragment.this.getActivity(), BuyFragment.this.getActivity().getResources().getString(R.string.buy_restored), 0).show();
                            // Leaves the buy screen after restoring; an exception from the
                            // fragment manager is only logged.
                            try {
                                BuyFragment.this.getFragmentManager().popBackStack();
                                return;
                            } catch (Exception e) {
                                Log.e("GeocachingWidget", e.toString());
                                return;
                            }
                        }
                        return;
                    }
                    BuyFragment.this.mHelper.launchPurchaseFlow(BuyFragment.this.getActivity(), BuyFragment.SKU_CONSUME, BuyFragment.RC_REQUEST, BuyFragment.this.mPurchaseFinishedListener, BuyFragment.this.payload);
                    return;
                }
                BuyFragment.this.mHelper.launchPurchaseFlow(BuyFragment.this.getActivity(), BuyFragment.SKU_PREMIUM, BuyFragment.RC_REQUEST, BuyFragment.this.mPurchaseFinishedListener, BuyFragment.this.payload);
            }
        }
    };
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override // at.matthias.fluer.geocachingwidget.utils.IabHelper.OnIabPurchaseFinishedListener
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("GeocachingWidget", "Purchase finished: " + result + ", purchase: " + purchase);
            // A failed or cancelled purchase changes nothing, neither the saved flags nor the
            // alarms.
            if (result.isFailure()) {
                return;
            }
            // Stays "error" when the SKU matches neither product; the banner is still hidden and
            // the event is still logged with that value.
            String whatItIs = "error";
            if (purchase.getSku().equals(BuyFragment.SKU_CONSUME)) {
                BuyFragment.this.mIs24h = true;
                // The expiry is 86,400,000 ms (24 h) after the purchase. It overwrites any earlier
                // expiry, so a second purchase restarts the window instead of extending it.
                long h24finished = System.currentTimeMillis() + 86400000L;
                BuyFragment.this.someData = BuyFragment.this.getActivity().getSharedPreferences(BuyFragment.filename, 0);
                SharedPreferences.Editor editor = BuyFragment.this.someData.edit();
                editor.putLong("24hfinished", h24finished);
                editor.apply();
                AlarmManager alarmManager = (AlarmManager) BuyFragment.this.getActivity().getSystemService(Context.ALARM_SERVICE);
                Intent in = new Intent(BuyFragment.this.getActivity(), H24Receiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(BuyFragment.this.getActivity(), 0, in, 0);
                alarmManager.cancel(pendingIntent);
                // Type 0 is RTC_WAKEUP; the alarm fires once at the expiry time.
                alarmManager.set(0, h24finished, pendingIntent);
                whatItIs = "24h";
            } else if (purchase.getSku().equals(BuyFragment.SKU_PREMIUM)) {
                BuyFragment.this.mIsPremium = true;
                whatItIs = "pro";
            }
            ((LinearLayout) BuyFragment.this.getActivity().findViewById(R.id.banner)).setVisibility(8);
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "ui_action");
            bundle.putString("item_name", "bought");
            bundle.putString("content_type", whatItIs);
            BuyFragment.this.mFirebaseAnalytics.logEvent("select_content", bundle);
            // Both flags are saved together. The premium flag is written unchanged when the
            // 24-hour item was bought, and the reverse also holds.
            BuyFragment.this.someData = BuyFragment.this.getActivity().getSharedPreferences(BuyFragment.filename, 0);
            SharedPreferences.Editor editor2 = BuyFragment.this.someData.edit();
            editor2.putBoolean("isPremium", BuyFragment.this.mIsPremium);
            editor2.putBoolean("is24h", BuyFragment.this.mIs24h);
            editor2.apply();
        }
    };

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.buyfragment, container, false);
        this.getpro = (Button) v.findViewById(R.id.getpro);
        this.getpro.setOnClickListener(this);
        this.get24h = (Button) v.findViewById(R.id.get24h);
        this.get24h.setOnClickListener(this);
        this.buyText = (TextView) v.findViewById(R.id.buytext);
        this.bottom = (TextView) v.findViewById(R.id.probottom);
        // The cached flags fill the fields until the inventory query replaces them.
        this.someData = getActivity().getSharedPreferences(filename, 0);
        this.mIsPremium = this.someData.getBoolean("isPremium", false);
        this.mIs24h = this.someData.getBoolean("is24h", false);
        MainActivity.enabeleDrawer(true);
        this.mHelper = new IabHelper(getActivity(), getActivity().getResources().getString(R.string.play_key));
        this.mHelper.enableDebugLogging(false);
        // Setup runs asynchronously. If it fails, the result is only logged, so no inventory query
        // runs and whatToBuy is never acted on.
        this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override // at.matthias.fluer.geocachingwidget.utils.IabHelper.OnIabSetupFinishedListener
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("GeocachingWidget", "Problem setting up in-app billing: " + result);
                } else {
                    BuyFragment.this.mHelper.queryInventoryAsync(BuyFragment.this.mGotInventoryListener);
                }
            }
        });
        if (getArguments() != null) {
            this.whatToBuy = getArguments().getString(ARG_BUY);
        }
        String str = this.whatToBuy;
        // For a direct purchase the chooser views are hidden because the inventory callback
        // launches the flow itself; "restore" and null keep them visible.
        if (str != null && (str.equals("premium") || this.whatToBuy.equals("24h"))) {
            this.buyText.setVisibility(8);
            this.getpro.setVisibility(8);
            this.get24h.setVisibility(8);
            this.bottom.setVisibility(8);
        }
        // The purchase listener uses this analytics instance when a purchase finishes.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        return v;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // When a launch throws, flagEndAsync is called and the same launch is retried once; an
        // exception from the retry is not caught.
        if (v.getId() == R.id.getpro) {
            try {
                this.mHelper.launchPurchaseFlow(getActivity(), SKU_PREMIUM, RC_REQUEST, this.mPurchaseFinishedListener, this.payload);
            } catch (Exception e) {
                this.mHelper.flagEndAsync();
                this.mHelper.launchPurchaseFlow(getActivity(), SKU_PREMIUM, RC_REQUEST, this.mPurchaseFinishedListener, this.payload);
            }
        } else if (v.getId() == R.id.get24h) {
            try {
                this.mHelper.launchPurchaseFlow(getActivity(), SKU_CONSUME, RC_REQUEST, this.mPurchaseFinishedListener, this.payload);
            } catch (Exception e2) {
                this.mHelper.flagEndAsync();
                this.mHelper.launchPurchaseFlow(getActivity(), SKU_CONSUME, RC_REQUEST, this.mPurchaseFinishedListener, this.payload);
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the result first, and only results it does not handle reach the
        // superclass. The fragment is then popped whatever the request code was.
        if (!this.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        try {
            getFragmentManager().popBackStack();
        } catch (Exception e) {
            Log.e("GeocachingWidget", e.toString());
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(MainActivity.menuItems.get(7));
        }
        super.onResume();
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        // mHelper is null if onCreateView never ran, hence the check; after disposal the field is
        // cleared.
        if (this.mHelper != null) {
            this.mHelper.dispose();
        }
        this.mHelper = null;
        super.onDestroy();
    }
}
