package dralatec.hiddenchatforwhatsapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dralatec.hiddenchatforwhatsapp.Splash_exit.activity.SplashActivity;

import com.mzelzoghbi.zgallery.ZGridActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 4 and 5: one conversation in ChatDetail, opened from MainActivity, and its extras. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatDetailTest
{
    private static final String DATE = "01 01 2024, 1:00:00 PM";
    private final Context app = RuntimeEnvironment.getApplication();
    private final Database db = new Database(app);
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws Exception
    {
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The app starts at its launcher, which sets what MainActivity reads.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // LocalBroadcastManager is a singleton: drop the receivers of earlier tests' screens.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void idle()
    {
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } while (background.runAll() > 0);
    }

    /** n incoming messages "m0".."m(n-1)", unread of them unread. */
    private void store(String title, int n, int unread)
    {
        db.insertTitle(new Titles(null, title, null, unread, DATE));
        for (int i = 0; i < n; i++) {
            db.insertChat(new Chats(title, "m" + i, DATE, db.getTitleId(title), "", "in", "false"));
        }
    }

    /** Taps the conversation's row in MainActivity and opens the ChatDetail it starts. */
    private ChatDetail open(String title)
    {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.main_chat_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Titles) list.getItemAtPosition(i)).Title.equals(title)) {
                list.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ChatDetail.class.getName(), next.getComponent().getClassName());
        main.pause();
        ChatDetail detail = Robolectric.buildActivity(ChatDetail.class, next).setup().get();
        main.stop();
        idle();
        return detail;
    }

    private static RecyclerView list(Activity a)
    {
        return a.findViewById(R.id.recyclerView);
    }

    private static String text(RecyclerView list, int position)
    {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_message)).getText().toString();
    }

    private static int lastVisible(RecyclerView list)
    {
        return ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
    }

    private SharedPreferences prefs()
    {
        return app.getSharedPreferences("Preferences", 0);
    }

    private void press(View target, int action, float x, float y, long downTime)
    {
        target.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void opensNewest30WithUnreadBannerAndNewestInView()
    {
        store("Ann", 40, 5);
        RecyclerView list = list(open("Ann"));
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals("m10", ((ChatDetailAdapter) list.getAdapter()).getItem(0));
        TextView banner = list.findViewHolderForAdapterPosition(25).itemView.findViewById(R.id.textViewunread);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("5 UNREAD MESSAGES", banner.getText().toString());
        for (int i = 0; i < list.getChildCount(); i++) System.out.println("DBG row " + list.getChildAdapterPosition(list.getChildAt(i)) + " top " + list.getChildAt(i).getTop() + " h " + list.getChildAt(i).getHeight() + " msg h " + list.getChildAt(i).findViewById(R.id.tv_message).getHeight()+ " time h " + list.getChildAt(i).findViewById(R.id.tv_time).getHeight()+ " title " + list.getChildAt(i).findViewById(R.id.tv_title).getVisibility());
        System.out.println("DBG list h " + list.getHeight() + " density " + list.getResources().getDisplayMetrics().density);
        assertEquals(29, lastVisible(list));
        assertEquals("m39", text(list, 29));
    }

    @Test
    public void noneUnreadOpensOnNewestAndOver30UnreadShowsAllUnread()
    {
        store("Ann", 40, 0);
        RecyclerView list = list(open("Ann"));
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals(29, lastVisible(list));

        store("Bob", 40, 35);
        list = list(open("Bob"));
        assertEquals(35, list.getAdapter().getItemCount());
        assertEquals("m5", ((ChatDetailAdapter) list.getAdapter()).getItem(0));
    }

    @Test
    public void swipeDownShowsAll40()
    {
        store("Ann", 40, 0);
        ChatDetail detail = open("Ann");
        RecyclerView list = list(detail);
        list.scrollToPosition(0);
        idle();
        SwipeRefreshLayout swipe = detail.findViewById(R.id.swipeRefreshLayout);
        long down = SystemClock.uptimeMillis();
        press(swipe, MotionEvent.ACTION_DOWN, 50, 10, down);
        for (int y = 20; y <= 1000; y += 20) {
            press(swipe, MotionEvent.ACTION_MOVE, 50, y, down);
        }
        System.out.println("DBG canScrollUp " + list.canScrollVertically(-1) + " first " + ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        press(swipe, MotionEvent.ACTION_UP, 50, 1000, down);
        System.out.println("DBG refreshing " + swipe.isRefreshing());
        View decor = detail.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            decor.draw(canvas);
            idle();
            View circle = swipe.getChildAt(1);
            System.out.println("DBG offset " + detail.loadOffset + " children " + swipe.getChildCount() + " c0 " + swipe.getChildAt(0) + " anim " + swipe.getChildAt(1).getAnimation() + " vis " + circle.getVisibility() + " top " + circle.getTop());
        }
        assertEquals(40, list.getAdapter().getItemCount());
        assertEquals("m0", ((ChatDetailAdapter) list.getAdapter()).getItem(0));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void replyGoesThroughKeptActionAndIsStoredAsOut()
    {
        Posts.post(Posts.chat("Ann", "hello"));
        ChatDetail detail = open("Ann");
        TextView input = detail.findViewById(R.id.et_message);
        input.setText("hi");
        detail.findViewById(R.id.btn_send).performClick();
        idle();

        Bundle reply = Posts.replies().get(0);
        assertEquals("Ann", reply.getString("to"));
        for (String key : Posts.REPLY_KEYS) {
            assertEquals("hi", String.valueOf(reply.getCharSequence(key)));
        }
        ArrayList<Chats> stored = db.getChatsByTitle("Ann");
        assertEquals(2, stored.size());
        assertEquals("hi", stored.get(1).Text);
        assertEquals("out", stored.get(1).direction);
        RecyclerView list = list(detail);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("hi", text(list, 1));
        assertEquals("", input.getText().toString());
    }

    @Test
    public void noKeptReplyActionToastsAndStoresNothingAndEmptyTextIsIgnored()
    {
        store("Nobody Kept", 1, 0);
        ChatDetail detail = open("Nobody Kept");
        TextView input = detail.findViewById(R.id.et_message);
        input.setText("hi");
        detail.findViewById(R.id.btn_send).performClick();
        idle();
        assertEquals("Unable To Send, Try Again Later", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getChatsByTitle("Nobody Kept").size());
        assertEquals(1, list(detail).getAdapter().getItemCount());

        ShadowToast.reset();
        detail.findViewById(R.id.btn_send).performClick();
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getChatsByTitle("Nobody Kept").size());
        assertTrue(Posts.replies().isEmpty());
    }

    @Test
    public void newMessageForOpenChatIsAddedOnce()
    {
        Posts.post(Posts.chat("Ann", "one"));
        ChatDetail detail = open("Ann");
        Posts.post(Posts.chat("Ann", "two"));
        idle();
        RecyclerView list = list(detail);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("two", text(list, 1));
    }

    @Test
    public void longPressDeletesOrCopiesTheMessage()
    {
        store("Ann", 3, 0);
        ChatDetail detail = open("Ann");
        RecyclerView list = list(detail);

        longPress(list, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, db.getChatsByTitle("Ann").size());
        assertEquals("m1", db.getChatsByTitle("Ann").get(1).Text);

        longPress(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("m0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private void longPress(RecyclerView list, int position)
    {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        press(list, MotionEvent.ACTION_DOWN, x, y, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        press(list, MotionEvent.ACTION_UP, x, y, down);
    }

    @Test
    public void backMarksTheConversationRead()
    {
        store("Ann", 10, 5);
        ChatDetail detail = open("Ann");
        detail.onBackPressed();
        assertEquals(0, (int) db.getTitleCount("Ann"));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void galleryShowsThe20NewestImages() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images");
        folder.mkdirs();
        for (int i = 0; i < 25; i++) {
            File image = new File(folder, "IMG-" + i + ".jpg");
            new FileOutputStream(image).close();
            image.setLastModified(1000000L * (i + 1));
        }
        store("Ann", 1, 0);
        ChatDetail detail = open("Ann");
        shadowOf(detail).clickMenuItem(R.id.action_gallery);
        idle();

        Intent grid = shadowOf(detail).getNextStartedActivity();
        ArrayList<String> shown = null;
        for (String key : grid.getExtras().keySet()) {
            if (grid.getExtras().get(key) instanceof ArrayList) {
                shown = grid.getStringArrayListExtra(key);
            }
        }
        assertEquals(20, shown.size());
        assertEquals(new File(folder, "IMG-24.jpg").getAbsolutePath(), shown.get(0));
        assertEquals(new File(folder, "IMG-5.jpg").getAbsolutePath(), shown.get(19));
        assertEquals(ZGridActivity.class.getName(), grid.getComponent().getClassName());
        Activity gallery = Robolectric.buildActivity(ZGridActivity.class, grid).setup().get();
        RecyclerView cells = findRecycler(gallery.getWindow().getDecorView());
        assertEquals(20, cells.getAdapter().getItemCount());
    }

    private static RecyclerView findRecycler(View view)
    {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pickedBackgroundShowsAndStaysUntilCleared() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final File picture = new File(app.getFilesDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://picker/bg.png");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(picture);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public String getString(int column) { return picture.getPath(); }
            @Override public void close() {}
        });
        store("Ann", 1, 0);
        ChatDetail detail = open("Ann");
        shadowOf(detail).clickMenuItem(R.id.action_change);
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(detail.findViewById(R.id.root_view2222).getBackground() instanceof BitmapDrawable);

        detail = open("Ann");
        View root = detail.findViewById(R.id.root_view2222);
        assertTrue(root.getBackground() instanceof BitmapDrawable);
        shadowOf(detail).clickMenuItem(R.id.action_clear);
        assertEquals(0xFF96BFD2, ((ColorDrawable) root.getBackground()).getColor());
        assertTrue(open("Ann").findViewById(R.id.root_view2222).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void audioScreenListsVoiceNotesNewestFirstAndPlaysTheOneTapped() throws Exception
    {
        File folder = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Voice Notes");
        File older = new File(folder, "PTT-old.opus");
        File newer = new File(folder, "202401/PTT-new.opus");
        newer.getParentFile().mkdirs();
        new FileOutputStream(older).close();
        new FileOutputStream(newer).close();
        older.setLastModified(1000000L);
        newer.setLastModified(2000000L);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(newer.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        store("Ann", 1, 0);
        ChatDetail detail = open("Ann");
        shadowOf(detail).clickMenuItem(R.id.action_audio);
        Intent next = shadowOf(detail).getNextStartedActivity();
        ActivityController<AudioActivity> audio = Robolectric.buildActivity(AudioActivity.class, next).setup();
        assertTrue(prefs().getBoolean("audio_activity", false));

        ListView notes = audio.get().findViewById(R.id.audio_list);
        assertEquals(2, notes.getCount());
        shadowOf(notes).populateItems();
        assertTrue(((TextView) notes.getChildAt(0).findViewById(android.R.id.text1)).getText().toString().equals("PTT-new.opus"));
        shadowOf(notes).performItemClick(0);
        ShadowMediaPlayer player = shadowOf(audio.get().player);
        assertEquals(DataSource.toDataSource(newer.getAbsolutePath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        audio.pause();
        assertFalse(prefs().getBoolean("audio_activity", true));
    }
}
