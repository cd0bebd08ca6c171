// Stand-in for the in-app billing helper and the billing service behind it, which is not rebuilt.
// It answers as the service would for an unpaid user: setup succeeds, the inventory owns
// nothing, and a purchase flow fails as billing being unavailable. Consuming an owned item
// succeeds and removes it from the inventory; consuming one that is not owned fails the same way.
// Every answer is posted to the main looper, as the real service answers asynchronously.
// The stand-in never fills the owned inventory; only test code in this package may put a
// Purchase into IabHelper.owned to simulate a paid user.
package at.matthias.fluer.geocachingwidget.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The items the user owns; left empty here (see the comment at the top). */
    static final Inventory owned = new Inventory();

    private static final String TAG = "IabHelper";
    private static final String UNAVAILABLE = "Billing service unavailable on this device";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean disposed;

    /** No service is bound and no signature checked, so the context and key go unused. */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        debug("startSetup");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        debug("queryInventoryAsync: " + owned);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        owned);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String payload) {
        debug("launchPurchaseFlow " + sku + ": " + UNAVAILABLE);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, UNAVAILABLE),
                        null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean consumed = purchase != null && owned.purchases.remove(purchase.getSku()) != null;
        debug("consumeAsync " + purchase + ": " + (consumed ? "consumed" : UNAVAILABLE));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, consumed
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of " + purchase.getSku() + ".")
                        : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, UNAVAILABLE));
            }
        });
    }

    /** Nothing is ever left in progress here, so there is nothing to end. */
    public void flagEndAsync() {
    }

    /** No purchase screen is ever started, so no activity result is billing's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Drops the answers not yet delivered; the listeners hear nothing after this. */
    public void dispose() {
        disposed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void post(Runnable answer) {
        if (!disposed) {
            mainHandler.post(answer);
        }
    }

    private void debug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
