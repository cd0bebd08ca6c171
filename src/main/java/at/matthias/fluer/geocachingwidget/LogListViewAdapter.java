/*
 * Binds geocache log entries, held as five parallel string lists indexed by row position, to the
 * rows of a list view. The adapter keeps its own row count, taken from the names list when it is
 * built and again on each notifyDataSetChanged, so rows added to the shared lists stay hidden
 * until that call. Each row reuses a cached holder of its child views. It shows the log date in
 * the device's date format, picks a label and icon from the log type id, and loads the avatar
 * through Picasso or shows a default image.
 */
package at.matthias.fluer.geocachingwidget;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LogListViewAdapter extends ArrayAdapter<String> {

    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    Context context;
    /**
     * The five lists are kept by reference and shared with the caller, so they must stay equal in
     * length: getView reads every one of them at the same position.
     */
    private ArrayList<String> names;
    private ArrayList<String> founds;
    private ArrayList<String> dates;
    private ArrayList<String> imgs;
    private ArrayList<String> logs;
    /**
     * Row count reported to the list view; it changes only in the constructor and in
     * notifyDataSetChanged, not when the lists grow.
     */
    private int count;

    /**
     * @param context The context.
     * @param names    names parameter.
     * @param founds   founds parameter.
     * @param dates   dates parameter.
     * @param imgs  imgs parameter.
     * @param logs  Logs parameter.
     */

    public LogListViewAdapter(Context context, ArrayList<String> names, ArrayList<String> founds,
                              ArrayList<String> dates, ArrayList<String> imgs, ArrayList<String> logs) {

        super(context, R.layout.logs_row);
        this.context = context;
        this.names = names;
        this.count = names.size();
        this.founds = founds;
        this.dates = dates;
        this.imgs=imgs;
        this.logs=logs;
    }

    public int getCount() {
        return count;
    }

    // the list sees a page's new rows only once it is notified
    @Override
    public void notifyDataSetChanged() {
        // Re-reading the size before the super call makes the list view, which asks getCount while
        // refreshing, see rows appended since the last notification.
        count = names.size();
        super.notifyDataSetChanged();
    }

    /**
     * @param position The position.
     * @param view The view.
     * @param parent   parent parameter.
     */

    @NonNull
    public View getView(int position, View view, @NonNull ViewGroup parent) {

        ViewHolder holder;

        // A null view means there is no recycled row, so the layout is inflated once and its child
        // lookups are cached in the tag; recycled rows reuse that holder and skip findViewById.
        if (view == null) {
            // inflate the row layout
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(R.layout.logs_row, parent, false);

            // view lookup cache stored in tag
            holder = new ViewHolder();
            holder.name = view.findViewById(R.id.name);
            holder.found = view.findViewById(R.id.found);
            holder.foundText=view.findViewById(R.id.found_text);
            holder.date=view.findViewById(R.id.date);
            holder.img=view.findViewById(R.id.avatar);
            holder.log=view.findViewById(R.id.log);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.name.setText(names.get(position));

        String dateStr = dates.get(position);
        // The pattern expects a date, a literal T and a time with seconds; parse reads from the
        // start of the string and ignores any text after the seconds, while the output format
        // shows only the date, in the device's locale settings.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");
        java.text.DateFormat outputFormat = DateFormat.getDateFormat(context);
        Date date = null;
        try {
            date = inputFormat.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // a date that can't be read is shown as it came
        String dateToDisplay = date != null ? outputFormat.format(date) : dateStr;

        holder.date.setText(dateToDisplay);

            // The log type id is compared as text: "2" gives the found label and icon, "3" gives
            // not found, and every other id, including unknown ones, is shown as a note.
            if (founds.get(position).equals("2")) {
                holder.foundText.setText(context.getResources().getString(R.string.logs_found));
                holder.found.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.found));
            } else if (founds.get(position).equals("3")) {
                holder.foundText.setText(context.getResources().getString(R.string.logs_not_found));
                holder.found.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.not_found));
            } else {
                holder.foundText.setText(context.getResources().getString(R.string.logs_note));
                holder.found.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.note));
            }

            // Only avatars whose address contains that host are loaded from the network, with the
            // user-avatar prefix swapped for another host; an address containing the host but not
            // that exact prefix is loaded unchanged, and any other value, including an empty one,
            // gets the default image.
            String img = imgs.get(position);
            boolean isURL = false;
            if(imgs.get(position).contains("img.geocaching.com")) {
                isURL = true;
                img = imgs.get(position).replace("http://img.geocaching.com/user/avatar/", "https://s3.amazonaws.com/gs-geo-images/");
            }
            if (isURL) {
                // If the download fails, Picasso puts the default avatar into the view instead.
                Picasso.with(context).load(img).error(R.drawable.default_user).into(holder.img);
            } else {
                holder.img.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_user));
            }

        // Log text arrives as HTML and is rendered as styled text rather than shown as raw markup.
        holder.log.setText(Html.fromHtml(logs.get(position)));


        return view;
    }

    /**
     * Caches one row's child views so a recycled row is filled without searching its layout again.
     */
    static class ViewHolder {
        TextView name;
        ImageView found;
        TextView foundText;
        TextView date;
        ImageView img;
        TextView log;
    }
}
