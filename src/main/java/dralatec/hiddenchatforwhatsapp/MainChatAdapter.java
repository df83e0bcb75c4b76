/*
 * Binds each Titles row to a photo, a name, a last-message preview, a time and an unread badge,
 * querying the shared Database for the last message on every bind. titles is the shown list and
 * allTitles the full one: filterTitles rebuilds titles from allTitles, and removeTitle updates
 * both lists and the database. Selection is a SparseBooleanArray keyed by row position, so it
 * refers to the current shown order and is reset through removeSelection.
 */
package dralatec.hiddenchatforwhatsapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Rows of the main chat list, one per conversation. The list given to the constructor is the one
 * shown: filterTitles changes it in place (the full list is kept aside), so MainActivity's
 * ArrayOfTitles stays in the order of the rows.
 */
public class MainChatAdapter extends ArrayAdapter<Titles> {

    Context context;
    int resource;
    ArrayList<Titles> titles;
    /**
     * A copy taken in the constructor, changed later only by removeTitle. Titles added to the
     * caller's list after construction are dropped by the next filterTitles.
     */
    ArrayList<Titles> allTitles;
    /**
     * Maps a row position to true for each selected row. The positions refer to the current order
     * of titles.
     */
    SparseBooleanArray selectedIds = new SparseBooleanArray();
    Database db;

    public MainChatAdapter(Context context, int resource, ArrayList<Titles> titles) {
        super(context, resource, titles);
        this.context = context;
        this.resource = resource;
        this.titles = titles;
        this.allTitles = new ArrayList<>(titles);
        // MainActivity's database, so each reload's adapter opens no connection of its own
        this.db = MainActivity.db;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates only when there is no recycled row. Every view is set below, so a recycled row
        // shows nothing left over from its previous conversation.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);

        Titles title = titles.get(position);

        // Stored photo, else the first letter on a colour derived from it, as ChatDetail does
        ImageView photo = convertView.findViewById(R.id.main_chat_photo);
        Bitmap bitmap = null;
        // decodeByteArray returns null for bytes it can't decode, and that case falls through to
        // the letter drawable.
        if (title.Photo != null)
            bitmap = BitmapFactory.decodeByteArray(title.Photo, 0, title.Photo.length);
        if (bitmap != null) {
            photo.setImageBitmap(bitmap);
        } else {
            // Needs a non-empty Title; substring(0, 1) throws on an empty one.
            String letter = title.Title.substring(0, 1);
            photo.setImageDrawable(TextDrawable.builder()
                    .buildRound(letter, ColorGenerator.MATERIAL.getColor(letter)));
        }

        ((TextView) convertView.findViewById(R.id.main_chat_name)).setText(title.Title);

        TextView lastView = convertView.findViewById(R.id.main_chat_last);
        TextView timeView = convertView.findViewById(R.id.main_chat_time);
        // Element 0 is used as the last message. An empty result clears both texts so a recycled
        // row doesn't keep old ones.
        ArrayList<Chats> last = db.getLastChat(title.Title);
        if (last.size() > 0) {
            lastView.setText(last.get(0).Text);
            timeView.setText(formatTime(last.get(0).date));
        } else {
            lastView.setText("");
            timeView.setText("");
        }

        TextView countView = convertView.findViewById(R.id.main_chat_count);
        // Count is an Integer and may be null; null and zero both hide the badge.
        if (title.Count != null && title.Count > 0) {
            countView.setText(String.valueOf(title.Count));
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.GONE);
        }

        // Both branches set a colour, so a recycled row never keeps a selected look.
        convertView.setBackgroundColor(selectedIds.get(position) ? Color.LTGRAY : Color.TRANSPARENT);

        return convertView;
    }

    // Time of day for today's messages, else the day, from the stored "dd MM yyyy, h:mm:ss a"
    private String formatTime(String date) {
        try {
            // For example, "05 03 2024, 9:07:00 PM" parses. If today is 05 03 2024 the prefix
            // matches and "9:07 PM" is shown; otherwise "05/03/2024" is shown. All formats use the
            // default locale, as NotifyListener does when it writes the string.
            Date parsed = new SimpleDateFormat("dd MM yyyy, h:mm:ss a").parse(date);
            if (date.startsWith(new SimpleDateFormat("dd MM yyyy").format(Calendar.getInstance().getTime())))
                return new SimpleDateFormat("h:mm a").format(parsed);
            return new SimpleDateFormat("dd/MM/yyyy").format(parsed);
        } catch (ParseException e) {
            // Text that doesn't parse is shown as stored.
            return date;
        }
    }

    // Keeps only the conversations whose name contains the text, ignoring case
    public void filterTitles(String text) {
        String query = text.toLowerCase(Locale.getDefault());
        // Clearing the list that was given to the constructor, which ArrayAdapter also holds,
        // changes the shown rows in place.
        titles.clear();
        for (Titles title : allTitles) {
            // An empty query keeps every conversation, in the order of allTitles.
            if (query.length() == 0 || title.Title.toLowerCase(Locale.getDefault()).contains(query))
                titles.add(title);
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // Deleting the entry instead of storing false keeps only selected positions in the array,
        // so its size is the selection count.
        if (selectedIds.get(position))
            selectedIds.delete(position);
        else
            selectedIds.put(position, true);
        notifyDataSetChanged();
    }

    public void removeSelection() {
        // A new array rather than a cleared one, so a caller still holding the old one from
        // getSelectedIds keeps its contents.
        selectedIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedIds;
    }

    public Titles getTitleAt(int position) {
        return titles.get(position);
    }

    // Deletes the conversation and its messages, and drops its row
    public void removeTitle(Titles title) {
        // Removes the conversation and its messages by ID. The object is then removed from both
        // lists so it doesn't come back with the next filter.
        db.deleteTitle(title.ID);
        db.deleteChatsByTitleId(title.ID);
        titles.remove(title);
        allTitles.remove(title);
        notifyDataSetChanged();
    }
}
