/*
 * Fills the rows of a cache list from six parallel lists indexed by position: name, type code,
 * found flag, direction text, distance in km and a compass point for the needle. getView reuses
 * row views through a ViewHolder and formats the distance in metric or imperial units according to
 * the unit preference. It picks the type, needle and found images from the strings. Every list
 * needs at least as many entries as distances, which sets the row count.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ListViewAdapter extends ArrayAdapter<String> {
	
	private ArrayList<String> names;
	private ArrayList<String> types;
	private ArrayList<String> founds;
	private ArrayList<String> directions;
	private ArrayList<Float> distances;
	private ArrayList<String> needles;
	Context context;
	
	public static String filename = "MySharedString";
    SharedPreferences someData;
	
	/**
	 * The lists are stored as given, not copied, so entries the caller adds later appear once the
	 * list is refreshed. The ArrayAdapter itself gets no items, which is why getCount is
	 * overridden.
	 */
	public ListViewAdapter(Context context, ArrayList<String> names, ArrayList<String> types,ArrayList<String> founds,ArrayList<String> directions,ArrayList<Float> distances,ArrayList<String> needles) {
		super(context, R.layout.row);
		this.context = context;
		this.names = names;
		this.types = types;
		this.founds = founds;
		this.directions = directions;
		this.distances = distances;
		this.needles = needles;
		someData = context.getSharedPreferences(filename, Context.MODE_PRIVATE); 
	}

	@Override
	public int getCount() {
		// distances is filled last, on the UI thread, once a page's rows are in the other lists
		return distances.size();
	}
	
	static class ViewHolder {
		TextView name;
		TextView distance;
		ImageView type;
		ImageView found;
		ImageView needle;
	}

	@NonNull
    @Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder = null;
		
		// A new row is inflated only when there is none to reuse; the context must be an Activity
		// for the cast to succeed.
		if (rowView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			rowView = inflater.inflate(R.layout.row, parent, false);
			
			// configure view holder
			viewHolder = new ViewHolder();
			viewHolder.name = rowView.findViewById(R.id.name);
			viewHolder.distance = rowView.findViewById(R.id.distance);
			viewHolder.type = rowView.findViewById(R.id.type);
			viewHolder.found = rowView.findViewById(R.id.found);
			viewHolder.needle = rowView.findViewById(R.id.needle);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		
		viewHolder.name.setText(names.get(position));
		
		String dist;
		
		// The unit setting is read for every row, so a change shows on the next redraw.
		if (someData.getInt("unit", 0) == 1) {
			// Below 0.189 mi (about 998 ft) the distance is shown in feet: 0.2 km is 0.124 mi and
			// prints as 656 ft, while 2 km prints as 1.24 mi.
			if (0.621371192 * distances.get(position) < 0.189) {
				dist = String.format(Locale.getDefault(), "%.0f",0.621371192 * distances.get(position) * 5280) + " ft";
			} else {
				dist = String.format(Locale.getDefault(), "%.2f",100 * distances.get(position) * 0.621371192 / 100) + " mi";
			}
		} else {
			// Metric: 0.25 km prints as 250 m and 3.5 km as 3.50 km; the *100000/100 gives metres
			// and the *100/100 leaves km unchanged.
			if (distances.get(position) < 1) {
				dist = String.format(Locale.getDefault(), "%.0f", distances.get(position) * 100000 / 100) + " m";
			} else {
				dist = String.format(Locale.getDefault(), "%.2f", distances.get(position) * 100 / 100) + " km";
			}
		}
		
		viewHolder.distance.setText(directions.get(position) + " " + dist);
		
		// Only these codes have a drawable named type plus the code; any other code, including an
		// empty one, shows type8.
		if (Arrays.asList("2","3","4","5","6","8","11","13","137","453","1858").contains(types.get(position))) {
			viewHolder.type.setImageResource(context.getResources().getIdentifier("type" + types.get(position), "drawable",context.getPackageName()));
		} else {
			viewHolder.type.setImageResource(R.drawable.type8);
		}
		
		// Compares exact compass point strings; N and any other value, including empty, show the
		// north needle.
		if (needles.get(position).equals("NE")) {
			viewHolder.needle.setImageResource(R.drawable.needleno);
		} else if (needles.get(position).equals("E")) {
			viewHolder.needle.setImageResource(R.drawable.needleo);
		} else if (needles.get(position).equals("SE")) {
			viewHolder.needle.setImageResource(R.drawable.needleso);
		} else if (needles.get(position).equals("S")) {
			viewHolder.needle.setImageResource(R.drawable.needles);
		} else if (needles.get(position).equals("SW")) {
			viewHolder.needle.setImageResource(R.drawable.needlesw);
		} else if (needles.get(position).equals("W")) {
			viewHolder.needle.setImageResource(R.drawable.needlew);
		} else if (needles.get(position).equals("NW")) {
			viewHolder.needle.setImageResource(R.drawable.needlenw);
		} else {
			viewHolder.needle.setImageResource(R.drawable.needlen);
		}
		
		// Only the exact string true shows the found marker.
		if (founds.get(position).equals("true")) {
			viewHolder.found.setVisibility(View.VISIBLE);
		} else {
			viewHolder.found.setVisibility(View.GONE);
		}
		
		return rowView;
	}
}
