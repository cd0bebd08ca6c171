/*
 * Supplies the rows of a home-screen widget list from entries stored in the shared preferences
 * file. onCreate reads total_widget indexed entries into parallel lists, along with the unit
 * setting. onDataSetChanged clears the lists and reads them again, so the rows reflect the last
 * saved set. getViewAt builds each row as RemoteViews with the same distance, type, needle and
 * found rules as ListViewAdapter. It also attaches a fill-in intent carrying the cache code, name,
 * position and widget id for clicks.
 */
package at.matthias.fluer.geocachingwidget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ListViewFactory implements RemoteViewsService.RemoteViewsFactory {
	
	public static String filename = "MySharedString";
    SharedPreferences someData;
	
	private Context ctxt=null;
	/**
	 * The widget this factory serves, taken from the creating intent; it is INVALID_APPWIDGET_ID
	 * when the extra is absent.
	 */
	private int appWidgetId;
	
	/**
	 * Read once per load, so a changed unit preference shows only after onDataSetChanged.
	 */
	private int unit = 0;
	
	private ArrayList<String> gcSet = new ArrayList<>();
	private ArrayList<String> typeSet = new ArrayList<>();
	private ArrayList<String> nameSet = new ArrayList<>();
	private ArrayList<String> latSet = new ArrayList<>();
	private ArrayList<String> lngSet = new ArrayList<>();
	private ArrayList<String> foundSet = new ArrayList<>();
	private ArrayList<Float> distanceSet = new ArrayList<>();
	private ArrayList<String> directionSet = new ArrayList<>();
	private ArrayList<String> needleSet = new ArrayList<>();

	public ListViewFactory(Context ctxt, Intent intent) {
		this.ctxt=ctxt;
	    appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		// load all entries from the shared preferences
		someData = ctxt.getSharedPreferences(filename, Context.MODE_PRIVATE);
		
		// Entry i is stored under keys such as gcSet_i and distanceSet_i. A missing count gives
		// empty lists, and a missing key gives the default shown here, such as 0 km for the
		// distance.
		int total_widget = someData.getInt("total_widget", 0);
		
		for (int i = 0; i < total_widget; i++) {
			gcSet.add(someData.getString("gcSet_" + String.valueOf(i), "bla"));
			typeSet.add(someData.getString("typeSet_" + String.valueOf(i), ""));
			nameSet.add(someData.getString("nameSet_" + String.valueOf(i), ""));
			latSet.add(someData.getString("latSet_" + String.valueOf(i), ""));
			lngSet.add(someData.getString("lngSet_" + String.valueOf(i), ""));
			
			foundSet.add(someData.getString("foundSet_" + String.valueOf(i), ""));
			distanceSet.add(someData.getFloat("distanceSet_" + String.valueOf(i), 0));
			directionSet.add(someData.getString("directionSet_" + String.valueOf(i), ""));
			needleSet.add(someData.getString("needleSet_" + String.valueOf(i), ""));
		}
		
		unit = someData.getInt("unit", 0);
	}
	
	@Override
	public void onDestroy() {
	}
	
	@Override
	public int getCount() {
		// onCreate adds one entry per index to every list, so this equals the stored total_widget.
		return gcSet.size();
	}
	
	@Override
	public RemoteViews getViewAt(int position) {
		// Same units and thresholds as ListViewAdapter: 0.5 km prints as 500 m, or as 0.31 mi in
		// imperial mode.
		String dist = "";
		
		RemoteViews row=new RemoteViews(ctxt.getPackageName(),R.layout.row);
		
		if (unit == 1) {		
			if (0.621371192 * distanceSet.get(position) < 0.189) {
				dist = String.format(Locale.getDefault(), "%.0f",0.621371192 * distanceSet.get(position) * 5280) + " ft";
			} else {
				dist = String.format(Locale.getDefault(), "%.2f",100 * distanceSet.get(position) * 0.621371192 / 100) + " mi";
			}
		} else {
			if (distanceSet.get(position) < 1) {
				dist = String.format(Locale.getDefault(), "%.0f", distanceSet.get(position) * 100000 / 100) + " m";
			} else {
				dist = String.format(Locale.getDefault(), "%.2f", distanceSet.get(position) * 100 / 100) + " km";
			}
		}
		
		// Codes without a matching drawable fall back to type8.
		if (Arrays.asList("2","3","4","5","6","8","11","13","137","453","1858").contains(typeSet.get(position))) {
			row.setImageViewResource(R.id.type, getDrawableIdentifier(ctxt, "type" + typeSet.get(position)));
		} else {
			row.setImageViewResource(R.id.type, R.drawable.type8);
		}
		
		row.setTextViewText(R.id.name, nameSet.get(position));
		// Direction and distance are joined with three spaces in widget rows.
		row.setTextViewText(R.id.distance, directionSet.get(position) + "   " + dist);
		
		if (foundSet.get(position).equals("true")) {
			row.setViewVisibility(R.id.found,View.VISIBLE);
		} else {
			row.setViewVisibility(R.id.found,View.GONE);
		}
		
		// Unknown or empty points, and N, show the north needle.
		if (needleSet.get(position).equals("NE")) {
			row.setImageViewResource(R.id.needle, R.drawable.needleno);
		} else if (needleSet.get(position).equals("E")) {
			row.setImageViewResource(R.id.needle, R.drawable.needleo);
		} else if (needleSet.get(position).equals("SE")) {
			row.setImageViewResource(R.id.needle, R.drawable.needleso);
		} else if (needleSet.get(position).equals("S")) {
			row.setImageViewResource(R.id.needle, R.drawable.needles);
		} else if (needleSet.get(position).equals("SW")) {
			row.setImageViewResource(R.id.needle, R.drawable.needlesw);
		} else if (needleSet.get(position).equals("W")) {
			row.setImageViewResource(R.id.needle, R.drawable.needlew);
		} else if (needleSet.get(position).equals("NW")) {
			row.setImageViewResource(R.id.needle, R.drawable.needlenw);
		} else {
			row.setImageViewResource(R.id.needle, R.drawable.needlen);
		}
		
    	// The widget host merges this fill-in intent with the collection's click template, so
    	// these extras reach whatever that template starts when cacherow is tapped.
    	Intent i=new Intent();
    	Bundle extras=new Bundle();
    	extras.putString(WidgetProvider.EXTRA_GC,gcSet.get(position));
    	extras.putString(WidgetProvider.EXTRA_NAME,nameSet.get(position));
    	extras.putInt(WidgetProvider.EXTRA_POS, position);
    	extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
    	i.putExtras(extras);
    	row.setOnClickFillInIntent(R.id.cacherow, i);
    	
 		return(row);
	}
	
	@Override
	public RemoteViews getLoadingView() {
		// Returning null makes the host show its default loading view.
		return(null);
	}
	
	@Override
	public int getViewTypeCount() {
		return(1);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions; with hasStableIds true, a row keeps its id only while the order of
		// stored entries stays the same.
		return(position);
	}
	
	@Override
	public boolean hasStableIds() {
		return(true);
	}
	
	@Override
	public void onDataSetChanged() {
		// the entries the provider saved since are read again
		gcSet.clear();
		typeSet.clear();
		nameSet.clear();
		latSet.clear();
		lngSet.clear();
		foundSet.clear();
		distanceSet.clear();
		directionSet.clear();
		needleSet.clear();
		// onCreate only appends, so the clears above are needed; without them, each refresh would
		// add every row a second time.
		onCreate();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("DiscouragedApi")
	private int getDrawableIdentifier(Context context, String drawableName) {
	     // Looks the drawable up by name at run time; getIdentifier returns 0 when no drawable has
	     // that name.
	     return context.getResources().getIdentifier(drawableName , "drawable" ,context.getPackageName());
	}
}
