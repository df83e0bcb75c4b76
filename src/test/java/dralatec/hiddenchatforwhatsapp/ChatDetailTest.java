/*
 * Drives ChatDetail the way a user reaches it: open stores a conversation in Database, taps its
 * row in a real MainActivity, and builds ChatDetail from the intent MainActivity started.
 * AsyncTask work goes to a paused executor. idle alternates between advancing the main looper and
 * running that executor until no background work is left, so loads and their screen updates finish
 * before the asserts. Robolectric gives each test a fresh application and storage.
 */
package dralatec.hiddenchatforwhatsapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.*;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.*;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** ChatDetail, opened from MainActivity, and its extras. */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Database db = new Database(app);
    /**
     * Holds AsyncTask work until idle runs it, so each test decides when background loads finish.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp()
    {
        // Routes every AsyncTask through background for this test.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Granted up front, so any check for READ_EXTERNAL_STORAGE finds it granted and no request
        // is made.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void idle()
    {
        // Background work may post to the main looper and the other way round, so both run in
        // turns. Advancing a second of looper time also fires posts delayed by up to a second.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } while (background.runAll() > 0);
    }

    /** Stores messages "m0".."m(n-1)", unread of them unread. */
    private ChatDetail open(String title, int n, int unread)
    {
        // In the format NotifyListener writes, and in the past, so no stored message counts as
        // today.
        String date = "01 01 2024, 1:00:00 PM";
        // unread becomes the conversation's Count.
        db.insertTitle(new Titles(null, title, null, unread, date));
        for (int i = 0; i < n; i++) {
            db.insertChat(new Chats(title, "m" + i, date, db.getTitleId(title), "", "in", "false"));
        }
        return open(title);
    }

    /** Taps the conversation's row in MainActivity and opens what it starts. */
    private ChatDetail open(String title)
    {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView titles = main.get().findViewById(R.id.main_chat_list);
        // Clicks the row whose title matches; with no match nothing is started and next is null.
        for (int i = 0; i < titles.getCount(); i++) {
            if (((Titles) titles.getItemAtPosition(i)).Title.equals(title)) {
                titles.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // Pause, then create the new screen, then stop: the order Android uses when one activity
        // covers another.
        main.pause();
        ChatDetail detail = Robolectric.buildActivity(ChatDetail.class, next).setup().get();
        main.stop();
        // Lets ChatDetail's background load and its screen updates finish before the test looks at
        // the list.
        idle();
        return detail;
    }

    private static RecyclerView list(Activity a)
    {
        return a.findViewById(R.id.recyclerView);
    }

    private static int count(Activity a)
    {
        return list(a).getAdapter().getItemCount();
    }

    private static String item(Activity a, int position)
    {
        return ((ChatDetailAdapter) list(a).getAdapter()).getItem(position);
    }

    private static Drawable background(Activity a)
    {
        return a.findViewById(R.id.root_view2222).getBackground();
    }

    private static int lastVisible(Activity a)
    {
        return ((LinearLayoutManager) list(a).getLayoutManager()).findLastVisibleItemPosition();
    }

    private static File file(String path, long modified) throws IOException
    {
        // Paths go under the messenger's media folder, which AudioActivity and NotifyListener
        // read.
        File file = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/" + path);
        file.getParentFile().mkdirs();
        // An empty file is enough to be listed; setLastModified sets the time the code sorts by.
        new FileOutputStream(file).close();
        file.setLastModified(modified);
        return file;
    }

    private static void touch(View target, int action, float x, float y, long downTime)
    {
        // All events passed the same downTime belong to one gesture; the metastate is 0.
        target.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void send(ChatDetail detail, String text)
    {
        ((TextView) detail.findViewById(R.id.et_message)).setText(text);
        // The send button is clicked with the text already in the field, and idle then lets the
        // send's work finish.
        detail.findViewById(R.id.btn_send).performClick();
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes, so rows are phone-sized
    public void opensNewest30WithBannerAndNewestInView()
    {
        // With 40 stored and 5 unread, the newest 30 load, so row 0 is m10. The banner sits on the
        // first unread row, 30 - 5 = 25, and the list is scrolled to the last row, 29.
        ChatDetail detail = open("Ann", 40, 5);
        assertEquals(30, count(detail));
        assertEquals("m10", item(detail, 0));
        TextView banner = list(detail).findViewHolderForAdapterPosition(25).itemView.findViewById(R.id.textViewunread);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("5 UNREAD MESSAGES", banner.getText().toString());
        assertEquals(29, lastVisible(detail));
    }

    @Test
    public void noneUnreadOpensOnNewestOver30UnreadShowsAllUnread()
    {
        ChatDetail detail = open("Ann", 40, 0);
        assertEquals(30, count(detail));
        assertEquals(29, lastVisible(detail));
        // 35 unread is more than 30, so all 35 load and row 0 is m5 (40 - 35).
        detail = open("Bob", 40, 35);
        assertEquals(35, count(detail));
        assertEquals("m5", item(detail, 0));
    }

    @Test
    public void swipeDownShowsAll40() throws Exception
    {
        ChatDetail detail = open("Ann", 40, 0);
        // The swipe only refreshes when the list is scrolled to its top.
        list(detail).scrollToPosition(0);
        idle();
        SwipeRefreshLayout swipe = detail.findViewById(R.id.swipeRefreshLayout);
        long down = SystemClock.uptimeMillis();
        // Drags from y=10 to y=1000 in steps of 20, well past the refresh trigger distance.
        for (int y = 10; y <= 1000; y += 20) {
            touch(swipe, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y, down);
        }
        touch(swipe, MotionEvent.ACTION_UP, 50, 1000, down);
        // The spinner's animation calls the listener; it ends only on a drawn screen.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(swipe.getChildAt(1));
        idle();
        // The refresh loads all 40, so m0 is now row 0.
        assertEquals(40, count(detail));
        assertEquals("m0", item(detail, 0));
    }

    @Test
    public void replyGoesThroughKeptActionAndIsStoredAsOut()
    {
        // Posting first lets NotifyListener store a reply handle for Ann.
        Posts.post(Posts.chat("Ann", "hello"));
        ChatDetail detail = open("Ann");
        send(detail, "hi");
        // Every remote input key carries the reply, as NotificationReplier writes it.
        for (String key : Posts.REPLY_KEYS) {
            assertEquals("hi", Posts.replies().get(0).getCharSequence(key).toString());
        }
        // Index 0 is the received hello; index 1 is the sent reply, stored with direction out.
        Chats stored = db.getChatsByTitle("Ann").get(1);
        assertEquals("hi out", stored.Text + " " + stored.direction);
        assertEquals("hi", item(detail, 1));
    }

    @Test
    public void sentReplyCanBeDeletedRightAway()
    {
        Posts.post(Posts.chat("Ann", "hello"));
        ChatDetail detail = open("Ann");
        send(detail, "hi");
        // Row 1 is the reply just sent; dialog item 0 deletes it.
        longPress(list(detail), 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(1, count(detail));
        assertEquals(1, db.getChatsByTitle("Ann").size());
        assertEquals("hello", db.getChatsByTitle("Ann").get(0).Text);
    }

    @Test
    public void noReplyActionOnlyToastsEmptyTextDoesNothing()
    {
        // No notification was posted for Nobody, so there is no reply handle and the send fails.
        ChatDetail detail = open("Nobody", 1, 0);
        send(detail, "hi");
        assertEquals("Unable To Send, Try Again Later", ShadowToast.getTextOfLatestToast());
        // A failed send stores nothing.
        assertEquals(1, db.getChatsByTitle("Nobody").size());
        ShadowToast.reset();
        // Empty text sends nothing and shows no toast.
        send(detail, "");
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newMessageForTheOpenChatIsAddedOnce()
    {
        Posts.post(Posts.chat("Ann", "one"));
        ChatDetail detail = open("Ann");
        Posts.post(Posts.chat("Ann", "two"));
        idle();
        // Two rows rather than three show that the new message was added exactly once.
        assertEquals(2, count(detail));
        assertEquals("two", item(detail, 1));
    }

    @Test
    public void newMessagePast30ShowsAsTheLastRow()
    {
        ChatDetail detail = open("Ann", 30, 0);
        Posts.post(Posts.chat("Ann", "new"));
        idle();
        // The new message at adapter position 29 means the list keeps 30 rows, with the new
        // message last.
        TextView last = list(detail).findViewHolderForAdapterPosition(29).itemView.findViewById(R.id.tv_message);
        assertEquals("new", last.getText().toString());
    }

    /** A row's views are reused for other rows: each bind sets what it shows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a missing file decodes to nothing, as on a device
    public void reusedRowsShowGroupSenderAndAMissingPictureAsText()
    {
        String date = "01 01 2024, 1:00:00 PM";
        db.insertTitle(new Titles(null, "Ann", null, 0, date));
        // Holders are made by hand: type 1 for the two incoming rows and type 0 for the outgoing
        // ones, each bound twice.
        ChatDetailAdapter adapter = new ChatDetailAdapter(app, new ArrayList<>(Arrays.asList(
                new Chats("Ann", "hi", date, 1, "", "in", "false"),
                new Chats("Ann", "Bob: yo", date, 1, "", "in", "true"),
                new Chats("Ann", "hi", date, 1, "", "out", "false"),
                new Chats("Ann", "Bob: yo", date, 1, "", "out", "true"),
                new Chats("Ann", "Photo", date, 1, "/storage/emulated/0/WhatsApp/Media/WhatsApp Images/gone.jpg", "out", "false"))), "Ann");
        RecyclerView parent = new RecyclerView(app);
        parent.setLayoutManager(new LinearLayoutManager(app));
        RecyclerView.ViewHolder in = adapter.createViewHolder(parent, 1), out = adapter.createViewHolder(parent, 0);
        for (int i = 0; i < 4; i++) {
            adapter.bindViewHolder(i < 2 ? in : out, i);
        }
        // Each holder was bound last with a group message, so each shows the sender title line.
        assertEquals(View.VISIBLE, in.itemView.findViewById(R.id.tv_title).getVisibility());
        assertEquals(View.VISIBLE, out.itemView.findViewById(R.id.tv_title).getVisibility());
        // The picture path doesn't exist, so the row falls back to its text, "Photo", made
        // visible.
        adapter.bindViewHolder(out, 4);
        TextView message = out.itemView.findViewById(R.id.tv_message);
        assertEquals("Photo " + View.VISIBLE, message.getText() + " " + message.getVisibility());
    }

    private static void longPress(RecyclerView list, int position)
    {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // 10 px inside the row's top-left corner, in the list's coordinates.
        float x = row.getX() + 10, y = row.getY() + 10;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, y, down);
        // Holding for a second passes the long-press timeout, so the gesture detector calls
        // onLongPress before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_UP, x, y, down);
    }

    @Test
    public void longPressDeletesOrCopiesTheMessage()
    {
        ChatDetail detail = open("Ann", 3, 0);
        // Deleting row 2 (m2) leaves m0 and m1, both on screen and in Database.
        longPress(list(detail), 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(2, count(detail));
        assertEquals("m1", db.getChatsByTitle("Ann").get(1).Text);
        assertEquals(2, db.getChatsByTitle("Ann").size());

        longPress(list(detail), 0);
        // Dialog item 1 copies the row's text to the clipboard.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("m0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void backMarksTheConversationRead()
    {
        ChatDetail detail = open("Ann", 10, 5);
        // Back resets the unread count from 5 to 0.
        detail.onBackPressed();
        assertEquals(0, (int) db.getTitleCount("Ann"));
    }

    @Test
    public void galleryShowsThe20NewestImages() throws Exception
    {
        ArrayList<String> newest = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            // IMG-i gets a time of (i+1) million ms, and inserting at index 0 makes the list
            // newest first, from IMG-24 down to IMG-0.
            newest.add(0, file("WhatsApp Images/IMG-" + i + ".jpg", 1000000L * (i + 1)).getPath());
        }
        ChatDetail detail = open("Ann", 1, 0);
        shadowOf(detail).clickMenuItem(R.id.action_gallery);
        idle();
        // The started intent's extras hold the 20 newest paths, IMG-24 to IMG-5, in that order.
        assertTrue(shadowOf(detail).getNextStartedActivity().getExtras().toString().contains(newest.subList(0, 20).toString()));
    }

    @Test
    public void pickedBackgroundShowsAndStaysUntilCleared()
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://picker/bg.png");
        // The picked uri returns a 40x60 PNG, and the cursor gives its file path in the _data
        // column.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        RoboCursor path = new RoboCursor();
        path.setColumnNames(Collections.singletonList("_data"));
        path.setResults(new Object[][] {{"/sdcard/bg.png"}});
        shadowOf(app.getContentResolver()).setCursor(uri, path);
        ChatDetail detail = open("Ann", 1, 0);
        shadowOf(detail).clickMenuItem(R.id.action_change);
        // Answers the picker request as if a picture had been chosen.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(background(detail) instanceof BitmapDrawable);
        // Reopening still shows the picture, so the choice is kept beyond the activity.
        detail = open("Ann");
        assertTrue(background(detail) instanceof BitmapDrawable);
        shadowOf(detail).clickMenuItem(R.id.action_clear);
        // Clearing puts back the plain colour background, and reopening keeps it.
        assertEquals(0xFF96BFD2, ((ColorDrawable) background(detail)).getColor());
        assertTrue(background(open("Ann")) instanceof ColorDrawable);
    }

    @Test
    public void audioListsNotesNewestFirstAndPlaysTheTappedOne() throws Exception
    {
        // One note sits in the top folder and a newer one in a dated subfolder, which addFiles
        // reaches by recursion.
        file("WhatsApp Voice Notes/PTT-old.opus", 1000000L);
        DataSource newer = DataSource.toDataSource(file("WhatsApp Voice Notes/202401/PTT-new.opus", 2000000L).getPath());
        // Gives the shadow player media info for the newer file, so prepare succeeds.
        ShadowMediaPlayer.addMediaInfo(newer, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ChatDetail detail = open("Ann", 1, 0);
        shadowOf(detail).clickMenuItem(R.id.action_audio);
        ActivityController<AudioActivity> audio =
                Robolectric.buildActivity(AudioActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        SharedPreferences preferences = app.getSharedPreferences("Preferences", 0);
        // setup resumes the activity, and onResume sets the flag.
        assertTrue(preferences.getBoolean("audio_activity", false));

        ListView notes = audio.get().findViewById(R.id.audio_list);
        assertEquals(2, notes.getCount());
        assertTrue(notes.getItemAtPosition(0).toString().contains("name=PTT-new.opus"));
        // Row 0 is the newer note, so that is the one played.
        shadowOf(notes).performItemClick(0);
        ShadowMediaPlayer player = shadowOf(audio.get().player);
        assertEquals(newer, player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Pausing clears the flag.
        audio.pause();
        assertFalse(preferences.getBoolean("audio_activity", true));
    }
}
