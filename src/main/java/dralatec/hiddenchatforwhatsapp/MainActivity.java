/*
 * Shows the chat titles stored in Database as a list, newest first, and keeps it current while
 * this screen is in front. onCreate starts NotifyListener, sets up ads, the toolbar and the list,
 * and registers a local receiver for "Msg" broadcasts. While the "main_chat_container" flag is
 * true, each broadcast reloads the titles on a background task. Lifecycle methods write boolean
 * flags into the shared "Preferences" store, and that receiver reads one of them. The static list
 * view, adapter, title array and database are shared by the inner listeners and tasks, which
 * rebuild the adapter after a deletion, a count reset or a reload.
 */
package dralatec.hiddenchatforwhatsapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import dralatec.hiddenchatforwhatsapp.Splash_exit.activity.SplashActivity;
import dralatec.hiddenchatforwhatsapp.Splash_exit.utils.MyApplication;

/**
 * Extends AppCompatActivity so that setSupportActionBar, the androidx SearchView and the
 * MenuItemCompat helpers used below work.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static so that the static LoadTitlesTask can reach the list without an activity reference;
     * it holds the view from the latest onCreate.
     */
    @SuppressLint("StaticFieldLeak")
    static ListView chatList;

    /**
     * Assigned in onCreate, so every lifecycle method, listener and receiver here assumes onCreate
     * has already run.
     */
    static SharedPreferences preferences;

    @SuppressLint("StaticFieldLeak")
    public static Database db;

    /**
     * Rows behind the list, indexed by click position in ItemClickListener. Each rebuild passes
     * this same list to the new adapter, which keeps the positions in step.
     */
    public static ArrayList<Titles> ArrayOfTitles;

    // Adapter currently shown in the chat list
    static MainChatAdapter adapter;

    /**
     * Holds the activity itself, set in onCreate; being static lets LoadTitlesTask build adapters
     * and ClearHistoryTask build dialogs.
     */
    @SuppressLint("StaticFieldLeak")
    static Context context;

    /**
     * Assigned when the options menu is created, so it is null until then.
     */
    SearchView searchView;

    // Saved scroll position
    int savedTopOffset = 0;
    /**
     * Both values are captured in onPause and reapplied in onResume; starting at 0 means the first
     * resume shows the top of the list.
     */
    int savedPosition = 0;

    /**
     * Shown instead of chatList whenever the title list is empty; each reload switches the two
     * views together.
     */
    @SuppressLint("StaticFieldLeak")
    static TextView emptyView;


    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created once in onCreate, reloaded after each close, and shown only when already loaded.
     */
    private InterstitialAd mInterstitialAdMob;
    FrameLayout adMobView;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    ChatUpdateReceiver chatUpdateReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Starting notification listener service
        startService(new Intent(this, NotifyListener.class));

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The listener must be in place before the first load so the loaded event gets logged;
        // this call also creates the ad object that loadAdmobAd checks for null.
        initAdmobFullAd(this);
        loadAdmobAd();

        adMobView = findViewById(R.id.adMobView);
        MyApplication.showAdBanner(MainActivity.this, adMobView);

        // Must be set before db and preferences, which are both built from it.
        context = this;

        db = new Database(context);
        preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        // Setting container variable to true when app is running so updates get put into proper adapter
        preferences.edit().putBoolean("main_chat_container", true).apply();
        // Setting to false so it uses correct adapter
        preferences.edit().putBoolean("detail_chat_container", false).apply();
        // Cleared at start, as in onPause and onDestroy.
        preferences.edit().putBoolean("audio_activity", false).apply();

        preferences.edit().putBoolean("setCount", true).apply();

        // Created here but registered only at the end of onCreate.
        chatUpdateReceiver = new ChatUpdateReceiver(this);

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.MainChatToolbar);
        // After this, onCreateOptionsMenu inflates its items into this toolbar.
        setSupportActionBar(toolbar);

        // Set list to be empty view
        emptyView = findViewById(R.id.empty_list);

        // Set up list
        chatList = findViewById(R.id.main_chat_list);
        chatList.setOnItemClickListener(new ItemClickListener());
        // In modal multi-choice mode a long press starts an action mode run by
        // MultiChoiceListener, while plain taps still go to ItemClickListener.
        chatList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        chatList.setMultiChoiceModeListener(new MultiChoiceListener(this));
        chatList.setTextFilterEnabled(true);

        // Used here only to pick the empty view or the list; no adapter is set until onResume,
        // which runs right after onCreate.
        ArrayOfTitles = db.getAllTitles();

        // Set scroll view to be empty view
        if (ArrayOfTitles.size() == 0) {

            emptyView.setVisibility(View.VISIBLE);
            chatList.setVisibility(View.GONE);

        } else {

            emptyView.setVisibility(View.GONE);
            chatList.setVisibility(View.VISIBLE);
        }

        // Register BroadcastReceiver
        LocalBroadcastManager.getInstance(context).registerReceiver(chatUpdateReceiver,
                new IntentFilter("Msg"));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);


        // Get the SearchView and set its listeners
        MenuItem mi = menu.findItem(R.id.action_search);
        // Assumes the search item's action view is an androidx SearchView; any other class fails
        // this cast.
        searchView = (SearchView) MenuItemCompat.getActionView(mi);

        searchView.setOnQueryTextFocusChangeListener(new FocusChangeListener(this));

        // Each keystroke filters the current adapter through QueryTextListener.
        searchView.setOnQueryTextListener(new QueryTextListener(this));

        // Returning true from both callbacks lets the search bar expand and collapse.
        MenuItemCompat.setOnActionExpandListener(mi, new ActionExpandListener(this));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Starts ClearHistoryTask, which resets counts in the database and then rebuilds the
            // sorted list behind a progress dialog.
            case R.id.action_read:
                try {
                    new ClearHistoryTask(this).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.Settings:
                Intent intent = new Intent(context, SettingsActivity.class);
                startActivity(intent);

                // The interstitial appears over the new screen, and only if one has loaded.
                showAdmobInterstitial();

                return true;
            case R.id.Rate:

                // Link to rate the app
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // If no app handles the market: scheme, the web store page opens instead.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
                return true;

            case R.id.About:
                Intent aboutIntent = new Intent(context, About.class);
                startActivity(aboutIntent);
                return true;


            default:
                // Lets the superclass handle unmatched items, such as the toolbar's home button.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setting container variable to true when app is running so updates get put into proper adapter
        preferences.edit().putBoolean("setVisible", true).apply();
        preferences.edit().putBoolean("main_chat_container", true).apply();
        // Setting to false so it uses correct adapter
        preferences.edit().putBoolean("detail_chat_container", false).apply();
        // The sets counter below cycles through eight values: with the key absent, the first
        // resume stores 6, the seventh stores 0 and the eighth stores 7 again.
        preferences.edit().putBoolean("setCount", true).apply();

        // Count "sets" down, wrapping back to 7 after reaching 0
        if (preferences.getInt("sets", 7) == 0)
            preferences.edit().putInt("sets", 7).apply();
        else preferences.edit().putInt("sets", (preferences.getInt("sets", 7) - 1)).apply();

        // Get all titles in db
        ArrayOfTitles = db.getAllTitles();

        // Set scroll view to be empty view
        if (ArrayOfTitles.size() == 0) {

            // The empty view and the list are switched together so exactly one of them is visible.
            emptyView.setVisibility(View.VISIBLE);
            chatList.setVisibility(View.GONE);

        } else {

            emptyView.setVisibility(View.GONE);
            chatList.setVisibility(View.VISIBLE);
        }

        // With no titles, no new adapter is set and the list stays hidden.
        if (ArrayOfTitles.size() > 0) {

            // Sort to have most recently updated chats at the top
            Collections.sort(ArrayOfTitles,
                    new TitleDateComparator(this, new SimpleDateFormat("dd MM yyyy, h:mm:ss a")));
            // Sorting ascending by parsed date and then reversing puts the newest chat first.
            // SimpleDateFormat built from a pattern alone uses the device's default locale, so the
            // stored AM/PM marker must match that locale's text.
            Collections.reverse(ArrayOfTitles);

            // Set up the new adapter
            adapter = new MainChatAdapter(context, R.layout.main_chat_adaptor, ArrayOfTitles);
            // A new adapter is built on every resume, so rows changed while paused are shown.
            chatList.setAdapter(adapter);
            chatList.setVisibility(View.VISIBLE);


        }

        // Restore scroll position
        chatList.setSelectionFromTop(savedPosition, savedTopOffset);

        // For Android 6.0 onwards ask for the overlay permission if it is missing
        if (Build.VERSION.SDK_INT >= 23 && !android.provider.Settings.canDrawOverlays(this)) {

            // One listener handles both buttons and tells them apart by the button code.
            OverlayPermissionClickListener permissionListener = new OverlayPermissionClickListener(this);
            // Because the dialog cannot be cancelled, the user must answer. onResume runs again
            // after a return from settings, so the dialog comes back until the permission is
            // granted.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.alert_text))
                    .setCancelable(false)
                    .setPositiveButton("Yes", permissionListener)
                    .setNegativeButton("No", permissionListener)
                    .show();

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Get scroll position
        savedPosition = chatList.getFirstVisiblePosition();

        // Top edge of the first visible row, taking padding into account
        View view = chatList.getChildAt(0);
        // The top edge of the first row measured from the padded top. For example, a row scrolled
        // 30 px above the top with 8 px of padding gives -38. With no rows the offset is 0.
        savedTopOffset = view == null ? 0 : view.getTop() - chatList.getPaddingTop();

        // No list updates needed while not in the main activity view
        preferences.edit().putBoolean("main_chat_container", false).apply();
        // Clearing main_chat_container here makes ChatUpdateReceiver ignore broadcasts until the
        // next resume.
        preferences.edit().putBoolean("detail_chat_container", false).apply();
        preferences.edit().putBoolean("audio_activity", false).apply();
        preferences.edit().putBoolean("setVisible", false).apply();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops broadcasts from reaching this instance after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatUpdateReceiver);

        preferences.edit().putBoolean("main_chat_container", false).apply();
        preferences.edit().putBoolean("detail_chat_container", false).apply();
        preferences.edit().putBoolean("audio_activity", false).apply();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after super, which normally finishes the activity; show() does nothing unless an ad
        // has loaded.
        showAdmobInterstitial();
    }


    //////////////////////////////////////////////////////////////////////////////////////////

    class ActionExpandListener implements MenuItemCompat.OnActionExpandListener {

        final MainActivity activity;

        ActionExpandListener(MainActivity activity) {

            this.activity = activity;

        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem mi) {
            // Makes the search icon expand to form a search bar
            return true;
        }

        /**
         * Returning true lets the collapse go ahead.
         */
        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            return true;
        }
    }

    class QueryTextListener implements SearchView.OnQueryTextListener {

        final MainActivity activity;

        QueryTextListener(MainActivity activity) {

            this.activity = activity;

        }

        @Override
        public boolean onQueryTextChange(String newText) {

            // A null query is ignored, and so is any query before onResume has created an adapter.
            if (newText != null)
                // Filter the list view by the text the user entered
                if (adapter != null) {
                    // Trimmed first, so "  abc " filters as "abc".
                    adapter.filterTitles(newText.trim());
                    chatList.invalidate();
                }

            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {

            // Returning false leaves submit to the SearchView's default handling.
            return false;
        }
    }

    class FocusChangeListener implements View.OnFocusChangeListener {
        final MainActivity activity;

        FocusChangeListener(MainActivity activity) {

            this.activity = activity;

        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
        }
    }

    // Keep track of the status bar color so when the action mode ends we return it
    // to what it was originally
    private int savedStatusBarColor;

    private class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {

        final MainActivity activity;

        MultiChoiceListener(MainActivity activity) {

            this.activity = activity;

        }

        // Utilize the contextual action bar
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Darken the status bar while the action mode is shown
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // The old colour is saved before it is overwritten so that onDestroyActionMode can
                // restore it; both steps need API 21.
                savedStatusBarColor = getWindow().getStatusBarColor();
                getWindow().setStatusBarColor(0xFF555555);
            }

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.long_press_menu, menu);
            // Returning true starts the action mode.
            return true;

        }

        // Update the selection count and toggle the item's selection in the adapter
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            // The checked count already includes this change, so the first long press shows "1
            // Selected".
            mode.setTitle(chatList.getCheckedItemCount() + " Selected");
            // Mirrors the list's check state into the adapter, whose selected IDs the delete
            // handler reads.
            adapter.toggleSelection(position);

        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {

                case R.id.action_delete:

                    // Deletion waits for confirmation; pressing No leaves the action mode and its
                    // selection open.
                    new AlertDialog.Builder(context)
                            .setMessage("Delete chat selected")
                            .setCancelable(false)
                            .setPositiveButton("Delete", new ConfirmDeleteClickListener(this, mode))
                            .setNegativeButton("No", new CancelDeleteClickListener(this))
                            .show();
                    return true;

                default:
                    // Returning false leaves unknown items unhandled.
                    return false;

            }
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Return to saved status bar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(savedStatusBarColor);

            }
            // Clears the adapter's selection whether the mode ended through deletion or because
            // the user backed out.
            adapter.removeSelection();


        }

        private class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {

            final MultiChoiceListener listener;
            final ActionMode actionMode;

            ConfirmDeleteClickListener(MultiChoiceListener listener, ActionMode actionMode) {

                this.listener = listener;
                this.actionMode = actionMode;

            }

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Get collection of checked items and then delete them
                SparseBooleanArray checkedItems = adapter.getSelectedIds();
                int key;
                // Walks the sparse array from its highest key down. With positions 1 and 4
                // selected, 4 goes first, so if removeTitle shortens the adapter's list, positions
                // still waiting are not shifted.
                for (int i = checkedItems.size() - 1; i >= 0; i--) {

                    // Entries can hold false, and those are skipped.
                    if (checkedItems.valueAt(i)) {
                        key = checkedItems.keyAt(i);
                        adapter.removeTitle(adapter.getTitleAt(key));
                    }
                }

                // Exit multiple choice mode and refresh list
                actionMode.finish();

                // Updating the array list
                ArrayOfTitles = db.getAllTitles();

                // Set scroll view to be empty view
                if (ArrayOfTitles.size() == 0) {

                    emptyView.setVisibility(View.VISIBLE);
                    chatList.setVisibility(View.GONE);

                } else {

                    emptyView.setVisibility(View.GONE);
                    chatList.setVisibility(View.VISIBLE);
                }


                // Sort to have most recently updated chats at the top
                Collections.sort(ArrayOfTitles,
                        new DeleteSortComparator(this, new SimpleDateFormat("dd MM yyyy, h:mm:ss a")));
                // After the list is reread from the database, the same date sort and reverse put
                // the newest first before the adapter is replaced.
                Collections.reverse(ArrayOfTitles);

                // Reinitialize the adapter with the updated arraylist
                adapter = new MainChatAdapter(context, R.layout.main_chat_adaptor, ArrayOfTitles);
                chatList.setAdapter(adapter);
            }

            /**
             * Applies the same date ordering as TitleDateComparator, oldest first before the
             * caller reverses it.
             */
            class DeleteSortComparator implements Comparator<Titles> {

                final ConfirmDeleteClickListener confirmListener;
                final SimpleDateFormat dateFormat;

                DeleteSortComparator(ConfirmDeleteClickListener confirmListener,
                                     SimpleDateFormat simpleDateFormat) {

                    this.confirmListener = confirmListener;
                    this.dateFormat = simpleDateFormat;

                }


                @Override
                public int compare(Titles o1, Titles o2) {

                    return compareDates(o1, o2);

                }

                public int compareDates(Titles t1, Titles t2) {

                    // Compare dates. Dates are stored as strings so they need to be converted.
                    // Format should remain static: dd MM yyyy, h:mm:ss a
                    try {
                        return dateFormat.parse(t1.date).compareTo(dateFormat.parse(t2.date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // A date that fails to parse on either side makes the pair compare equal (0)
                    // instead of throwing.
                    return 0;
                }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        private class CancelDeleteClickListener implements DialogInterface.OnClickListener {

            final MultiChoiceListener listener;

            CancelDeleteClickListener(MultiChoiceListener listener) {

                this.listener = listener;

            }

            /**
             * Does nothing, so the dialog closes and both the selection and the action mode stay
             * as they were.
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ClearHistoryTask extends AsyncTask<String, Void, Boolean> {

        final MainActivity activity;
        /**
         * The initializer runs when the task is constructed on the UI thread; onPreExecute
         * replaces it with a progress dialog.
         */
        SweetAlertDialog progressDialog = new SweetAlertDialog(context);


        ClearHistoryTask(MainActivity activity) {

            this.activity = activity;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Initialize the progressDialog when about to start loading all titles into adapter
            progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
            progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            progressDialog.setTitleText("Loading");
            progressDialog.setCancelable(false);
            // The dialog cannot be cancelled, so it stays up until refreshList dismisses it.
            progressDialog.show();


        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Runs on a worker thread; the result is always true, even when resetCounts throws.
            return clearHistory(params);

        }

        @Override
        protected void onPostExecute(Boolean result) {

            refreshList(result);

        }

        protected Boolean clearHistory(String... params) {

            try {
                db.resetCounts();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        protected void refreshList(Boolean result) {
            super.onPostExecute(result);

            // Dismissed first, then the list is rebuilt from the reset database.
            progressDialog.dismiss();

            ArrayOfTitles = db.getAllTitles();

            // Sort to have most recently updated chats at the top
            Collections.sort(ArrayOfTitles,
                    new ClearHistoryComparator(this, new SimpleDateFormat("dd MM yyyy, h:mm:ss a")));
            Collections.reverse(ArrayOfTitles);
            // Reinitialize the adapter with the updated arraylist
            adapter = new MainChatAdapter(context, R.layout.main_chat_adaptor, ArrayOfTitles);
            // The new adapter replaces the old one, which also drops any search filter on it.
            chatList.setAdapter(adapter);

        }

        /**
         * Same parsed-date ordering, used only by this task's refresh.
         */
        class ClearHistoryComparator implements Comparator<Titles> {

            final ClearHistoryTask task;
            final SimpleDateFormat dateFormat;

            ClearHistoryComparator(ClearHistoryTask task, SimpleDateFormat simpleDateFormat) {

                this.task = task;
                this.dateFormat = simpleDateFormat;

            }


            @Override
            public int compare(Titles o1, Titles o2) {

                return compareDates(o1, o2);

            }

            public int compareDates(Titles t1, Titles t2) {

                // Compare dates. Dates are stored as strings so they need to be converted.
                // Format should remain static: dd MM yyyy, h:mm:ss a
                try {
                    return dateFormat.parse(t1.date).compareTo(dateFormat.parse(t2.date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // An unparsable date makes the pair compare equal.
                return 0;
            }
        }
    }


    /**
     * Being static, it reaches the screen only through the static fields: it reads context, db,
     * chatList and emptyView, and it writes ArrayOfTitles and adapter.
     */
    private static class LoadTitlesTask extends AsyncTask<String, Void, Boolean> {

        ArrayList<Titles> titles;
        /**
         * Built off the UI thread and put into use only in showTitles.
         */
        MainChatAdapter titlesAdapter;

        LoadTitlesTask() {

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected Boolean doInBackground(String... params) {

            return loadTitles(params);

        }

        @Override
        protected void onPostExecute(Boolean result) {

            showTitles(result);
        }

        protected Boolean loadTitles(String... params) {

            // Runs on the background thread; the new list and adapter replace the shown ones in
            // showTitles on the UI thread, which clicks and selections read.
            titles = db.getAllTitles();

            // Sort to have most recently updated chats at the top
            Collections.sort(titles,
                    new LoadTitlesComparator(this, new SimpleDateFormat("dd MM yyyy, h:mm:ss a")));

            // Reversing the ascending date sort puts the newest chat first.
            Collections.reverse(titles);

            // Adapter
            titlesAdapter = new MainChatAdapter(context, R.layout.main_chat_adaptor, titles);

            // Always true; showTitles does not look at the result.
            return true;


        }

        /**
         * The same parsed-date ordering, run on the worker thread.
         */
        class LoadTitlesComparator implements Comparator<Titles> {

            final LoadTitlesTask loadTask;
            final SimpleDateFormat dateFormat;

            LoadTitlesComparator(LoadTitlesTask loadTitlesTask, SimpleDateFormat simpleDateFormat) {

                this.loadTask = loadTitlesTask;
                this.dateFormat = simpleDateFormat;

            }


            @Override
            public int compare(Titles o1, Titles o2) {

                return compareDates(o1, o2);

            }

            public int compareDates(Titles t1, Titles t2) {

                // Compare dates. Dates are stored as strings so they need to be converted.
                // Format should remain static: dd MM yyyy, h:mm:ss a
                try {
                    return dateFormat.parse(t1.date).compareTo(dateFormat.parse(t2.date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // An unparsable date makes the pair compare equal.
                return 0;
            }
        }


        protected void showTitles(Boolean result) {
            super.onPostExecute(result);

            // Both fields are replaced together on the UI thread, so positions in ArrayOfTitles
            // keep matching the adapter.
            ArrayOfTitles = titles;
            adapter = titlesAdapter;
            chatList.setAdapter(adapter);

            // Set scroll view to be empty view
            if (ArrayOfTitles.size() == 0) {

                emptyView.setVisibility(View.VISIBLE);
                chatList.setVisibility(View.GONE);

            } else {

                emptyView.setVisibility(View.GONE);
                chatList.setVisibility(View.VISIBLE);
            }

        }

    }

    // BroadcastReceiver
    class ChatUpdateReceiver extends BroadcastReceiver {

        final MainActivity activity;

        ChatUpdateReceiver(MainActivity activity) {

            this.activity = activity;

        }

        // Reload the titles while the main chat list is shown
        @Override
        public void onReceive(Context context, Intent intent) {

            // The flag is true from onCreate or onResume until onPause, so broadcasts that arrive
            // while another screen is in front cause no reload; onResume reloads anyway.
            if (preferences.getBoolean("main_chat_container", false)) {

                // execute() queues each task on AsyncTask's serial executor, so a burst of
                // broadcasts produces reloads that run one after another.
                new LoadTitlesTask().execute();

            }

        }
    }


    // If permission is not granted, inform user and send them to settings
    class OverlayPermissionClickListener implements DialogInterface.OnClickListener {

        final MainActivity activity;

        OverlayPermissionClickListener(MainActivity activity) {

            this.activity = activity;

        }

        /**
         * The overlay settings action exists from API 23 on, which matches the version check
         * before this dialog is shown.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {

                case DialogInterface.BUTTON_NEGATIVE:

                    // Hide the dialog
                    dialog.dismiss();
                    break;

                case DialogInterface.BUTTON_POSITIVE:

                    // Hide the dialog
                    dialog.dismiss();

                    // Send user to settings
                    activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + activity.getPackageName())),
                            2084);

                    break;
            }

        }
    }


    /**
     * Orders titles by their parsed date string, oldest first; callers reverse the sorted list.
     */
    class TitleDateComparator implements Comparator<Titles> {

        final MainActivity activity;
        final SimpleDateFormat dateFormat;

        TitleDateComparator(MainActivity activity, SimpleDateFormat simpleDateFormat) {

            this.activity = activity;
            this.dateFormat = simpleDateFormat;

        }


        @Override
        public int compare(Titles o1, Titles o2) {

            return compareDates(o1, o2);

        }

        public int compareDates(Titles t1, Titles t2) {

            // Compare dates. Dates are stored as strings so they need to be converted.
            // Format should remain static: dd MM yyyy, h:mm:ss a
            try {
                // Both strings are parsed on every comparison, so a sort of n titles parses about
                // 2·n·log n strings.
                return dateFormat.parse(t1.date).compareTo(dateFormat.parse(t2.date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // An unparsable date makes the pair compare equal.
            return 0;
        }
    }


    private class ItemClickListener implements AdapterView.OnItemClickListener {

        // Constructor
        public ItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Switch to chat detail activity
            final Intent i = new Intent(context, ChatDetail.class);

            // The title and ID go through preferences rather than intent extras. A position beyond
            // ArrayOfTitles is only logged, and ChatDetail still opens with whatever values were
            // stored before.
            try {

                // Tell SharedPreferences the title that the user clicked on
                preferences.edit().putString("title", ArrayOfTitles.get(position).Title).apply();

                // Tell SharedPreferences the ID number of the title the user clicked on
                preferences.edit().putInt("id", ArrayOfTitles.get(position).ID).apply();


            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            startActivity(i);

            // The interstitial shows over ChatDetail, and only if one has loaded.
            showAdmobInterstitial();

        }
    }

    /**
     * ------------------ADMOB---------------------
     */
    private void initAdmobFullAd(Context context) {
        mInterstitialAdMob = new InterstitialAd(context);
        // The ad unit ID comes from SplashActivity's static adModel, which must be set before this
        // activity starts.
        mInterstitialAdMob.setAdUnitId(SplashActivity.adModel.getAdMobInter());
        mInterstitialAdMob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Bundle params = new Bundle();
                params.putString("adid", "" + SplashActivity.adModel.getAdMobInter());
                mFirebaseAnalytics.logEvent("AdMobInterLoaded", params);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // Nothing is retried on failure; the next close or onCreate is what triggers
                // another load.
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                // Loading again on close keeps an ad ready for the next call to show.
                loadAdmobAd();
            }
        });
    }

    private void loadAdmobAd() {
        // Skips the request when the ad object is missing or an ad is already loaded, which avoids
        // duplicate requests.
        if (mInterstitialAdMob != null && !mInterstitialAdMob.isLoaded()) {
            Bundle params = new Bundle();
            params.putString("adid", "" + SplashActivity.adModel.getAdMobInter());
            mFirebaseAnalytics.logEvent("AdMobInterLoading", params);
            mInterstitialAdMob.loadAd(new AdRequest.Builder().build());
        }
    }

    private void showAdmobInterstitial() {
        // Logs and shows only a loaded ad; otherwise the call does nothing.
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            Bundle params = new Bundle();
            params.putString("adid", "" + SplashActivity.adModel.getAdMobInter());
            mFirebaseAnalytics.logEvent("AdMobInterShow", params);
            mInterstitialAdMob.show();
        }
    }

}
