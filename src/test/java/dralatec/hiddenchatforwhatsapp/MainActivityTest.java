/*
 * Tests MainActivity's conversation list from a real Splash and Intro start, with conversations
 * stored by posting notifications through Posts. AsyncTask work is queued on a
 * PausedExecutorService, so each test decides when background loads finish. settle() alternates
 * between running that queue and the main looper three times, so that chained background and
 * main-thread steps complete. Helpers read rows through the ListView adapter, drive the contextual
 * delete mode, the search view and menu items, and check the intents started and the "Preferences"
 * values left for ChatDetail.
 */
package dralatec.hiddenchatforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import com.flipkart.chatheads.ChatHeadUtils;

import dralatec.hiddenchatforwhatsapp.Splash_exit.activity.SplashActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The conversation list, from the app's start, with conversations stored by NotifyListener. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds AsyncTask work until runAll, which lets a test stop a reload after its read and before
     * it is shown.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Database db;

    @Before
    public void setUp() {
        // Set before anything posts, so storing and loading both wait on this queue.
        ShadowPausedAsyncTask.overrideExecutor(background);
        db = new Database(Posts.app());
        Posts.grantAccess();
    }

    @Test
    public void listsNewestFirstWithLastMessageTimeAndCount() throws Exception {
        Posts.post(Posts.chat("Ann", "hi"), Posts.chat("Bob", "yo"));
        // Stored dates go down to seconds, so sleeping past one second makes "later" strictly
        // newer and puts Ann first.
        Thread.sleep(1100);
        Posts.post(Posts.chat("Ann", "later"));
        MainActivity a = start();

        assertEquals(Arrays.asList("Ann", "Bob"), names(a));
        assertEquals("later", cell(a, 0, R.id.main_chat_last));
        // Ann has two stored messages and Bob one.
        assertEquals("2", cell(a, 0, R.id.main_chat_count));
        assertEquals("1", cell(a, 1, R.id.main_chat_count));
        String date = db.getLastChat("Ann").get(0).date;
        // The row shows the stored "dd MM yyyy, h:mm:ss a" date reformatted as "h:mm a".
        assertEquals(new SimpleDateFormat("h:mm a").format(new SimpleDateFormat("dd MM yyyy, h:mm:ss a").parse(date)),
                cell(a, 0, R.id.main_chat_time));
        assertEquals(View.GONE, a.findViewById(R.id.empty_list).getVisibility());
    }

    @Test
    public void showsEmptyViewWhenNothingStoredAndReloadsOnMsg() {
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_list).getVisibility());
        assertEquals(View.GONE, list(a).getVisibility());

        // NotifyListener stores the message and broadcasts "Msg" while the list is shown
        Posts.post(Posts.chat("Ann", "hi"));
        // The post's "Msg" broadcast starts a reload, and settle lets it finish and show.
        settle();
        assertEquals(Arrays.asList("Ann"), names(a));
        assertEquals(View.GONE, a.findViewById(R.id.empty_list).getVisibility());
        assertEquals(View.VISIBLE, list(a).getVisibility());
    }

    @Test
    public void searchNarrowsByNameAndClickOpensClickedConversation() {
        Posts.post(Posts.chat("Carl", "a"), Posts.chat("Ann", "b"), Posts.chat("Bob", "c"));
        MainActivity a = start();
        SearchView search = search(a);

        // "AR" matches Carl but neither Ann nor Bob, so the match ignores case.
        search.setQuery("AR", false);
        assertEquals(Arrays.asList("Carl"), names(a));
        // Position 0 is in the filtered list, so Carl is opened and his title and id are left in
        // Preferences.
        list(a).performItemClick(null, 0, 0);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatDetail.class.getName(), opened.getComponent().getClassName());
        assertEquals("Carl", prefs().getString("title", ""));
        assertEquals(db.getTitleId("Carl").intValue(), prefs().getInt("id", 0));

        // An empty query brings back all three.
        search.setQuery("", false);
        assertEquals(3, names(a).size());
    }

    @Test
    public void deleteAsksAndNoKeepsThenDeleteRemovesTitlesAndMessages() {
        Posts.post(Posts.chat("Ann", "a"), Posts.chat("Bob", "b"), Posts.chat("Carl", "c"));
        MainActivity a = start();
        List<String> shown = names(a);

        // Rows 0 and 2 of the shown order are checked, and the negative button deletes nothing.
        AlertDialog dialog = deleteRows(a, 0, 2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(3, db.getAllTitles().size());
        assertEquals(shown, names(a));

        // The selection stays for another try
        AlertDialog again = askDelete(a);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Only the middle row remains, and the deleted titles' messages are gone too.
        assertEquals(Arrays.asList(shown.get(1)), names(a));
        assertEquals(1, db.getAllTitles().size());
        assertTrue(db.getChatsByTitle(shown.get(0)).isEmpty());
        assertTrue(db.getChatsByTitle(shown.get(2)).isEmpty());
        assertEquals(1, db.getChatsByTitle(shown.get(1)).size());
    }

    @Test
    public void deleteWhileSearchingRemovesTheRowShown() {
        Posts.post(Posts.chat("Carl", "a"), Posts.chat("Ann", "b"), Posts.chat("Bob", "c"));
        MainActivity a = start();
        search(a).setQuery("carl", false);
        // Row 0 of the filtered list is Carl, so the deletion must use the row shown, not row 0 of
        // the full list.
        deleteRows(a, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // getTitleId gives null once the title is gone.
        assertEquals(null, db.getTitleId("Carl"));
        assertEquals(2, db.getAllTitles().size());
    }

    @Test
    public void tapWhileTheListReloadsOpensTheRowShown() throws Exception {
        Posts.post(Posts.chat("Ann", "a"), Posts.chat("Bob", "b"));
        MainActivity a = start();
        List<String> shown = names(a);
        Thread.sleep(1100);
        // Makes the second row's conversation newest, so the pending reload will reverse the
        // order.
        Posts.post(Posts.chat(shown.get(1), "c"));
        // The background read finishes but the main looper is not idled, so the old order is still
        // on screen.
        background.runAll(); // the reload has read the new order but not shown it yet
        list(a).performItemClick(null, 0, 0);
        // The click must open what row 0 showed, not the row from the newly read order.
        assertEquals(shown.get(0), prefs().getString("title", ""));
    }

    @Test
    public void closedScreensStopHearingMsg() {
        Posts.post(Posts.chat("Ann", "hi"));
        // ChatDetail is set up with "title" already holding Ann, as a tap on the list would leave
        // it.
        prefs().edit().putString("title", "Ann").apply();
        // LocalBroadcastManager's private receiver map, read by reflection; creating and
        // destroying both screens must leave its size where it started.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(Posts.app()), "mReceivers");
        int before = receivers.size();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        Robolectric.buildActivity(ChatDetail.class).setup().destroy();
        assertEquals(before, receivers.size());
    }

    @Test
    public void markAllReadZeroesEveryCount() {
        Posts.post(Posts.chat("Ann", "a"), Posts.chat("Ann", "b"), Posts.chat("Bob", "c"));
        MainActivity a = start();
        // Ann's row is found by name, since the order between equal-time rows is not asserted.
        assertEquals("2", cell(a, names(a).indexOf("Ann"), R.id.main_chat_count));

        shadowOf(a).clickMenuItem(R.id.action_read);
        settle();
        for (Titles t : db.getAllTitles())
            assertEquals(0, t.Count.intValue());
        // A zero count hides the count view, so cell gives "" for both rows.
        assertEquals("", cell(a, 0, R.id.main_chat_count) + cell(a, 1, R.id.main_chat_count));
    }

    @Test
    public void settingsAndAboutOpen() {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.Settings);
        Intent settings = shadowOf(a).getNextStartedActivity();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat)
                s.getSupportFragmentManager().findFragmentById(R.id.settings_container);

        // What the screen stores is what the chat heads read
        ((SeekBarPreference) f.findPreference("bubbles_size")).setValue(80);
        ((ListPreference) f.findPreference("colorType")).setValue("#25D366");
        // Values set through the preference widgets reach the default preferences that
        // CustomChatHeadConfig reads, so 80 dp becomes dpToPx(80).
        assertEquals(ChatHeadUtils.dpToPx(s, 80), new CustomChatHeadConfig(s, 0, 0).getHeadWidth());
        assertEquals(Color.parseColor("#25D366"), Color.parseColor(PreferenceManager
                .getDefaultSharedPreferences(s).getString("colorType", "")));
        // Five preferences are on the settings screen.
        assertEquals(5, f.getPreferenceScreen().getPreferenceCount());

        shadowOf(a).clickMenuItem(R.id.About);
        Activity about = Robolectric.buildActivity(About.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(a.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        // The About screen shows the app name and a version line starting with "Version".
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().startsWith("Version"));
    }

    @Test
    public void rateOpensMarketElseWebLink() {
        MainActivity a = start();
        // With activity checking on, starting an intent that nothing resolves throws, so only
        // links registered through resolves() can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String market = "market://details?id=" + a.getPackageName();
        String web = "http://play.google.com/store/apps/details?id=" + a.getPackageName();
        resolves(web);
        shadowOf(a).clickMenuItem(R.id.Rate);
        // With only the web link resolvable, Rate falls back to it.
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());

        resolves(market);
        shadowOf(a).clickMenuItem(R.id.Rate);
        // Once the market link resolves too, Rate prefers it.
        assertEquals(market, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void overlayPromptYesOpensOverlaySettings() {
        // With overlays off, MainActivity shows the prompt; its positive button opens this
        // package's overlay permission page.
        MainActivity a = start(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + a.getPackageName(), intent.getDataString());
    }

    // Splash -> Intro -> MainActivity, as the app starts with access granted; Intro finishes in onCreate
    private MainActivity start() {
        return start(true);
    }

    // Overlays stay off until then, so posts before it show no chat heads (no ChatHeadService bound here)
    private MainActivity start(boolean overlays) {
        ShadowSettings.setCanDrawOverlays(overlays);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // create() alone is enough to capture the intent Intro starts.
        Activity intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(splash).getNextStartedActivity()).create().get();
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Lets the first list load finish before the test reads rows.
        settle();
        return a;
    }

    private void settle() {
        // Three rounds, because a background load posts its result to the main looper, which can
        // queue more background work.
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AlertDialog deleteRows(MainActivity a, int... positions) {
        // Checking rows starts the list's choice action mode, which askDelete then uses.
        for (int p : positions)
            list(a).setItemChecked(p, true);
        settle();
        return askDelete(a);
    }

    private AlertDialog askDelete(MainActivity a) {
        // The ListView's private action mode is read by reflection, and its delete item is invoked
        // as a menu tap would.
        ActionMode mode = ReflectionHelpers.getField(list(a), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        settle();
        // The dialog returned is the most recent one shown, the delete confirmation.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static SearchView search(MainActivity a) {
        Toolbar toolbar = a.findViewById(R.id.MainChatToolbar);
        // The search view exists only after its menu item is expanded.
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    private static void resolves(String uri) {
        // A default activity for ACTION_VIEW of exactly this URI, so that link resolves while
        // activity checking is on.
        ResolveInfo info = new ResolveInfo();
        info.isDefault = true;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(Posts.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private static ListView list(MainActivity a) {
        return a.findViewById(R.id.main_chat_list);
    }

    private static List<String> names(MainActivity a) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list(a).getAdapter();
        // Empty when the list has no adapter yet, as before the first load.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            names.add(((Titles) adapter.getItem(i)).Title);
        return names;
    }

    // A row's text as drawn, "" when hidden
    private static String cell(MainActivity a, int position, int id) {
        // Builds a fresh row from the adapter instead of a visible child, so rows that were never
        // laid out can be read.
        TextView view = list(a).getAdapter().getView(position, null, list(a)).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static android.content.SharedPreferences prefs() {
        // The same "Preferences" file ChatDetail reads its title and id from.
        return Posts.app().getSharedPreferences("Preferences", 0);
    }
}
