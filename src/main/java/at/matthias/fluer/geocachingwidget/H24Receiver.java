/*
 * Handles a broadcast by checking the in-app purchase inventory and consuming the purchase with
 * SKU_CONSUME if it is owned. onReceive builds an IabHelper and starts setup. The setup callback
 * queries the inventory, the inventory listener starts the consumption, and the consume listener
 * writes the outcome to the shared preferences file. On success the 24h flag is cleared and nine
 * type flags are set to true. On failure a retry time 24 hours ahead is stored and an alarm is set
 * to deliver this same broadcast again.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import at.matthias.fluer.geocachingwidget.utils.IabHelper;
import at.matthias.fluer.geocachingwidget.utils.IabResult;
import at.matthias.fluer.geocachingwidget.utils.Inventory;
import at.matthias.fluer.geocachingwidget.utils.Purchase;

public class H24Receiver extends BroadcastReceiver{
	
	IabHelper mHelper;
	
	Context supercontext;
	
	public static String filename = "MySharedString";
    SharedPreferences someData;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept in a field because the consume callback runs later and needs it for the preferences
		// and the alarm service.
		supercontext = context;
		
        mHelper = new IabHelper(context, context.getResources().getString(R.string.play_key));
        	        
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);
        
        
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        	public void onIabSetupFinished(IabResult result) 
        	{
	            // Get an inventory of stuff we own.
	            mHelper.queryInventoryAsync(mGotInventoryListener);
        	}
        }
        );
        
    	}
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	    	{
	        // Do we have the 24h purchase?
	        Purchase a24Purchase = inventory.getPurchase(SKU_CONSUME);
	        // True only when the inventory holds a purchase for SKU_CONSUME; without one, nothing
	        // else happens for this broadcast.
	        mIs24h = (a24Purchase != null);
	        
	        Log.d("GeocachingWidget", "User has " + (mIs24h ? "24h" : "NOT 24h"));
	        
	        if (mIs24h) 
	        {
	        	mHelper.consumeAsync(inventory.getPurchase(SKU_CONSUME), mConsumeFinishedListener);
	        	}
	        
	    	}
    	};
	
    static final String SKU_CONSUME = "test";
	
		boolean mIs24h;
		
		
		
		// Callback for when a consumption is finished
		IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		    public void onConsumeFinished(Purchase purchase, IabResult result) 
		    	{
		    	Log.d("GeocachingWidget", "Consumption finished. Purchase: " + purchase + ", result: " + result);
		
		        if (result.isSuccess()) 
		        {		        	
		            // Stored below as false so the saved flag matches the consumed state; removing
		            // 24hfinished drops any stored retry time.
		            mIs24h = false;
	
		        	someData = supercontext.getSharedPreferences(filename, 0);
		            SharedPreferences.Editor editor = someData.edit();

		            editor.putBoolean("is24h", mIs24h);
		            editor.remove("24hfinished");
		            
		            // All listed type keys are set to true together, and apply writes them with
		            // the other edits in one asynchronous commit.
		            editor.putBoolean("type2", true);
		            editor.putBoolean("type3", true);
		            editor.putBoolean("type8", true);
		            editor.putBoolean("type137", true);
		            editor.putBoolean("type6", true);
		            editor.putBoolean("type4", true);
		            editor.putBoolean("type1858", true);
		            editor.putBoolean("type5", true);
		            editor.putBoolean("type11", true);
		            	            
		            editor.apply();
		        	} else 
		    		{
		        		// retry in 24 hours
		        		long time = System.currentTimeMillis() + 24 * 3600 * 1000;
		        		
		        		// The retry time is now plus 86,400,000 ms; 24 * 3600 * 1000 is computed
		        		// in int and stays within its range before the long addition.
		        		someData = supercontext.getSharedPreferences(filename, 0);
	        	        SharedPreferences.Editor editor = someData.edit();
	        	        editor.putLong("24hfinished", time);
	
	        	        editor.apply();
		        		        		
		        		AlarmManager am_stop = (AlarmManager)supercontext.getSystemService(Context.ALARM_SERVICE);
		        		Intent intent_stop = new Intent(supercontext, H24Receiver.class);
		        		// Request code 0 and no flags yield a matching PendingIntent each time, so
		        		// cancel removes an earlier retry before the new alarm is set.
		        		PendingIntent pi_stop = PendingIntent.getBroadcast(supercontext, 0, intent_stop, 0);
		        		am_stop.cancel(pi_stop);
		        		// An RTC alarm does not wake the device; it is delivered once the device
		        		// is awake after the time has passed.
		        		am_stop.set(AlarmManager.RTC, time, pi_stop);
		        		
		    		}
		    }
		};

	
}
