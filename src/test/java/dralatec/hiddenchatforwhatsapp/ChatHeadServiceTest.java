/*
 * Drives ChatHeadService under Robolectric by posting chat notifications through Posts and then
 * inspecting the overlay windows that the shadow window manager records. Each test posts messages
 * and taps heads with tap(), which clicks and then drains the main looper. Results are read back
 * from the overlay views, the Database, the two shared preference files and the notification
 * manager. heads(), view(), top() and panels() all walk windows(), and view(), top() and panels()
 * look only at the first recorded window. texts() captures what a head paints by overriding
 * Canvas.drawText, so letter and badge checks see only text drawn through that call.
 */
package dralatec.hiddenchatforwhatsapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.*;
import android.graphics.*;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipkart.chatheads.ui.ChatHead;

import dralatec.hiddenchatforwhatsapp.Splash_exit.activity.SplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/**
 * Native graphics give real Bitmap pixels and Canvas drawing, which colorTypeAndWidthSetBorder's
 * pixel reads and texts() rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatHeadServiceTest {
    /**
     * Used to read the preferences, notification manager, clipboard and started-activity queue
     * that the assertions check.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ChatHeadService service;

    @Before
    public void setUp() {
        Posts.grantAccess();
        // Overlay drawing is allowed before the service is created, so it can add its window.
        ShadowSettings.setCanDrawOverlays(true);
        // AsyncTask work runs inline on the calling thread, so database work started by a post or
        // a tap has finished before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The overlay is drawn frame by frame, as on a device, so view animations run.
        ShadowView.setUseRealDrawTraversals(true);
        // setupService creates the service, so every test starts with it already running.
        service = Robolectric.setupService(ChatHeadService.class);
        // A bind to ChatHeadService from the app now returns this instance's binder, so code that
        // binds reaches the service under test and not a fresh one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatHeadService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // The setting is static and would otherwise carry into later test classes.
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void twoConversationsGiveTwoHeadsAndForegroundNotification() {
        Posts.post(Posts.chat("Ann", "hi"), Posts.chat("Bob", "yo"));
        assertEquals(2, heads().size());
        assertEquals("[A, 1][B, 1]", texts(0) + texts(1));
        // With no saved position in use, the overlay starts at y 200;
        // bubblePositionSetsFirstHeight covers the saved case.
        assertEquals(200, top());
        // Notification 111 must exist once heads are shown;
        // goToAppOpensConversationAndRemovesHeads checks that it goes and comes back.
        assertNotNull(shadowOf(notifications()).getNotification(111));
        // With a screen of the app in front, no head.
        prefs().edit().putBoolean("setVisible", true).apply();
        Posts.post(Posts.chat("Cy", "hey"));
        // Still two, because Cy's message added no head while setVisible is true.
        assertEquals(2, heads().size());
    }

    @Test
    public void secondMessageRaisesBadge() {
        Posts.post(Posts.chat("Ann", "hi"), Posts.chat("Bob", "yo"));
        Posts.post(Posts.chat("Ann", "again"));
        // Ann's badge goes from 1 to 2 while Bob's stays at 1; each head's letter is the first
        // letter of its name.
        assertEquals("[A, 2][B, 1]", texts(0) + texts(1));
    }

    @Test
    public void closingHeadSetsCountTo0() {
        Posts.post(Posts.chat("Ann", "hi"));
        // The first tap opens the conversation and the second closes it.
        tap(0);
        tap(0);
        assertEquals(0, (int) new Database(app).getTitleCount("Ann"));
        // After closing, the stored count is 0 and the badge is no longer drawn, leaving only the
        // letter.
        assertEquals("[A]", texts(0));
    }

    @Test
    public void tapShowsMessagesAndTitle() {
        Posts.post(Posts.chat("Ann", "hi"), Posts.chat("Bob", "yo"), Posts.chat("Bob", "there"));
        // Heads keep post order, so index 1 is Bob.
        tap(1);
        assertEquals("Bob", this.<TextView>view(R.id.centerTitle).getText().toString());
        String shown = shown(view(R.id.recyclerView));
        // The shown text is passed as the failure message so a wrong panel is visible in the
        // report.
        assertTrue(shown, shown.contains("yo") && shown.contains("there") && !shown.contains("hi"));
    }

    @Test
    public void replyGoesThroughMsOrShowsToast() {
        // Ann comes from Posts.chat and Cy from Posts.message with null arguments; the asserts
        // show only Ann's reply goes out.
        Posts.post(Posts.chat("Ann", "hi"), Posts.message("Cy", null, "hey", false, null));
        tap(0);
        send("ok");
        assertEquals(1, Posts.replies().size());
        Bundle reply = Posts.replies().get(0);
        // The reply bundle carries the typed text under REPLY_KEYS[0] and the conversation name
        // under "to".
        assertEquals("ok to Ann", reply.getCharSequence(Posts.REPLY_KEYS[0]) + " to " + reply.getString("to"));
        assertTrue(shown(view(R.id.recyclerView)).contains("ok"));
        // Switching to Cy and sending: a toast appears, no bundle is added and the text is not
        // appended to the list.
        tap(1);
        send("ok");
        assertEquals("Unable To Send, Try Again Later", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Posts.replies().size());
        assertFalse(shown(view(R.id.recyclerView)).contains("ok"));
    }

    @Test
    public void longChatOpensOnFirstUnreadAndSwipeLoadsOlder() {
        // Messages m0 to m19, then open and close so they count as read.
        Posts.post(messages("Dan", 0, 20));
        tap(0);
        tap(0);
        Posts.post(messages("Dan", 20, 40));
        tap(0);
        RecyclerView list = view(R.id.recyclerView);
        // Only the newest 30 of the 40 are loaded, m10 to m39.
        assertEquals(30, list.getAdapter().getItemCount());
        // The first unread (m20, row 10) is the top row shown.
        assertEquals(10, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // Scrolled to the top first, so the pull below refreshes instead of scrolling the list.
        list.scrollToPosition(0);
        idle();
        View swipe = view(R.id.swipeRefreshLayout);
        // DOWN at y 0, MOVE from 40 to 360 and UP at 400, each followed by 20 ms of idling, is a
        // 400 px downward pull.
        for (int y = 0; y <= 400; y += 40) {
            touch(swipe, y == 0 ? MotionEvent.ACTION_DOWN : y < 400 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, y);
        }
        // The spinner settles as the screen is drawn; then older messages load.
        idleFor(1000);
        // The refresh loaded the remaining 10 older messages, m0 to m9.
        assertEquals(40, list.getAdapter().getItemCount());
    }

    @Test
    public void closingTakesThePanelAwayAlsoForADeletedChat() {
        Posts.post(Posts.chat("Ann", "hi"));
        // Open, close, open: one panel is left showing.
        tap(0);
        tap(0);
        tap(0);
        assertEquals(1, panels());
        Database db = new Database(app);
        db.deleteTitle(db.getTitleId("Ann")); // as MainActivity's Delete does
        // Tapping after the title row is gone must still remove the panel, while the head itself
        // stays.
        tap(0);
        assertEquals(0, panels());
        assertEquals(1, heads().size());
    }

    @Test
    public void shortChatOpenedAfterALongOneShowsItsNewMessages() {
        // 70 messages; taps alternate between opening and closing, so after four taps Dan's panel
        // is closed again.
        Posts.post(messages("Dan", 0, 70));
        for (int i = 0; i < 4; i++) {
            tap(0); // the second opening shows the newest 30
        }
        Posts.post(Posts.chat("Ann", "hi"));
        // Ann's head is second; her panel is open when her next 30 messages arrive.
        tap(1);
        Posts.post(messages("Ann", 0, 30));
        ChatDetailAdapter shown = (ChatDetailAdapter) this.<RecyclerView>view(R.id.recyclerView).getAdapter();
        // Messages that arrive while her panel is open are appended, so the last item is the
        // newest, m29.
        assertEquals("m29", shown.getItem(shown.getItemCount() - 1));
    }

    @Test
    public void longPressCopiesMessage() {
        Posts.post(Posts.chat("Ann", "hi"));
        tap(0);
        RecyclerView list = view(R.id.recyclerView);
        long down = SystemClock.uptimeMillis();
        // A DOWN with no UP on the first row, held past the long-press timeout plus 100 ms,
        // triggers the long press.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, list.getChildAt(0).getTop() + 5, 0));
        idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("hi", clip.getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToAppOpensConversationAndRemovesHeads() {
        Posts.post(Posts.chat("Ann", "hi"), Posts.chat("Bob", "yo"));
        tap(1);
        view(R.id.go_to_app).performClick();
        idle();
        // go_to_app leaves "title" and "id" in Preferences for ChatDetail, removes every head and
        // cancels notification 111.
        assertEquals(ChatDetail.class.getName(), started());
        assertEquals("Bob", prefs().getString("title", ""));
        assertEquals((int) new Database(app).getTitleId("Bob"), prefs().getInt("id", 0));
        assertTrue(heads().isEmpty());
        assertNull(shadowOf(notifications()).getNotification(111));
        // The next message brings a head and the notification back.
        Posts.post(Posts.chat("Ann", "back"));
        assertEquals(1, heads().size());
        assertNotNull(shadowOf(notifications()).getNotification(111));
    }

    /** Android binds NotifyListener by itself, so the process may start without the launcher. */
    @Test
    public void headsNotificationOpensMainWithoutLauncher() {
        SplashActivity.adModel = null; // a new process: no static filled yet
        // Runs the application setup again, as the start of a new process would.
        app.onCreate();
        Posts.post(Posts.chat("Ann", "hi"), Posts.chat("Bob", "yo"));
        // The notification's content intent is taken out of its PendingIntent and used to start
        // MainActivity directly.
        Intent open = shadowOf(shadowOf(notifications()).getNotification(111).contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        idle();
        // Both stored conversations are listed even though the app never went through the splash
        // screen.
        assertEquals(2, ((android.widget.ListView) main.findViewById(R.id.main_chat_list)).getCount());
    }

    @Test
    public void goToAudioOpensAudioActivity() {
        Posts.post(Posts.chat("Ann", "hi"));
        tap(0);
        view(R.id.go_to_audio).performClick();
        idle();
        assertEquals(AudioActivity.class.getName(), started());
        // Opening the audio screen also removes all heads.
        assertTrue(heads().isEmpty());
    }

    @Test
    public void openConversationShowsNewMessageWithoutCounting() {
        Posts.post(Posts.chat("Ann", "hi"));
        tap(0);
        Posts.post(Posts.chat("Ann", "news"));
        assertTrue(shown(view(R.id.recyclerView)).contains("news"));
        // Closing, not opening, zeroes the count (closingHeadSetsCountTo0), so a count of 1 means
        // "news" was not counted.
        assertEquals(1, (int) new Database(app).getTitleCount("Ann"));
    }

    @Test
    public void bubblesSizeSetsHeadSizeNeverBelow30dp() {
        float density = app.getResources().getDisplayMetrics().density;
        settings().edit().putInt("bubbles_size", 80).apply();
        Posts.post(Posts.chat("Ann", "hi"));
        // bubbles_size is in dp: 80 gives round(80 × density) pixels.
        assertEquals(Math.round(80 * density), heads().get(0).getWidth());
        tap(0);
        // go_to_app removes the head, so the next post builds a new one that reads the changed
        // size.
        view(R.id.go_to_app).performClick();
        settings().edit().putInt("bubbles_size", 20).apply();
        Posts.post(Posts.chat("Ann", "again"));
        // 20 dp is raised to the 30 dp floor, so the height is round(30 × density).
        assertEquals(Math.round(30 * density), heads().get(0).getHeight());
    }

    @Test
    public void colorTypeAndWidthSetBorder() {
        settings().edit().putString("colorType", "#00ff00").putInt("bubbles_width_border", 8).apply();
        Posts.post(Posts.chat("Ann", "hi"));
        ChatHead head = heads().get(0);
        Bitmap picture = Bitmap.createBitmap(head.getWidth(), head.getHeight(), Bitmap.Config.ARGB_8888);
        head.draw(new Canvas(picture));
        int middle = head.getWidth() / 2;
        // With width 8, a point 4 px in from the top edge and one 5 px in from the right edge are
        // border green.
        assertEquals(Color.GREEN, picture.getPixel(middle, 4));
        assertEquals(Color.GREEN, picture.getPixel(middle * 2 - 5, middle));
        // 12 px in from the top is past the border.
        assertNotEquals(Color.GREEN, picture.getPixel(middle, 12));
    }

    @Test
    public void bubblePositionSetsFirstHeight() {
        settings().edit().putBoolean("key_bubble_position", true).apply();
        prefs().edit().putInt("vertical", 300).apply();
        Posts.post(Posts.chat("Ann", "hi"), Posts.chat("Bob", "yo"));
        // With key_bubble_position on, the saved "vertical" of 300 replaces the default 200.
        assertEquals(300, top());
        // The saved value is left unchanged.
        assertEquals(300, prefs().getInt("vertical", 0));
    }

    private List<View> windows() {
        // Every view the service added through its WindowManager, in the order of adding.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Flattens all window trees and keeps the ChatHead instances in tree order, which the tests
     * treat as post order.
     */
    private List<ChatHead> heads() {
        List<View> all = new ArrayList<>();
        windows().forEach(window -> collect(window, all));
        List<ChatHead> heads = new ArrayList<>();
        all.stream().filter(v -> v instanceof ChatHead).forEach(v -> heads.add((ChatHead) v));
        return heads;
    }

    /** The overlay's height on screen. */
    private int top() {
        return ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).y;
    }

    /**
     * Depth-first pre-order: a parent comes before its children.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private <T extends View> T view(int id) {
        // Searches only the first window and returns null when the id is not there, for example
        // when no panel is open.
        return windows().get(0).findViewById(id);
    }

    /** All text the view shows, rows included. */
    private static String shown(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        StringBuilder text = new StringBuilder();
        // isShown drops hidden text, such as a closed panel's; each text is followed by '|'.
        all.stream().filter(v -> v instanceof TextView && v.isShown()).forEach(v -> text.append(((TextView) v).getText()).append('|'));
        return text.toString();
    }

    /** The texts a head draws: its letter and its badge. */
    private String texts(int index) {
        ChatHead head = heads().get(index);
        List<String> texts = new ArrayList<>();
        // The bitmap only receives the other drawing; the overridden drawText records strings in
        // order, giving for example "[A, 1]".
        head.draw(new Canvas(Bitmap.createBitmap(head.getWidth(), head.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts.toString();
    }

    private void tap(int head) {
        // Clicking the head and then idling lets the resulting open or close finish before the
        // next step.
        heads().get(head).performClick();
        idle();
    }

    private void send(String text) {
        this.<EditText>view(R.id.et_message).setText(text);
        view(R.id.btn_send).performClick();
        idle();
    }

    private static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Every event is at x 50; each one idles 20 ms so the gesture unfolds over time.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, y, 0));
        idleFor(20);
    }

    private static StatusBarNotification[] messages(String name, int from, int to) {
        // One Posts.chat per index from "from" to "to" minus 1; ("Dan", 0, 20) gives m0 to m19.
        return java.util.stream.IntStream.range(from, to).mapToObj(i -> Posts.chat(name, "m" + i)).toArray(StatusBarNotification[]::new);
    }

    /** How many conversation views the overlay holds. */
    private long panels() {
        List<View> all = new ArrayList<>();
        collect(windows().get(0), all);
        // Counts views with the recyclerView id, one per conversation panel present in the first
        // window.
        return all.stream().filter(v -> v.getId() == R.id.recyclerView).count();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String started() {
        // Each call takes one entry from the queue; with none started, getNextStartedActivity
        // returns null and getComponent throws.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private SharedPreferences prefs() {
        // The app's own "Preferences" file, which holds title, id, vertical and setVisible.
        return app.getSharedPreferences("Preferences", 0);
    }

    private SharedPreferences settings() {
        // The default preference file, which holds bubbles_size, colorType, bubbles_width_border
        // and key_bubble_position.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the paused clock forward and runs the tasks that fall due, so delayed callbacks
        // such as long-press or animation frames fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
