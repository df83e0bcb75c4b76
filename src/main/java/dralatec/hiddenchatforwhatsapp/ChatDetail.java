/*
 * Shows one stored conversation, chosen by the title and id saved in the "Preferences" store, as a
 * paged list of chat rows read from Database, and sends replies through a stored notification.
 * onCreate loads every row for the title, shows the last 30 (or every unread row when more than 30
 * are unread), and wires the send button, swipe refresh, scroll tracking, long-press actions and a
 * local "Msg" broadcast receiver. allChats, displayedChats and loadOffset are shared by those
 * handlers: a swipe moves loadOffset 30 rows earlier and rebuilds the adapter, a broadcast reloads
 * from the database on a background task, and a send writes a new row and appends it. Menu items
 * pick a wallpaper or open a grid of recent images behind a storage permission flow, and lifecycle
 * callbacks write flags to shared preferences and reset the unread count in the database.
 */
package dralatec.hiddenchatforwhatsapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.mzelzoghbi.zgallery.ZGrid;
import com.mzelzoghbi.zgallery.entities.ZColor;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * Screen for a single conversation; every nested listener and task reads and writes this
 * activity's fields directly.
 */
public class ChatDetail extends AppCompatActivity
{
    private RecyclerView recyclerView;
    private EmojiconEditText messageInput;
    private ChatDetailAdapter chatAdapter;
    TextView titleView;
    View rootView;
    /**
     * File path found for the last picked wallpaper, or null when the provider has no such column
     * or value.
     */
    String realPath;
    Uri backgroundUri;
    ImageView emojiButton;
    EmojIconActions emojiActions;
    Toolbar toolbar;
    Database database;
    private BroadcastReceiver chatReceiver;
    /**
     * preferences holds the selected title and id plus screen-state flags; permissionPreferences
     * records, keyed by permission name, that the permission was requested at least once.
     */
    SharedPreferences preferences,permissionPreferences;
    private NotificationRegistry notificationStore;
    SimpleDateFormat dateFormat;
    /**
     * receivedTitle, receivedIsGroup and receivedFormat hold the extras of the latest broadcast
     * and are written by ChatReceiver.
     */
    String currentTime,contactTitle,receivedTitle,receivedIsGroup,receivedFormat;
    Chats newChat;
    Titles titleRecord;
    ImageView contactImage;
    boolean hasLayoutDone;

