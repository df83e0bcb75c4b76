/*
 * Runs for every posted notification. It keeps only the messenger's non-summary posts and takes
 * the conversation name and text from MessagingStyle, or from the plain title/text extras. A
 * repeat of the conversation's last stored text is dropped; anything else is written to Database
 * as a conversation and a message. The notification's reply handle goes to NotificationRegistry,
 * and a local "Msg" broadcast names the conversation for open screens. showChatHead binds
 * ChatHeadService on first use and reuses it; unread counting reads the "setCount" and "title"
 * preferences.
 */
package dralatec.hiddenchatforwhatsapp;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps each message the messenger ("com.whatsapp") posts as a notification: the conversation and
 * the message go into Database, the reply action into NotificationRegistry, open screens get a
 * "Msg" broadcast, and a chat head shows it when no screen of the app is in front.
 */
public class NotifyListener extends NotificationListenerService {


    /**
     * Set on the first connection and reused after that. While it is still null, each call to
     * showChatHead binds again.
     */
    private ChatHeadService chatHeadService;



    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        final Notification notification = sbn.getNotification();
        // A group summary bundles posts that also arrive one by one, so skipping it keeps each
        // message from being stored twice.
        if (!"com.whatsapp".equals(sbn.getPackageName())
                || (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return;
        }

        String title;
        String text;
        // Stored and broadcast as the text "true" or "false", not as a boolean.
        String isGroup = "false";
        NotificationCompat.MessagingStyle style =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        // Only the newest message in the style is stored; older ones in the same notification are
        // ignored here.
        if (style != null && !style.getMessages().isEmpty()) {
            List<NotificationCompat.MessagingStyle.Message> messages = style.getMessages();
            NotificationCompat.MessagingStyle.Message last = messages.get(messages.size() - 1);
            // A message without a person is the user's own.
            CharSequence sender = last.getPerson() != null ? last.getPerson().getName() : style.getUser().getName();
            // A group chat has a conversation title; a one-to-one chat falls back to the sender,
            // so sender Ann with no title gives the title "Ann".
            title = String.valueOf(style.getConversationTitle() != null ? style.getConversationTitle() : sender);
            text = String.valueOf(last.getText());
            if (style.isGroupConversation()) {
                // For example, sender Bob with text "yo" in a group gives "Bob: yo".
                text = sender + ": " + text;
                isGroup = "true";
            }
        } else {
            // String.valueOf turns a missing extra into the text "null".
            title = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        Database database = new Database(this);
        // The messenger posts the same notification again, e.g. when another chat gets a message.
        ArrayList<Chats> lastChat = database.getLastChat(title);
        // Only the single last stored message is compared, so the same text arriving twice in a
        // row is also dropped.
        if (!lastChat.isEmpty() && text.equals(lastChat.get(0).Text)) {
            return;
        }

        SharedPreferences preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        String date = new SimpleDateFormat("dd MM yyyy, h:mm:ss a").format(new Date());
        // getTitleId returns null for an unknown conversation. Such a conversation is inserted
        // with count 1 and its picture, then read back for its new ID.
        Integer titleId = database.getTitleId(title);
        if (titleId == null) {
            database.insertTitle(new Titles(null, title, largeIconBytes(notification), 1, date));
            titleId = database.getTitleId(title);
        } else {
            // The conversation open right now stays read.
            if (preferences.getBoolean("setCount", true) || !title.equals(preferences.getString("title", ""))) {
                database.updateCount(titleId, database.getTitleCount(title) + 1);
            }
            database.updateTitleDate(new Titles(titleId, title, null, 0, date));
        }
        // A text containing "Photo" gets the newest file in the images folder as its attachment
        // path; any other text gets an empty path. The direction is always "in".
        database.insertChat(new Chats(title, text, date, titleId, text.contains("Photo") ? newestImage() : "", "in", isGroup));

        // Stored after the database writes, replacing any older handle for this name, so a reply
        // goes through the most recent notification.
        NotificationRegistry.getInstance().putNotification(title, new ConversationNotification(notification));

        Intent msg = new Intent("Msg");
        msg.putExtra("package", sbn.getPackageName());
        msg.putExtra("title", title);
        msg.putExtra("isgroup", isGroup);
        // A local broadcast, so only receivers registered in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);

        // canDrawOverlays exists from API 23 on; the version test keeps older devices from calling
        // it.
        if (!preferences.getBoolean("setVisible", false)
                && (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this))) {
            showChatHead(title);
        }

    }

    /**
     * The first call binds ChatHeadService and keeps the binding, so the heads stay up.
     */
    private void showChatHead(final String title) {

        if (chatHeadService != null) {
            chatHeadService.addChatHead(title);
            return;
        }
        // This connection carries only this call's title; later titles go straight to the stored
        // service.
        bindService(new Intent(this, ChatHeadService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                chatHeadService = ((ChatHeadService.ServiceBinder) service).getService();
                chatHeadService.addChatHead(title);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                chatHeadService = null;
            }
        }, Context.BIND_AUTO_CREATE);

    }

    /**
     * The large icon (the sender's picture) as PNG, or null when there is none.
     */
    private byte[] largeIconBytes(Notification notification) {

        Bitmap bitmap = null;
        // From API 23 the large icon is an Icon, and only a bitmap-backed drawable is used; any
        // other kind gives null. Older versions keep a Bitmap in the extras.
        if (Build.VERSION.SDK_INT >= 23) {
            if (notification.getLargeIcon() != null) {
                Drawable drawable = notification.getLargeIcon().loadDrawable(this);
                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
            }
        } else {
            bitmap = (Bitmap) notification.extras.getParcelable(Notification.EXTRA_LARGE_ICON);
        }
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();

    }

    /**
     * The path of the newest file in the messenger's received images, or "" when there is none.
     */
    private String newestImage() {

        File[] files = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images").listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                // Only regular files count; when two times are equal, the file listed first stays.
                if (file.isFile() && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest == null ? "" : newest.getPath();

    }

}
