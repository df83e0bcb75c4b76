/*
 * Checks what NotifyListener does with posted messenger notifications. Posts builds and posts the
 * notifications, and the test then reads the results from four places: the Database rows, the
 * "Msg" local broadcasts caught in setUp, the reply actions fired through NotificationReplier, and
 * the chat head views that the bound ChatHeadService adds to its window manager. setUp runs before
 * each test, so every test starts with granted access, an empty msgs list and a receiver already
 * listening.
 */
package dralatec.hiddenchatforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flipkart.chatheads.ui.ChatHead;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifyListenerTest
{
    /**
     * Every "Msg" broadcast in arrival order, so msgs.get(2) belongs to the third message posted.
     */
    private final List<Intent> msgs = new ArrayList<>();
    /**
     * A second handle on the app's database, used only to read back what NotifyListener stored.
     */
    private Database database;

    @Before
    public void setUp()
    {
        // Records this package's listener as enabled in the secure settings before anything is
        // posted.
        Posts.grantAccess();
        database = new Database(Posts.app());
        // LocalBroadcastManager delivers through the main looper, so intents reach msgs only once
        // Posts.post idles it.
        LocalBroadcastManager.getInstance(Posts.app()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                msgs.add(intent);
            }
        }, new IntentFilter("Msg"));
    }

    @Test
    public void messagesAreKeptRepliedToAndShownAsChatHeads() throws Exception
    {
        // The photo message carries no file, and the test expects its stored Photo to be the
        // newest file here by last-modified time. IMG-2 at 5000000 ms beats IMG-0 at 3000000 and
        // IMG-1 at 1000000, even though IMG-0 is written last and sorts first by name.
        File images = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images");
        // mkdirs returns false if the folder already exists, so this also proves the storage
        // starts empty.
        assertTrue(images.mkdirs());
        image(images, "IMG-1.jpg", 1000000);
        File newest = image(images, "IMG-2.jpg", 5000000);
        image(images, "IMG-0.jpg", 3000000);

        // Settings.canDrawOverlays answers true from here on, before the service is created.
        ShadowSettings.setCanDrawOverlays(true);
        ChatHeadService heads = Robolectric.setupService(ChatHeadService.class);
        // Robolectric binds nothing by itself; this maps the service's component to this
        // instance's binder, so a bind from the app reaches the very service whose views chatHeads
        // inspects.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(Posts.app(), ChatHeadService.class), heads.onBind(null));

        Bitmap avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Three messages go to one listener: two from Ann (text, then the camera-emoji photo text)
        // and one group message with no large icon.
        Posts.post(Posts.message("Ann", null, "hello", true, avatar),
                Posts.message("Ann", null, "\uD83D\uDCF7 Photo", true, avatar),
                Posts.group("Team", "Bob", "meeting at 5"));

        // Two conversations: Ann with her picture and 2 unread, Team without picture and 1 unread.
        List<Titles> titles = database.getAllTitles();
        assertEquals(2, titles.size());
        Titles ann = titles.get(0);
        Titles team = titles.get(1);
        assertEquals("Ann", ann.Title);
        assertEquals(Integer.valueOf(2), ann.Count);
        assertNotNull(BitmapFactory.decodeByteArray(ann.Photo, 0, ann.Photo.length));
        assertEquals("Team", team.Title);
        assertEquals(Integer.valueOf(1), team.Count);
        // The group was posted without a large icon, so no photo bytes are kept.
        assertNull(team.Photo);
        // Two two-digit fields, a four-digit year, then a time and a word such as AM, as in the
        // date written in the test of the open conversation.
        assertTrue(team.date.matches("\\d\\d \\d\\d \\d{4}, \\d{1,2}:\\d\\d:\\d\\d \\S+"));

        List<Chats> annChats = database.getChatsByTitle("Ann");
        assertEquals(2, annChats.size());
        assertEquals("hello", annChats.get(0).Text);
        // A plain message stores an empty Photo, not null; isGroup and direction are strings.
        assertEquals("", annChats.get(0).Photo);
        assertEquals("false", annChats.get(0).isGroup);
        assertEquals("in", annChats.get(0).direction);
        // Each chat row points at its conversation's title ID.
        assertEquals(ann.ID, annChats.get(0).id_tit);
        assertEquals(newest.getPath(), annChats.get(1).Photo);
        List<Chats> teamChats = database.getChatsByTitle("Team");
        assertEquals(1, teamChats.size());
        // Group text is stored with the sender's name in front.
        assertEquals("Bob: meeting at 5", teamChats.get(0).Text);
        assertEquals("true", teamChats.get(0).isGroup);

        // One "Msg" per message.
        assertEquals(3, msgs.size());
        assertEquals("com.whatsapp", msgs.get(2).getStringExtra("package"));
        assertEquals("Team", msgs.get(2).getStringExtra("title"));
        assertEquals("true", msgs.get(2).getStringExtra("isgroup"));
        assertEquals("false", msgs.get(0).getStringExtra("isgroup"));

        // Each conversation's reply action is kept and answers through NotificationReplier.
        NotificationReplier replier = new NotificationReplier(Posts.app());
        // true for both shows that a reply action was kept under each conversation name.
        assertTrue(replier.sendReply("Ann", "hi Ann"));
        assertTrue(replier.sendReply("Team", "ok"));
        // Comes back in send order, each with the "to" extra of the conversation's own
        // PendingIntent.
        List<Bundle> replies = Posts.replies();
        assertEquals(2, replies.size());
        assertEquals("Ann", replies.get(0).getString("to"));
        assertEquals("Team", replies.get(1).getString("to"));
        // The same text must arrive under both RemoteInput keys.
        for (String key : Posts.REPLY_KEYS)
        {
            assertEquals("hi Ann", String.valueOf(replies.get(0).getCharSequence(key)));
            assertEquals("ok", String.valueOf(replies.get(1).getCharSequence(key)));
        }

        // A chat head for each conversation.
        assertEquals(2, chatHeads(heads).size());
        // The service went into the foreground, which needs the channel checked in StartTest.
        assertNotNull(shadowOf(heads).getLastForegroundNotification());
    }

    @Test
    public void otherPackagesAndGroupSummariesAreIgnored()
    {
        // A well-formed chat from another package and the messenger's group summary must both
        // leave no trace.
        Posts.post(Posts.posted("com.other.app", Posts.chat("Dan", "hey").getNotification()),
                Posts.summary());

        assertTrue(database.getAllTitles().isEmpty());
        assertTrue(database.getAllChats().isEmpty());
        assertNull(NotificationRegistry.getInstance().getNotificationByConverName("Dan"));
        // The summary's title is "WhatsApp"; it must not become a conversation.
        assertNull(NotificationRegistry.getInstance().getNotificationByConverName("WhatsApp"));
        assertTrue(msgs.isEmpty());
    }

    @Test
    public void theSameMessageAgainIsNotStoredAgain()
    {
        // Each post uses a new listener and a new notification id and time, so the match against
        // the earlier message can't rest on either.
        Posts.post(Posts.chat("Eve", "see you"));
        ConversationNotification kept = NotificationRegistry.getInstance().getNotificationByConverName("Eve");
        Posts.post(Posts.chat("Eve", "see you"));

        assertEquals(1, database.getChatsByTitle("Eve").size());
        assertEquals(Integer.valueOf(1), database.getTitleCount("Eve"));
        // The registry still holds an entry equal to the first one.
        assertEquals(kept, NotificationRegistry.getInstance().getNotificationByConverName("Eve"));
        assertEquals(1, msgs.size());
    }

    @Test
    public void theOpenConversationStaysReadButMovesUp()
    {
        Posts.post(Posts.chat("Fay", "one"));
        // Backdates Fay's title to 2000 so that a later refresh of the date is visible.
        database.updateTitleDate(new Titles(database.getTitleId("Fay"), "Fay", null, 0, "01 01 2000, 1:00:00 AM"));
        // Fay is made the open conversation with counting turned off; apply updates the in-memory
        // preferences at once.
        Posts.app().getSharedPreferences("Preferences", 0).edit()
                .putBoolean("setCount", false).putString("title", "Fay").apply();
        Posts.post(Posts.chat("Fay", "two"), Posts.chat("Gus", "three"));

        // Fay's second message leaves her count at 1, while Gus, who is not open, counts his one
        // message.
        assertEquals(Integer.valueOf(1), database.getTitleCount("Fay"));
        assertEquals(Integer.valueOf(1), database.getTitleCount("Gus"));
        assertEquals(2, database.getChatsByTitle("Fay").size());
        // The head of the list must no longer carry the 2000 date set above.
        assertTrue(!"01 01 2000, 1:00:00 AM".equals(database.getAllTitles().get(0).date));
    }

    private static File image(File folder, String name, long modified) throws Exception
    {
        File file = new File(folder, name);
        // One byte, so the file exists with content before its time is set.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(1);
        }
        // setLastModified returns false on failure; the time is in milliseconds since the epoch.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    /**
     * Collects every ChatHead at any depth under the views Robolectric's window manager holds for
     * this context.
     */
    private static List<ChatHead> chatHeads(Context service)
    {
        List<ChatHead> found = new ArrayList<>();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
        {
            find(view, found);
        }
        return found;
    }

    private static void find(View view, List<ChatHead> found)
    {
        // Checked separately from ViewGroup, so a head that is also a container is both kept and
        // searched.
        if (view instanceof ChatHead)
        {
            found.add((ChatHead) view);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                find(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