    String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * allChats is the whole list for the title in database order; displayedChats is the tail of it
     * from loadOffset to the end, which is what the adapter shows.
     */
    ArrayList<Chats> allChats, displayedChats;
    SwipeRefreshLayout refreshLayout;
    boolean returnedFromSettings = false;
    /**
     * loadOffset is the index in allChats of the first shown row; unreadCount is the title's
     * unread count as read when the screen was created.
     */
    int loadOffset, unreadCount;
    /**
     * Set by ChatScrollListener and read by LoadChatsTask to decide whether new rows should scroll
     * into view.
     */
    boolean isAtBottom;
    NoAnimationLayoutManager layoutManager;
    byte[] wallpaperBytes;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_detail_layout);

        database = new Database(this);
        permissionPreferences = getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        recyclerView = findViewById(R.id.recyclerView);
        messageInput = findViewById(R.id.et_message);
        emojiButton = findViewById(R.id.emoji_btn);
        rootView = findViewById(R.id.root_view2222);
        ImageView sendBtn = findViewById(R.id.btn_send);
        allChats = new ArrayList<Chats>();

        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // These flags mark this screen as the open one; ChatReceiver only reloads while
        // detail_chat_container is true.
        preferences.edit().putBoolean("setCount", false).apply();
        preferences.edit().putBoolean("detail_chat_container", true).apply();
        preferences.edit().putBoolean("main_chat_container", false).apply();
        preferences.edit().putBoolean("audio_activity", false).apply();
        preferences.edit().putString("VersionId", "1.2").apply();

        notificationStore = NotificationRegistry.getInstance();
        hasLayoutDone = false;
        chatReceiver = new ChatReceiver(this);
        // VersionId was written as "1.2" just above and apply updates the in-memory values at
        // once, so this check passes and toolbar is set before setSupportActionBar and
        // setOnClickListener use it.
        if(preferences.getString("VersionId", "").equals("1.2")) {
            toolbar = findViewById(R.id.toolbar_chats);
        }
        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(new ToolbarClickListener(this));

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new RefreshListener(this));

        titleView = findViewById(R.id.action_bar_title_1);
        contactTitle = preferences.getString("title", "");

        try {
            // If the lookup throws, unreadCount stays 0 and the list later scrolls to its last
            // item.
            unreadCount = database.getTitleCount(contactTitle);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        if(!contactTitle.equals("")) {
            titleView.setText(contactTitle);
        }

        // A stored photo for the saved id becomes the avatar; otherwise a round drawable shows the
        // title's first character, coloured from that character, so this branch needs a non-empty
        // title.
        if (database.getTitleBitmap(preferences.getInt("id",0)) != null) {
            ImageView image = findViewById(R.id.conversation_contact_photo);
            image.setImageBitmap(database.getTitleBitmap(preferences.getInt("id",0)));
        }
        else {
            ImageView image = findViewById(R.id.conversation_contact_photo);
            ColorGenerator generator = ColorGenerator.MATERIAL;
            String letter = contactTitle.substring(0,1);
            int color1 = generator.getColor(letter);
            TextDrawable drawable = TextDrawable.builder().buildRound(letter,color1);
            image.setImageDrawable(drawable);
        }

        try {
            // This list is replaced by the paging block further down once allChats is loaded.
            displayedChats = database.getChatsByTitle(preferences.getString("title",""));
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Three cases: no saved URI gives the fixed default colour; a saved URI with DefaultColor
        // false loads the image; a saved URI with DefaultColor true, as after Clear, sets nothing
        // here and the layout's own background stays.
        if (preferences.getString("Background", null) == null) {
            rootView.setBackgroundColor(Color.parseColor("#96BFD2"));
        }
        else {
            if (!preferences.getBoolean("DefaultColor", true)) {
                Uri uri = Uri.parse(preferences.getString("Background", null));
                Bitmap bitmap = null;
                InputStream stream = null;
                Resources res = getResources();
                try
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    options.inSampleSize = 2;
                    // inJustDecodeBounds ends up false, so the decode returns pixels, and
                    // inSampleSize 2 halves both dimensions, e.g. a 2000 by 3000 image decodes as
                    // 1000 by 1500.
                    options.inJustDecodeBounds = false;
                    options.inTempStorage = new byte[16*1024];

                    // Only URIs with an authority, such as content URIs, are opened; any other
                    // form leaves bitmap null and the background unchanged.
                    if (uri.getAuthority() != null)
                    {
                        try
                        {
                            // Re-taking the persisted read grant throws when the grant is gone;
                            // the generic catch then leaves bitmap null.
                            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            stream = getContentResolver().openInputStream(uri);
                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                        }
                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        catch (OutOfMemoryError e)
                        {
                            e.printStackTrace();
                        }
                        catch (Exception e){}
                        finally
                        {
                            // The stream is closed in every outcome, including after an
                            // OutOfMemoryError during decoding.
                            if (stream != null)
                            {
                                try
                                {
                                    stream.close();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    if (bitmap != null) {
                        // The bitmap is stretched to a fixed 480 by 800 without keeping its aspect
                        // ratio, which bounds the memory the background holds.
                        rootView.setBackground(new BitmapDrawable(res, Bitmap.createScaledBitmap(bitmap, 480, 800, false)));
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Hooks the emoji popup to the root view and the input field, toggled by the emoji button.
        emojiActions = new EmojIconActions(getApplication(), rootView, messageInput, emojiButton);
        emojiActions.ShowEmojIcon();

        contactImage = findViewById(R.id.iv_image);

        layoutManager = new NoAnimationLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fixed size lets the list skip re-measuring itself when rows change; row count changes
        // still redraw it.
        recyclerView.setHasFixedSize(true);

        try{
            allChats = database.getChatsByTitle(preferences.getString("title", "1.1"));
            // Paging: with 100 rows and 10 unread, loadOffset is 70 and 30 rows show; with 100
            // rows and 40 unread, loadOffset is 60 and all 40 unread rows show.
            if (allChats.size() > 30) {
                if (unreadCount > 30) {
                    loadOffset = allChats.size() - unreadCount;
                }
                else {
                    loadOffset = allChats.size() - 30;
                }
                // Copying the subList gives the adapter its own list, so rebuilding allChats later
                // leaves the shown rows unaffected.
                displayedChats = new ArrayList<Chats>(allChats.subList(loadOffset, allChats.size()));
                chatAdapter = new ChatDetailAdapter(this, displayedChats, contactTitle);
                recyclerView.setAdapter(chatAdapter);
                recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView,new ChatItemActionListener(this)));

                if (unreadCount != 0) {
                    // Lands on the first unread row: 30 shown with 10 unread scrolls to position
                    // 20; when unread rows set the offset, the count equals the item count and it
                    // scrolls to 0.
                    recyclerView.scrollToPosition(chatAdapter.getItemCount() - unreadCount);
                }
                else {
                    recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }

                sendBtn.setOnClickListener(new SendClickListener(this));
                recyclerView.addOnScrollListener(new ChatScrollListener(this));
                // The receiver is registered only after chatAdapter exists, since LoadChatsTask
                // calls setChats on it.
                LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver,new IntentFilter("Msg"));
            }
            else {
            // With 30 rows or fewer the whole list is shown and loadOffset stays 0.
            displayedChats = allChats;
            chatAdapter = new ChatDetailAdapter(this, displayedChats, contactTitle);
            recyclerView.setAdapter(chatAdapter);
            recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView,new ChatItemActionListener(this)));

            if (unreadCount != 0) {
                recyclerView.scrollToPosition(chatAdapter.getItemCount() - unreadCount);
            }
            else {
                recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
            }

            sendBtn.setOnClickListener(new SendClickListener(this));
            recyclerView.addOnScrollListener(new ChatScrollListener(this));
            LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver,new IntentFilter("Msg"));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Linear layout manager that turns off predictive item animations, so replacing the adapter's
     * list does not trigger them.
     */
    private static class NoAnimationLayoutManager extends LinearLayoutManager
    {
        public NoAnimationLayoutManager(Context context)
        {
            super(context);
        }
        @Override
        public boolean supportsPredictiveItemAnimations()
        {
            return false;
        }
    }

    /**
     * Runs when the user leaves for another app, e.g. with Home: resets the unread count and
     * clears all container flags, so ChatReceiver stops reloading while the screen is in the
     * background.
     */
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        try {
            database.updateCount(preferences.getInt("id",0), 0);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        preferences.edit().putBoolean("setCount", true).apply();
        preferences.edit().putBoolean("main_chat_container", false).apply();
        preferences.edit().putBoolean("detail_chat_container", false).apply();
        preferences.edit().putBoolean("audio_activity", false).apply();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate so the destroyed activity no longer receives
        // "Msg" broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
    }

    /**
     * Back resets the unread count for the saved id and sets setCount, then finishes; the
     * container flags are left as they are.
     */
    @Override
    public void onBackPressed()
    {
        try {
            database.updateCount(preferences.getInt("id", 0), 0);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        preferences.edit().putBoolean("setCount", true).apply();
        finish();
    }

    @SuppressLint("SimpleDateFormat")
    private void sendMessage(String message)
    {
        // Timestamp is numeric day, month and year, then 12-hour time with seconds and an AM/PM
        // marker, in the device's default time zone.
        dateFormat = new SimpleDateFormat("dd MM yyyy, h:mm:ss a");
        TimeZone tz = TimeZone.getDefault();
        dateFormat.setTimeZone(tz);
        currentTime = dateFormat.format(new Date());

        // The row carries the title, text, timestamp and the title's database id, and is marked
        // "out".
        newChat = new Chats(preferences.getString("title", ""), message, currentTime, database.getTitleId(
                preferences.getString("title","")), "", "out", "");
        // The chat row is written first and the object takes its stored id, then the title's last
        // time is updated, then the adapter gets the same object. This keeps the list and the
        // database in step.
        database.insertChat(newChat);
        newChat.ID = database.getLastChat(newChat.Title).get(0).ID;
        // The title record keeps the unreadCount read at creation and takes the new timestamp as
        // its last date.
        titleRecord = new Titles(preferences.getInt("id", 0), preferences.getString("title", ""), wallpaperBytes, unreadCount, currentTime);
        database.updateTitleDate(titleRecord);
        chatAdapter.add(newChat);
        // Keeps the just-sent row in view.
        recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // App settings always return RESULT_CANCELED, so request code 101 is let through.
        if (resultCode == RESULT_OK || requestCode == 101) {
            // Request code 1 is the image picker started by openImagePicker.
            if (requestCode == 1) {
                try {
                    backgroundUri = data.getData();
                    // Only the read bit of the returned flags is persisted, so the URI stays
                    // readable when onCreate reopens it later.
                    getBaseContext().getContentResolver().takePersistableUriPermission(backgroundUri,
                            data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    realPath = getRealPathFromURI(backgroundUri);

                    try (InputStream stream = getContentResolver().openInputStream(backgroundUri))
                    {
                        // Decodes at full size here, unlike onCreate's half-size load; an
                        // OutOfMemoryError is caught and the URI is still saved, so the next
                        // onCreate retries it with sampling.
                        rootView.setBackground(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapFactory.decodeStream(
                                stream), 480, 800, false)));
                    }
                    catch (OutOfMemoryError e){
                        e.printStackTrace();
                    }

                    // Saving the URI and setting DefaultColor false makes onCreate show this image
                    // on later visits.
                    preferences.edit().putString("Background", backgroundUri.toString()).apply();
                    preferences.edit().putBoolean("DefaultColor", false).apply();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Back from the app settings page: the gallery opens only if storage read access is
            // now granted.
            if (requestCode == 101) {
                if (ContextCompat.checkSelfPermission(this, storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    loadGalleryImages();
                }
            }
        }
    }

    /**
     * Looks up the file path column for a content URI and returns it, or null when the query
     * fails, returns no row or lacks the column; the cursor is closed in each case.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        String realPath = null;
        // A document without a file path gives null, and so does a provider without the column.
        if (cursor != null && cursor.moveToFirst())
        {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            realPath = column_index == -1 ? null : cursor.getString(column_index);
        }
        if (cursor != null) {
            cursor.close();
        }
        return realPath;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_chat_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_gallery:
                // Three routes when access is missing: a rationale dialog if the platform asks for
                // one, a dialog leading to app settings if it was requested before, or a direct
                // request on first use.
                if (ContextCompat.checkSelfPermission(this, storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermissions[0])) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Need Storage Permission");
                        builder.setMessage("This app needs Storage permission.");
                        builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ActivityCompat.requestPermissions(ChatDetail.this, storagePermissions, 100);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                    else if (permissionPreferences.getBoolean(storagePermissions[0], false)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Need Storage Permission");
                        builder.setMessage("This app needs Storage permissions.");
                        builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                returnedFromSettings = true;
                                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(settingsIntent, 101);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                    else {
                        ActivityCompat.requestPermissions(ChatDetail.this, storagePermissions, 100);
                    }

                    // Written after every route, so a second attempt with no rationale due goes to
                    // the settings dialog rather than another request.
                    SharedPreferences.Editor editor = permissionPreferences.edit();
                    editor.putBoolean(storagePermissions[0], true);
                    editor.apply();
                }
                else {
                    // With access already granted the gallery opens at once.
                    loadGalleryImages();
                }
                return true;

            case R.id.action_change:
                // Same permission flow as the gallery item, using the named listener classes
                // below, but it ends in the image picker.
                if (ContextCompat.checkSelfPermission(this, storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermissions[0])) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Need Storage Permission");
                        builder.setMessage("This app needs Storage permission.");
                        builder.setPositiveButton("Grant", new RationaleGrantListener(this));
                        builder.setNegativeButton("Cancel", new RationaleCancelListener(this));
                        builder.show();
                    }
                    else if (permissionPreferences.getBoolean(storagePermissions[0], false)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Need Storage Permission");
                        builder.setMessage("This app needs Storage permissions.");
                        builder.setPositiveButton("Grant", new SettingsGrantListener(this));
                        builder.setNegativeButton("Cancel", new SettingsCancelListener(this));
                        builder.show();
                    }
                    else {
                        ActivityCompat.requestPermissions(ChatDetail.this, storagePermissions, 100);
                    }

                    SharedPreferences.Editor editor = permissionPreferences.edit();
                    editor.putBoolean(storagePermissions[0], true);
                    editor.apply();
                }
                else {
                    openImagePicker();
                }
                return true;

            case R.id.action_audio:
                Intent intent = new Intent(ChatDetail.this, AudioActivity.class);
                // The audio screen is started in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;

            case R.id.action_clear:
                // Resets the colour now; the saved URI is kept but DefaultColor true makes
                // onCreate skip it.
                rootView.setBackgroundColor(Color.parseColor("#96BFD2"));
                preferences.edit().putBoolean("DefaultColor", true).apply();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for storage read access with code 1 and starts the scan at once, without waiting for
     * the answer.
     */
    private void loadGalleryImages()
    {
        ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},1);
        new LoadGalleryTask(this).execute();
    }

    private void openImagePicker()
    {
        ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},1);
        Intent intent;
        // ACTION_OPEN_DOCUMENT returns a URI whose read grant can be persisted, which
        // onActivityResult and onCreate depend on; older versions fall back to ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }

        // Limits the picker to images stored on the device and grants read access to the picked
        // one.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // setVisible tracks whether this screen is in the foreground, set false here and true in
        // onResume.
        preferences.edit().putBoolean("setVisible", false).apply();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        preferences.edit().putBoolean("setVisible", true).apply();
    }

    /**
     * Scans a fixed image folder on a background thread, then opens the newest images in a
     * three-column grid on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    class LoadGalleryTask extends AsyncTask<Void, Void, Void>
    {
        ChatDetail chatDetail;
        ArrayList<String> imagePaths;
        LoadGalleryTask(ChatDetail detail) {
            chatDetail = detail;
        }
        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... params)
        {
            imagePaths = new ArrayList<>();
            File path = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images/");
            // listFiles returns null when the folder is missing or unreadable, which leaves
            // imagePaths empty and the grid opens with no images.
            File[] files = path.listFiles();

            if (files != null)
            {
                // Sorted oldest first by modification time and reversed after filtering, so
                // imagePaths ends newest first; subfolders are skipped.
                Arrays.sort(files,new FileModifiedComparator(this));
                for (File file : files) {
                    if (!file.isDirectory()) {
                        imagePaths.add(file.getAbsolutePath());
                    }
                }
            }

            Collections.reverse(imagePaths);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            try
            {
                ArrayList<String> filenames = new ArrayList<>();
                // At most 20 paths are shown: with 50 files, indexes 0 to 19, the 20 newest, are
                // passed on.
                if (imagePaths.size() <= 20)
                {
                    filenames.addAll(imagePaths);
                }
                else
                {
                    for (int i = 0; i < 20; i++) {
                        filenames.add(imagePaths.get(i));
                    }
                }

                ZGrid.with(chatDetail,filenames)
                        .setToolbarColorResId(R.color.colorPrimary)
                        .setTitle("Photo Gallery")
                        .setToolbarTitleColor(ZColor.WHITE)
                        .setSpanCount(3)
                        .setGridImgPlaceHolder(R.color.colorPrimary)
                        .show();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Orders files by last-modified time, oldest first.
         */
        class FileModifiedComparator implements Comparator<File>
        {
            LoadGalleryTask task;
            FileModifiedComparator(LoadGalleryTask loadGalleryTask) {
                task = loadGalleryTask;
            }

            @Override
            public int compare(File f1, File f2) {
                return (compareModified(f1,f2));
            }

            public int compareModified(File f1, File f2)
            {
                long modified1 = f1.lastModified();
                long modified2 = f2.lastModified();
                // Returns -1, 0 or 1 from explicit comparisons, avoiding the overflow that
                // subtracting two long times and casting to int could produce.
                return modified1 < modified2 ? -1 : modified1 == modified2 ? 0 : 1;
            }
        }
    }

    /**
     * Reloads the conversation from the database on a background thread after a broadcast, then
     * hands the new tail to the adapter.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadChatsTask extends AsyncTask<String, Void, Chats>
    {
        ChatDetail chatDetail;
        LoadChatsTask(ChatDetail detail) {
            chatDetail = detail;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Chats doInBackground(String... params)
        {
            try {
                allChats = new ArrayList<>();
                allChats = database.getChatsByTitle(preferences.getString("title", ""));
                // A nonzero loadOffset is kept, so rows already paged in by a swipe stay shown:
                // with loadOffset 60 and 101 rows, 41 rows are shown including the new one.
                if (allChats.size() > 30)
                {
                    if (loadOffset == 0) {
                        loadOffset = allChats.size() - 30;
                    }
                    displayedChats = new ArrayList<Chats>(allChats.subList(loadOffset, allChats.size()));
                }
                else
                {
                    displayedChats = allChats;
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // The result is unused; the work is done through the shared fields.
            return null;
        }

        @Override
        protected void onPostExecute(Chats details)
        {
            super.onPostExecute(details);
            // Cached row views are dropped before the list is swapped.
            recyclerView.getRecycledViewPool().clear();

            // The list jumps to the newest row only if the user was already at the bottom, so
            // reading older rows is not interrupted.
            if (isAtBottom) {
                chatAdapter.setChats(displayedChats);
                recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
            }
            else {
                chatAdapter.setChats(displayedChats);
            }
        }
    }

    /**
     * Swipe-to-refresh handler that prepends up to 30 earlier rows and keeps the previous first
     * row near the top.
     */
    @SuppressLint("StaticFieldLeak")
    class RefreshChatsTask extends AsyncTask<Void, Void, Void>
    {
        int previousOffset;
        ChatDetail detail;
        RefreshChatsTask(ChatDetail chatDetail) {
            detail = chatDetail;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(final Void... params)
        {
            // The rebuild is posted to the main thread and is queued before this task's result, so
            // previousOffset is set by the time onPostExecute reads it.
            runOnUiThread(new RefreshRunnable(this));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            try
            {
                // With 100 rows and previousOffset 70, loadOffset becomes 40 and 60 rows show; 60
                // - (100 - 70 + 1) gives position 29, the row just before the previous first row.
                recyclerView.scrollToPosition(displayedChats.size() - (allChats.size() - previousOffset + 1));
                // Stops the refresh spinner, which stays on if the scroll above throws.
                refreshLayout.setRefreshing(false);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        class RefreshRunnable implements Runnable
        {
            RefreshChatsTask task;
            RefreshRunnable(RefreshChatsTask refreshChatsTask) {
                task = refreshChatsTask;
            }

            @Override
            public void run()
            {
                // Moves the start 30 rows earlier, floored at 0: 70 becomes 40, and 20 becomes 0.
                previousOffset = task.detail.loadOffset;
                task.detail.loadOffset -= 30;
                if (task.detail.loadOffset < 0) {
                    task.detail.loadOffset = 0;
                }

                task.detail.displayedChats = new ArrayList<Chats>(task.detail.allChats.subList(task.detail.loadOffset, task.detail.allChats.size()));
                // A new adapter is built and chatAdapter is reassigned, so later sends, deletes
                // and reloads act on the list now shown.
                chatAdapter = new ChatDetailAdapter(task.detail, task.detail.displayedChats, task.detail.contactTitle);
                task.detail.recyclerView.setAdapter(chatAdapter);
            }
        }
    }

    /**
     * Receives the local "Msg" broadcast, stores its extras on the activity and starts a reload.
     */
    class ChatReceiver extends BroadcastReceiver
    {
        ChatDetail chatDetail;
        ChatReceiver(ChatDetail detail) {
            chatDetail = detail;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String packageName = intent.getStringExtra("package");
            chatDetail.receivedTitle = intent.getStringExtra("title");
            chatDetail.receivedIsGroup = intent.getStringExtra("isgroup");
            chatDetail.receivedFormat = intent.getStringExtra("format");

            // Reloads only while this screen is marked open and the sending package matches a
            // fixed package name; equals is called on the package extra.
            if (chatDetail.preferences.getBoolean("detail_chat_container", false)
                    && packageName.equals("com.whatsapp")) {
                new LoadChatsTask(chatDetail).execute();
            }
        }
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener
    {
        ChatDetail detail;
        RefreshListener(ChatDetail chatDetail) {
            detail = chatDetail;
        }

        @Override
        public void onRefresh()
        {
            new RefreshChatsTask(detail).execute();
        }
    }

    /**
     * Long press offers Delete and Copy for a row; a short tap does nothing.
     */
    class ChatItemActionListener implements ChatDetailAdapter.ItemClickListener
    {
        ChatDetail chatDetail;
        ChatItemActionListener(ChatDetail detail) {
            chatDetail = detail;
        }

        @Override
        public void onItemLongClick(View view, final int position)
        {
            // Copies the text after the first ": ", keeping the space after the colon: "Ann: hi"
            // gives " hi"; with no ": " indexOf is -1, so the whole text is copied.
            final String copyMessage = chatAdapter.getItem(position).substring(chatAdapter.getItem(
                    position).indexOf(": ") + 1, chatAdapter.getItem(position).length());
            final CharSequence[] items = {"Delete", "Copy"};
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(chatDetail);
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int item)
                {
                    if (items[item].equals("Delete")) {
                        try {
                            int id = chatAdapter.getChatId(position);
                            // An id of -1 leaves both the database and the list untouched.
                            if (id!= -1) {
                                // The database row is deleted first, then the row is removed from
                                // the adapter at the same position.
                                database.deleteChat(id);
                                chatAdapter.removeItem(position);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    else {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("text", copyMessage);
                        // getSystemService can return null, so the clip is set only when a
                        // clipboard service exists.
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clipData);
                        }
                    }
                }
            });

            android.app.AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }

        @Override
        public void onItemClick(View view, int position)
        {
        }
    }

    /**
     * Sends the typed text as a reply through the stored notification and records it only if the
     * reply went out.
     */
    class SendClickListener implements View.OnClickListener
    {
        ChatDetail chatDetail;
        SendClickListener(ChatDetail detail) {
            chatDetail = detail;
        }

        @Override
        public void onClick(View view)
        {
            String sentMessage = messageInput.getText().toString();
            // Empty input is ignored and leaves the field as it is.
            if (!TextUtils.isEmpty(sentMessage))
            {
                ConversationNotification notification = notificationStore
                        .getNotificationByConverName(preferences.getString("title", ""));
                NotificationReplier replier = new NotificationReplier(ChatDetail.this);
                // Needs both a stored notification for the current title and a successful reply;
                // otherwise nothing is stored and a toast is shown.
                if (notification != null && replier.sendReply(preferences.getString("title", ""), sentMessage)) {
                    // The unread count is reset before the sent row is written and shown.
                    database.updateCount(preferences.getInt("id", 0), 0);
                    sendMessage(sentMessage);
                }
                else {
                    Toast.makeText(ChatDetail.this, "Unable To Send, Try Again Later", Toast.LENGTH_SHORT).show();
                }
                // The field is cleared whether or not the reply went out.
                messageInput.setText("");
            }
        }
    }

    class ChatScrollListener extends RecyclerView.OnScrollListener
    {
        ChatDetail chatDetail;
        ChatScrollListener(ChatDetail detail) {
            chatDetail = detail;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            // At the bottom when the visible children reach the last item: 30 items, first visible
            // 22 and 8 children give 30 >= 30.
            if (layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount()) {
                isAtBottom = true;
            }
            else {
                isAtBottom = false;
            }
        }
    }

    /**
     * Tapping the toolbar acts like Back: resets the unread count, sets setCount and closes the
     * screen.
     */
    class ToolbarClickListener implements View.OnClickListener
    {
        ChatDetail chatDetail;
        ToolbarClickListener(ChatDetail detail) {
            chatDetail = detail;
        }

        @Override
        public void onClick(View view)
        {
            try {
                database.updateCount(preferences.getInt("id", 0), 0);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            preferences.edit().putBoolean("setCount", true).apply();
            finish();
        }
    }

    class SettingsCancelListener implements DialogInterface.OnClickListener
    {
        ChatDetail chatDetail;
        SettingsCancelListener(ChatDetail detail) {
            chatDetail = detail;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Opens this app's details page in the system settings; the result returns as request code 101
     * and onActivityResult rechecks the permission.
     */
    class SettingsGrantListener implements DialogInterface.OnClickListener
    {
        ChatDetail chatDetail;
        SettingsGrantListener(ChatDetail detail) {
            chatDetail = detail;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.cancel();
            returnedFromSettings = true;
            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(settingsIntent, 101);
        }
    }

    class RationaleCancelListener implements DialogInterface.OnClickListener
    {
        ChatDetail chatDetail;
        RationaleCancelListener(ChatDetail detail) {
            chatDetail = detail;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Requests storage read access with code 100 after the rationale dialog.
     */
    class RationaleGrantListener implements DialogInterface.OnClickListener
    {
        ChatDetail chatDetail;
        RationaleGrantListener(ChatDetail detail) {
            chatDetail = detail;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            ActivityCompat.requestPermissions(ChatDetail.this, storagePermissions, 100);
        }
    }
}
