/*
 * Shows one conversation's messages in a RecyclerView, picking an outgoing or incoming row layout
 * for each message from its direction field. onCreateViewHolder inflates the layout for that type,
 * and onBindViewHolder fills it in. Group messages stored as "sender: body" get a colored sender
 * title and the body alone. Items with a matching image path show a scaled picture that opens in a
 * viewer on tap. Every row gets a time stamp that reads "Today" for the current day, and incoming
 * rows can show an unread banner counted from a Database lookup by contact title. The list is held
 * by reference and changed through add, setChats and removeItem, each of which notifies the
 * adapter.
 */
package dralatec.hiddenchatforwhatsapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.util.ColorGenerator;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.io.File;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    SharedPreferences preferences;
    /**
     * Starts at 0 and holds the last count fetched, shared by all incoming rows.
     */
    int unreadCount ;
    /**
     * Static, so each new adapter replaces the instance that every other reader of
     * ChatDetailAdapter.db sees.
     */
    public static Database db;
    String contactTitle;
    /**
     * Messages in display order. The list passed in is stored, not copied, so add and removeItem
     * also change the caller's list.
     */
    private List<Chats> chats;

    ChatDetailAdapter(Context context, ArrayList<Chats> chats, String contactTitle) {
        this.context = context;
        this.chats = chats;
        this.contactTitle =contactTitle;
        db = new Database(context);
        preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return chats == null ? 0 : chats.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact direction "out" maps to the outgoing layout; any other value is treated
        // as incoming.
        if (chats.get(position).direction.equals("out"))
            return 0; // mine_msg
        else
            return 1; // other_msg
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;

        // The type from getItemViewType picks the layout. Default covers type 1, so the returned
        // holder is never left null.
        switch (viewType) {
            case 0: // mine_msg
                view = LayoutInflater.from(context).inflate(R.layout.mine_chats, parent, false);
                holder = new OutgoingViewHolder(view);
                break;
            default: // other_msg
                view = LayoutInflater.from(context).inflate(R.layout.other_chats, parent, false);

                holder = new IncomingViewHolder(view);

                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Switching on the holder's own view type keeps each cast matched to the layout created
        // for it in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case 0: // mine_msg

                OutgoingViewHolder mine = (OutgoingViewHolder) holder;
                final Chats chatat = chats.get(position);

                {
                    // A group message keeps "sender: body" in Text, and the sender is everything
                    // before the first colon: "Ann: hi there" gives "Ann". ColorGenerator.MATERIAL
                    // derives the color from the sender string, so the same name gets the same
                    // color on every row.
                    if (chatat.Text.contains(":")) {

                        if (chatat.isGroup.contains("true")) {


                            ColorGenerator generator = ColorGenerator.MATERIAL; // or use DEFAULT
                            String sender = chatat.Text.substring(0, chatat.Text.indexOf(":"));
                            int color = generator.getColor(sender);
                            mine.titleView.setText(sender);
                            mine.titleView.setTextColor(color);
                            mine.titleView.setVisibility(View.VISIBLE);
                        }

                    }

                    // An item is shown as a picture only when its Photo path contains the images
                    // folder and its Text contains "Photo". Otherwise it is shown as text even if
                    // Photo is set.
                    if ((chatat.Photo.contains("storage/emulated/0/WhatsApp/Media/WhatsApp Images")) && (chatat.Text.contains("Photo"))) {


                            // Holders are recycled, so every branch sets the image and message
                            // visibility again. Otherwise a row could keep the state of an earlier
                            // item. A file that is missing or does not decode shows the text.
                        try {
                            mine.imageView.setVisibility(View.VISIBLE);
                            mine.messageView.setVisibility(View.GONE);
                            Bitmap myBitmap = BitmapFactory.decodeFile(chatat.Photo);
                            // Scaling to a fixed 600 by 600 pixels does not keep the aspect ratio.
                            // If decodeFile returns null for a missing or unreadable file,
                            // createScaledBitmap throws and the catch shows the text.
                            Bitmap bm = Bitmap.createScaledBitmap(myBitmap, 600, 600, true);
                            mine.imageView.setImageBitmap(bm);
                             // A new listener is set on each bind, so a recycled view opens the
                             // current row's file.
                             mine.imageView.setOnClickListener(new OpenFileListener(chatat.Photo));
                        } catch (Exception e) {
                            e.printStackTrace();
                            mine.imageView.setVisibility(View.GONE);
                            mine.messageView.setVisibility(View.VISIBLE);
                            mine.messageView.setText(chatat.Text);
                        }


                    } else {


                        if (chatat.Text.contains(":")) {

                            if (chatat.isGroup.contains("true")) {


                                // The +2 skips the colon and the character after it, so "Ann: hi
                                // there" becomes "hi there"; the sender is already in the title.
                                String txt = chatat.Text.substring(chatat.Text.indexOf(":") + 2, chatat.Text.length());
                                mine.messageView.setText(txt);
                                mine.imageView.setVisibility(View.GONE);
                                mine.messageView.setVisibility(View.VISIBLE);
                            } else {
                                // The null check allows an outgoing layout with no title view.
                                if (mine.titleView != null)
                                    mine.titleView.setVisibility(View.GONE);
                                mine.imageView.setVisibility(View.GONE);
                                mine.messageView.setVisibility(View.VISIBLE);
                                mine.messageView.setText(chatat.Text);
                            }
                        } else {
                            if (mine.titleView != null)
                                mine.titleView.setVisibility(View.GONE);
                            mine.imageView.setVisibility(View.GONE);
                            mine.messageView.setVisibility(View.VISIBLE);
                            mine.messageView.setText(chatat.Text);

                        }

                    }

                    // formatDate drops the seconds, so a stored "..., 3:07:09 PM" becomes "...,
                    // 3:07 PM". It returns null when the stored date does not parse, and the
                    // substring calls below then throw into the catch.
                    String mydate = formatDate(chatat.date);
                    try {
                        // Today's date uses the same "dd MM yyyy" form as the text before the
                        // comma, so a plain string compare decides whether the message is from
                        // today. Both use the default locale and time zone.
                        String today = new SimpleDateFormat("dd MM yyyy").format(Calendar.getInstance().getTime());
                        String day = mydate.substring(0, mydate.indexOf(","));
                        // time keeps the space that follows the comma.
                        String time = mydate.substring(mydate.indexOf(",") + 1, mydate.length());
                        if (day.equals(today)) {
                            mine.timeView.setText("Today, " + time);

                        } else {
                            mine.timeView.setText(mydate);

                        }
                    } catch (Exception e) {
                        // Falls back to the full formatted date when it has no comma or is null.
                        mine.timeView.setText(mydate);

                        e.printStackTrace();
                    }
                }
                break;

            case 1: // other_msg

                IncomingViewHolder other = (IncomingViewHolder) holder;
                final Chats chatat2 = chats.get(position);



                {


                    if (chatat2.Text.contains(":")) {

                        if (chatat2.isGroup.contains("true")) {


                            ColorGenerator generator = ColorGenerator.MATERIAL; // or use DEFAULT
                            String sender = chatat2.Text.substring(0, chatat2.Text.indexOf(":"));
                            int color = generator.getColor(sender);
                            other.titleView.setText(sender);
                            other.titleView.setTextColor(color);
                            other.titleView.setVisibility(View.VISIBLE);
                        }

                    }


                    if ((chatat2.Photo.contains("storage/emulated/0/WhatsApp/Media/WhatsApp Images")) && (chatat2.Text.contains("Photo"))) {


                        // The try keeps a failed decode or scale from breaking the bind; such a row,
                        // and one whose path contains "Images/Sent", shows its text instead.
                        try {
                            // In incoming rows, a photo path containing "Images/Sent" is shown as
                            // text.
                            if (!(chatat2.Photo.contains("Images/Sent"))) {

                                other.imageView.setVisibility(View.VISIBLE);
                                other.messageView.setVisibility(View.GONE);
                                Bitmap myBitmap = BitmapFactory.decodeFile(chatat2.Photo);
                                Bitmap bm = Bitmap.createScaledBitmap(myBitmap, 600, 600, true);
                                other.imageView.setImageBitmap(bm);
                                other.imageView.setOnClickListener(new OpenFileListener(chatat2.Photo));

                            } else {
                                other.imageView.setVisibility(View.GONE);
                                other.messageView.setVisibility(View.VISIBLE);
                                other.messageView.setText(chatat2.Text);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            other.imageView.setVisibility(View.GONE);
                            other.messageView.setVisibility(View.VISIBLE);
                            other.messageView.setText(chatat2.Text);
                        }


                    } else {

                        if (chatat2.Text.contains(":")) {

                            if (chatat2.isGroup.contains("true")) {


                                String txt2 = chatat2.Text.substring(chatat2.Text.indexOf(":") + 2, chatat2.Text.length());
                                other.imageView.setVisibility(View.GONE);
                                other.messageView.setVisibility(View.VISIBLE);
                                other.messageView.setText(txt2);
                            } else {

                                other.titleView.setVisibility(View.GONE);
                                other.imageView.setVisibility(View.GONE);
                                other.messageView.setVisibility(View.VISIBLE);
                                other.messageView.setText(chatat2.Text);
                            }
                        } else {

                            other.titleView.setVisibility(View.GONE);
                            other.imageView.setVisibility(View.GONE);
                            other.messageView.setVisibility(View.VISIBLE);
                            other.messageView.setText(chatat2.Text);

                        }
                    }

                    // unreadCount is a field refreshed on each incoming bind. With no contactTitle
                    // it keeps its last value.
                    if (contactTitle != null) {
                        // Queries the database for this contact on the UI thread during each
                        // incoming bind.
                        unreadCount = db.getTitleCount(contactTitle);
                    }

                    // Both banner views are hidden first, so a recycled row does not keep a banner
                    // from another position.
                    other.unreadView.setVisibility(View.GONE);
                    other.unreadLine.setVisibility(View.GONE);

                    // The banner sits on the first of the last unreadCount rows. With 10 chats and
                    // 3 unread it shows at position 7, above positions 7 to 9. Only incoming rows
                    // check this, so if that position holds an outgoing message, no banner
                    // appears.
                    if ((unreadCount > 0) && ((chats.size() - unreadCount == other.getAdapterPosition()))) {



                        other.unreadView.setVisibility(View.VISIBLE);
                        other.unreadLine.setVisibility(View.VISIBLE);
                        other.unreadView.setText(""+unreadCount+" UNREAD MESSAGES");
                    }

                    // Same date handling as for outgoing rows.
                    String date = formatDate(chatat2.date);
                    try {
                        String today = new SimpleDateFormat("dd MM yyyy").format(Calendar.getInstance().getTime());
                        String day = date.substring(0, date.indexOf(","));
                        String time = date.substring(date.indexOf(",") + 1, date.length());
                        if (day.equals(today)) {
                            other.timeView.setText("Today, " + time);

                        } else {
                            other.timeView.setText(date);

                        }

                    } catch (Exception e) {
                        other.timeView.setText(date);

                        e.printStackTrace();
                    }
                }



                break;

            default:

                break;


        }
    }


    public void add(Chats chat) {
        chats.add(chat);
        // The new item is at the last index, so only that row is inserted.
        notifyItemInserted(chats.size() - 1);
    }

    /**
     * The whole list is replaced, so every row is rebound; that also lets a banner move or
     * disappear with the new counts.
     */
    void setChats(ArrayList<Chats> newChats) {
        // The new list is kept by reference, like the one given to the constructor.
        chats = newChats;
        notifyDataSetChanged();

    }

    public String getItem(int position) {

        // Returns only the message text, not the Chats object.
        return chats.get(position).Text;
    }


    /**
     * Returns -1 when there is no list. An out-of-range position still throws from get.
     */
    int getChatId(int position) {
        if (chats != null)
            return chats.get(position).ID;
        else return -1;
    }

    void removeItem(int position) {
        chats.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows after the removed one, so rows whose index shifted recompute things
        // that depend on position, such as the unread banner.
        notifyItemRangeChanged(position, chats.size());
    }

    interface ItemClickListener {
        void onItemClick(View v, int pos);

        void onItemLongClick(View v, int pos);

    }

    /**
     * Opens a stored file in whatever app handles its type.
     */
    private class OpenFileListener implements View.OnClickListener {
        private final String filePath;

        OpenFileListener(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void onClick(View v) {
            Uri photoURI = Uri.fromFile(new File(filePath));
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The MIME type is guessed from the file name's extension: a path ending in .jpg gives
            // image/jpeg, and an unknown extension gives null.
            intent.setDataAndType(photoURI, URLConnection.guessContentTypeFromName(photoURI.toString()));
            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);


        }
    }





    /**
     * Holds the views of the mine_chats layout, looked up once per inflated row.
     */
    private class OutgoingViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView messageView;
        TextView timeView;

        ImageView imageView;


        OutgoingViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_title);
            messageView = itemView.findViewById(R.id.tv_message);
            timeView = itemView.findViewById(R.id.tv_time);
            imageView = itemView.findViewById(R.id.iv_image);





        }
    }

    /**
     * Holds the views of the other_chats layout, including the unread banner text and its line.
     */
    private class IncomingViewHolder extends RecyclerView.ViewHolder {

        EmojiconTextView titleView;
        EmojiconTextView messageView;
        TextView timeView;

        ImageView imageView;
        LinearLayout unreadLine;

        EmojiconTextView unreadView;

        IncomingViewHolder(View itemView) {
            super(itemView);


            titleView = itemView.findViewById(R.id.tv_title);
            messageView = itemView.findViewById(R.id.tv_message);
            timeView = itemView.findViewById(R.id.tv_time);
            imageView = itemView.findViewById(R.id.iv_image);
            unreadView = itemView.findViewById(R.id.textViewunread);
            unreadLine = itemView.findViewById(R.id.unreadLine);
            // LinkMovementMethod makes links in the message text tappable.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());


        }
    }

    /**
     * Reads the stored "dd MM yyyy, h:mm:ss a" text and writes it back without seconds. Both
     * formats use the default locale, so the AM/PM markers must match it. A parse failure is
     * printed and yields null.
     */
    private String formatDate(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy, h:mm:ss a");
        try {
            Date date = sdf.parse(dateString);

            sdf = new SimpleDateFormat("dd MM yyyy, h:mm a");
            return   sdf.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }


}
