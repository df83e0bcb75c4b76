/*
 * Shows floating chat bubbles over other apps, one per stored conversation, each keyed by the
 * conversation's numeric id written as a string. addChatHead looks up that id, builds the bubble
 * manager and a foreground notification on first use, and then either adds a bubble or redraws an
 * existing one. Expanding a bubble makes ChatHeadViewFactory inflate a chat panel with recent
 * messages, a send button that replies through a stored notification, buttons that open other
 * screens, and pull-to-load of older messages. Static fields hold the database, preferences,
 * message lists, adapter and paging offset, and the static LoadChatsTask and the LoadMoreTask read
 * them too, changing the open panel through runnables posted to the main-thread Handler. Removing
 * the last bubble leaves foreground state and cancels notification 111.
 */
package dralatec.hiddenchatforwhatsapp;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.flipkart.chatheads.ui.ChatHead;
import com.flipkart.chatheads.ui.ChatHeadArrangement;
import com.flipkart.chatheads.ui.ChatHeadListener;
import com.flipkart.chatheads.ui.ChatHeadViewAdapter;
import com.flipkart.chatheads.ui.MinimizedArrangement;
import com.flipkart.chatheads.ui.container.DefaultChatHeadManager;
import com.flipkart.chatheads.ui.container.WindowManagerContainer;
import com.flipkart.circularImageView.CircularDrawable;
import com.flipkart.circularImageView.TextDrawer;
import com.flipkart.circularImageView.notification.CircularNotificationDrawer;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ChatHeadService extends Service {
    /**
     * Returned from onBind; a bound client calls getService on it to reach addChatHead and
     * ensureChatHeadManager directly.
     */
    private final IBinder binder = new ServiceBinder(this);
    /**
     * Expanded panel views by bubble key: inflateChatHeadView adds an entry after a successful
     * build, while detachChatHeadView and removeChatHeadView take it out again.
     */
    private Map<String, View> viewCache = new HashMap<>();
    Titles titleRecord;
    /**
     * Set in onCreate and static so the static LoadChatsTask, which holds no service instance, can
     * query conversations.
     */
    static Database database;
    static SharedPreferences preferences;
    /**
     * Holds "attached": 1 once a panel is inflated, 2 after it is detached or removed; addChatHead
     * reloads messages only while it is 1.
     */
    SharedPreferences attachPreferences;
    SharedPreferences defaultPreferences;
    @SuppressLint("StaticFieldLeak")
    private static DefaultChatHeadManager<String> chatHeadManager;
    byte[] avatarBytes = null;
    SimpleDateFormat dateFormat;
    Chats outgoingChat;
    String currentTitle, currentTime;
    @SuppressLint("StaticFieldLeak")
    static RecyclerView chatRecyclerView;
    ChatLayoutManager layoutManager;
    /**
     * True from onCreate and again after the last bubble is removed, so the next addChatHead
     * builds a fresh manager and notification.
     */
    boolean needsManager;
    /**
     * Read from the database on each inflate; it sizes the first message window, picks the first
     * scroll position and is stored with the title on each send.
     */
    int unreadCount;
    ImageView emojiButton;
    EmojIconActions emojiActions;
    ViewGroup rootView;
    SwipeRefreshLayout swipeRefresh;
    static int currentConverId;
    /**
     * Index in allChats of the first message held in visibleChats; 0 means the panel starts at the
     * oldest message.
     */
    static int loadOffset;
    static Handler mainHandler;
    @SuppressLint("StaticFieldLeak")
    static ChatDetailAdapter chatAdapter;
    /**
     * Whole conversation for the open panel, read from the database; visibleChats is the tail of
     * it from loadOffset to the end.
     */
    static ArrayList<Chats> allChats;
    static ArrayList<Chats> visibleChats;
    EmojiconEditText messageInput;
    TextView titleView;
    ImageView sendButton;
    ImageView goToAppButton;
    ImageView goToAudioButton;
    /**
     * Kept current by ChatScrollListener; LoadChatsTask jumps to the newest message only when it
     * is true.
     */
    static boolean atBottom;
    View chatHeadView;
    private NotificationRegistry notificationStore;

    /**
     * Gives allChats a non-null list before any conversation is loaded.
     */
    public ChatHeadService() {
        allChats = new ArrayList<>();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = new Database(this);
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        attachPreferences = getSharedPreferences("SavedCL", Context.MODE_PRIVATE);
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        notificationStore = NotificationRegistry.getInstance();
        needsManager = true;
        mainHandler = new Handler();
    }

    /**
     * Binder handed to clients; getService returns the enclosing service.
     */
    class ServiceBinder extends Binder {
        ChatHeadService service;

        ChatHeadService getService() {
            return ChatHeadService.this;
        }

        ServiceBinder(ChatHeadService s) {
            this.service = s;
        }
    }

    /**
     * View adapter the bubble manager calls: attachView builds and adds the expanded panel,
     * detachView and removeView take it away, and getChatHeadDrawable draws the bubble.
     */
    class ChatHeadViewFactory implements ChatHeadViewAdapter<String> {
        private ChatHeadService service;

        ChatHeadViewFactory(ChatHeadService service) {
            this.service = service;
        }

        @Override
        public View attachView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup parent) {
            return inflateChatHeadView(key, chatHead, parent);
        }

        @Override
        public void detachView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup parent) {
            detachChatHeadView(key, chatHead, parent);
        }

        @Override
        public Drawable getChatHeadDrawable(String key) {
            return createChatHeadDrawable(key);
        }

        @Override
        public void removeView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup parent) {

            removeChatHeadView(key, chatHead, parent);
        }

        public View inflateChatHeadView(final String key, ChatHead<? extends Serializable> chatHead, ViewGroup parent) {
            // Saves the panel's title before anything else, because the send button and
            // LoadChatsTask later read the title from preferences rather than from a field.
            notificationStore = NotificationRegistry.getInstance();
            currentTitle = database.getTitleName(Integer.valueOf(key));
            preferences.edit().putBoolean("setCount", false).apply();
            preferences.edit().putString("title", currentTitle).apply();
            attachPreferences.edit().putInt("attached", 1).apply();
            View view = viewCache.get(key);
            LayoutInflater inflater = (LayoutInflater) service.getSystemService(LAYOUT_INFLATER_SERVICE);
            // Only inflates when nothing is cached for this key. Collapsing the head takes its view
            // out of the cache, so each expand inflates a new view.
            if (view == null) {
                if (null != inflater) {
                    chatHeadView = inflater.inflate(R.layout.chat_head_layout, parent, false);
                }
                messageInput = chatHeadView.findViewById(R.id.et_message);
                chatRecyclerView = chatHeadView.findViewById(R.id.recyclerView);
                sendButton = chatHeadView.findViewById(R.id.btn_send);
                goToAppButton = chatHeadView.findViewById(R.id.go_to_app);
                goToAudioButton = chatHeadView.findViewById(R.id.go_to_audio);
                swipeRefresh = chatHeadView.findViewById(R.id.swipeRefreshLayout);
                emojiButton = chatHeadView.findViewById(R.id.emoji_btn);
                rootView = chatHeadView.findViewById(R.id.root_view2);
                titleView = chatHeadView.findViewById(R.id.centerTitle);
                titleView.setText(currentTitle);
                swipeRefresh.setOnRefreshListener(new RefreshListener(this));
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String messageContent = messageInput.getText().toString();
                        if (!TextUtils.isEmpty(messageContent)) {
                            // A reply is attempted only when a notification for this title is
                            // stored; the unread count is reset, the badge redrawn and the message
                            // stored only when sendReply returns true.
                            ConversationNotification conversationNotification = notificationStore.getNotificationByConverName(preferences.getString("title", ""));
                            NotificationReplier replier = new NotificationReplier(service);
                            if (conversationNotification != null && replier.sendReply(preferences.getString("title", ""), messageContent)) {
                                database.updateCount(Integer.valueOf(key), 0);
                                chatHeadManager.reloadDrawable(key);
                                appendOutgoingMessage(messageContent, key);
                            } else {
                                Toast.makeText(getBaseContext(), "Unable To Send, Try Again Later", Toast.LENGTH_SHORT).show();
                            }
                            // The input is cleared whether or not the reply went through.
                            messageInput.setText("");
                        }
                    }
                });
                goToAudioButton.setOnClickListener(new GoToAudioClickListener(this));
                goToAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the title and id before ChatDetail starts; all bubbles are then
                        // removed, which also collapses this panel.
                        preferences.edit().putString("title", currentTitle).apply();
                        preferences.edit().putInt("id", Integer.valueOf(key)).apply();
                        Intent intent = new Intent(getBaseContext(), ChatDetail.class);
                        // NEW_TASK is needed because the activity is started from a service
                        // context and not from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        chatHeadManager.removeAllChatHeads(true);
                    }
                });
                // If either query throws, allChats keeps whatever list it held before, which may
                // belong to another conversation.
                try {
                    unreadCount = database.getTitleCount(currentTitle);
                    allChats = database.getChatsByTitle(currentTitle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                layoutManager = new ChatLayoutManager(service);
                chatRecyclerView.setLayoutManager(layoutManager);
                chatRecyclerView.setHasFixedSize(true);
                try {
                    // Long conversations show only a tail: with 50 messages and 40 unread,
                    // loadOffset is 10 and 40 show; with 5 unread, loadOffset is 20 and the last
                    // 30 show.
                    if (allChats.size() > 30) {
                        if (unreadCount > 30) {
                            loadOffset = allChats.size() - unreadCount;
                        } else {
                            loadOffset = allChats.size() - 30;
                        }
                        visibleChats = new ArrayList<>(allChats.subList(loadOffset, allChats.size()));
                        chatAdapter = new ChatDetailAdapter(service, visibleChats, currentTitle);
                        chatRecyclerView.setAdapter(chatAdapter);
                        chatRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getBaseContext(), chatRecyclerView,
                                new ChatItemClickListener()));
                        chatRecyclerView.addOnScrollListener(new ChatScrollListener());
                        // Scrolls to the newest item when nothing is unread, else to the first
                        // unread one; in the 30-item window with 5 unread that is position 25.
                        if (unreadCount == 0) {
                            chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                        } else {
                            chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - unreadCount);
                        }
                        view = chatHeadView;
                        viewCache.put(key, chatHeadView);
                    } else {
                        // The whole conversation shows, so a window left by a longer one is reset.
                        loadOffset = 0;
                        visibleChats = allChats;
                        chatAdapter = new ChatDetailAdapter(service, visibleChats, currentTitle);
                        chatRecyclerView.setAdapter(chatAdapter);
                        chatRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getBaseContext(), chatRecyclerView,
                                new ChatItemClickListener()));
                        chatRecyclerView.addOnScrollListener(new ChatScrollListener());
                        if (unreadCount != 0) {
                            chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - unreadCount);
                        } else {
                            chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                        }
                        view = chatHeadView;
                        viewCache.put(key, chatHeadView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs on each attach, even when a cached view is reused, with the views found during
            // the latest inflate.
            emojiActions = new EmojIconActions(service, rootView, messageInput, emojiButton);
            emojiActions.ShowEmojIcon();
            // The view is added to the parent here, not by the manager; if building it failed
            // above, view is still null.
            parent.addView(view);
            return view;
        }

        /**
         * Collapsing drops the cached view, sets the stored unread count to 0 and redraws the
         * bubble so its badge disappears; the redraw needs a view adapter on the manager.
         */
        public void detachChatHeadView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup parent) {
            View view = viewCache.remove(key);
            if (view != null) {
                parent.removeView(view);
            }
            database.updateCount(Integer.valueOf(key), 0);
            if (chatHeadManager.getViewAdapter() != null) {
                chatHeadManager.reloadDrawable(key);
            }
            attachPreferences.edit().putInt("attached", 2).apply();
            preferences.edit().putBoolean("setCount", true).apply();
        }

        /**
         * Same cleanup as detach, but the stored unread count is left as it is.
         */
        public void removeChatHeadView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup parent) {
            View view = viewCache.get(key);
            if (view != null) {
                viewCache.remove(key);
                parent.removeView(view);
            }
            attachPreferences.edit().putInt("attached", 2).apply();
            preferences.edit().putBoolean("setCount", true).apply();
        }

        public Drawable createChatHeadDrawable(String key) {
            return buildChatHeadDrawable(key);
        }

        /**
         * Swipe-down on the panel starts LoadMoreTask to prepend older messages.
         */
        class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
            ChatHeadViewFactory factory;

            RefreshListener(ChatHeadViewFactory factory) {
                this.factory = factory;
            }

            @Override
            public void onRefresh() {
                new LoadMoreTask(service).execute();
            }
        }

        /**
         * Marks the list as at its end when the visible rows reach the last item: 10 visible from
         * position 20 of 30 gives 30 >= 30, so atBottom is true.
         */
        class ChatScrollListener extends RecyclerView.OnScrollListener {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleChildren = layoutManager.getChildCount();
                int totalChildrenInCurrentView = layoutManager.getItemCount();
                int firstVisibleChildPosition = layoutManager.findFirstVisibleItemPosition();
                atBottom = visibleChildren + firstVisibleChildPosition >= totalChildrenInCurrentView;
            }
        }

        class ChatItemClickListener implements ChatDetailAdapter.ItemClickListener {
            @Override
            public void onItemClick(View view, int position) {
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Long-press copies the item text from just after its first ": "; with no such
                // text indexOf gives -1, so the whole item is copied.
                ClipboardManager clipboard = (ClipboardManager) service.getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", chatAdapter.getItem(position).substring(chatAdapter.getItem(position).indexOf(": ") + 1,
                        chatAdapter.getItem(position).length()));
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(service, "Copied", Toast.LENGTH_SHORT).show();
            }
        }

        class GoToAudioClickListener implements View.OnClickListener {
            GoToAudioClickListener(ChatHeadViewFactory factory) {
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), AudioActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                chatHeadManager.removeAllChatHeads(true);
            }
        }
    }

    /**
     * LinearLayoutManager that reports no support for predictive item animations.
     */
    private static class ChatLayoutManager extends LinearLayoutManager {
        ChatLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Listener on the bubble manager; it reacts when bubbles are removed and when a bubble
     * finishes moving.
     */
    class ChatHeadCallbacks implements ChatHeadListener {
        private ChatHeadService service;

        ChatHeadCallbacks(ChatHeadService s) {
            this.service = s;
        }

        @Override
        public void onChatHeadAdded(Object key) {
        }

        @Override
        public void onChatHeadRemoved(Object key, boolean isLast) {
            // Checks the manager's own list rather than isLast; once it is empty,
            // stopForeground(false) keeps the notification up and cancel(111) then removes it.
            if (chatHeadManager.getChatHeads().isEmpty()) {
                service.needsManager = true;
                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                stopForeground(false);
                if (notificationManager != null) {
                    notificationManager.cancel(111);
                }
            }
        }

        @Override
        public void onChatHeadArrangementChanged(ChatHeadArrangement oldArrangement, ChatHeadArrangement newArrangement) {
        }

        @Override
        public void onChatHeadAnimateStart(ChatHead source) {
        }

        /**
         * Saves the bubble's resting height. ensureChatHeadManager reads it back when
         * "key_bubble_position" is on.
         */
        @Override
        public void onChatHeadAnimateEnd(ChatHead source) {
            if (source.getVerticalSpring() != null) {
                preferences.edit().putInt("vertical", (int) source.getVerticalSpring().getCurrentValue()).apply();
            }
        }
    }

    /**
     * Refreshes an open panel after a new message is stored; the background step only posts
     * LoadChatsRunnable to the main thread, and the post step hands visibleChats to the adapter.
     */
    private static class LoadChatsTask extends AsyncTask<String, Void, Chats> {
        LoadChatsTask() {
        }

        @Override
        protected Chats doInBackground(String... strings) {
            return loadChatsInBackground(strings);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Chats chats) {
            showLoadedChats(chats);
        }

        protected Chats loadChatsInBackground(String... strings) {
            postToMainHandler(new LoadChatsRunnable(this));
            return null;
        }

        protected void showLoadedChats(Chats result) {
            // Clears recycled row views before the list changes, and moves to the newest message
            // only when the reader was already at the bottom, so reading further up is not
            // disturbed.
            super.onPostExecute(result);
            chatRecyclerView.getRecycledViewPool().clear();
            if (atBottom) {
                chatAdapter.setChats(visibleChats);
                chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
            } else {
                chatAdapter.setChats(visibleChats);
            }
        }

        class LoadChatsRunnable implements Runnable {
            LoadChatsTask task;

            LoadChatsRunnable(LoadChatsTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                try {
                    allChats = new ArrayList<>();
                    // Reads the conversation by the title saved when the panel was inflated, with
                    // "1.1" when none is stored.
                    allChats = database.getChatsByTitle(preferences.getString("title", "1.1"));
                    if (allChats.size() > 30) {
                        // A nonzero offset is kept, so new messages lengthen the window instead of
                        // sliding it: with offset 5, 36 stored messages give 31 visible.
                        if (loadOffset == 0) {
                            loadOffset = allChats.size() - 30;
                        }
                        visibleChats = new ArrayList<>(allChats.subList(loadOffset, allChats.size()));
                    } else {
                        visibleChats = allChats;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    class LoadMoreTask extends AsyncTask<Void, Void, Void> {
        int prevOffset;
        ChatHeadService service;

        LoadMoreTask(ChatHeadService service) {
            this.service = service;
        }

        @Override
        protected Void doInBackground(Void[] voids) {
            return loadMoreInBackground(voids);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishLoadMore(aVoid);
        }

        protected Void loadMoreInBackground(Void... voids) {
            postToMainHandler(new LoadMoreRunnable(this));
            return null;
        }

        protected void finishLoadMore(Void result) {
            try {
                // Scrolls to just above the old first message: with 100 messages and prevOffset
                // 70, loadOffset becomes 40, 60 rows show, and 60 - 31 = 29.
                chatRecyclerView.scrollToPosition(visibleChats.size() - (allChats.size() - prevOffset + 1));
                service.swipeRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        class LoadMoreRunnable implements Runnable {
            LoadMoreTask loadMoreTask;

            LoadMoreRunnable(LoadMoreTask task) {
                loadMoreTask = task;
            }

            @Override
            public void run() {
                // Moves the window start back by 30, never below 0, after saving the old start for
                // finishLoadMore.
                prevOffset = loadOffset;
                loadOffset = loadOffset - 30;
                if (loadOffset < 0) {
                    loadOffset = 0;
                }
                try {
                    visibleChats = new ArrayList<>(allChats.subList(loadOffset, allChats.size()));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // A new adapter replaces the old one and the static chatAdapter points to it, so
                // later sends and loads use this list.
                chatAdapter = new ChatDetailAdapter(loadMoreTask.service, visibleChats, service.currentTitle);
                chatRecyclerView.setAdapter(chatAdapter);
            }
        }
    }

    /**
     * Builds a bubble icon for a conversation id: the stored photo or a coloured first letter, a
     * red count badge when unread messages exist, and a border taken from preferences.
     */
    private Drawable buildChatHeadDrawable(String key) {
        // ColorGenerator picks the letter background from the key string, so the same conversation
        // gets the same colour each time.
        int colorGen = ColorGenerator.MATERIAL.getColor(key);
        CircularDrawable drawable = new CircularDrawable();
        byte[] bytes = null;
        String name = database.getTitleName(Integer.valueOf(key));
        try {
            if (name != null) {
                bytes = database.getTitlePhoto(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (name != null) {
            int count = 0;
            try {
                count = database.getTitleCount(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bytes != null) {
                drawable.setBitmapOrTextOrIcon(bytes);
            } else if (name != null && name.length() >= 2) {
                String str = name.trim();
                str = str.substring(0, 1);
                TextDrawer textDrawable = new TextDrawer();
                textDrawable.setText(str);
                textDrawable.setBackgroundColor(colorGen);
                drawable.setBitmapOrTextOrIcon(textDrawable);
            }
            // Count 0 means no badge; otherwise the number is drawn white on red at 135 degrees on
            // the circle.
            if (count != 0) {
                CircularNotificationDrawer notificationDrawer = new CircularNotificationDrawer();
                notificationDrawer.setNotificationText(String.valueOf(count));
                notificationDrawer.setNotificationAngle(135);
                notificationDrawer.setNotificationColor(Color.WHITE, Color.RED);
                drawable.setNotificationDrawer(notificationDrawer);
            }
            // Border colour defaults to "#ffffff" and width to 3 when the settings hold no values.
            drawable.setBorder(Color.parseColor(defaultPreferences.getString("colorType", "#ffffff")),
                    defaultPreferences.getInt("bubbles_width_border", 3));
            return drawable;
        }
        // Only a head whose conversation is no longer stored gets here; it shows its key.
        if (bytes == null) {
            String str = name == null ? key : name.trim();
            str = str.substring(0, 1);
            TextDrawer textDrawable = new TextDrawer();
            textDrawable.setText(str);
            textDrawable.setBackgroundColor(colorGen);
            drawable.setBitmapOrTextOrIcon(textDrawable);
        } else {
            drawable.setBitmapOrTextOrIcon(bytes);
        }
        drawable.setBorder(Color.parseColor(defaultPreferences.getString("colorType", "#ffffff")),
                defaultPreferences.getInt("bubbles_width_border", 3));
        return drawable;
    }

    @SuppressLint("SimpleDateFormat")
    private void appendOutgoingMessage(String message, String key) {
        currentTitle = database.getTitleName(Integer.valueOf(key));
        dateFormat = new SimpleDateFormat("dd MM yyyy, h:mm:ss a");
        dateFormat.setTimeZone(TimeZone.getDefault());
        currentTime = dateFormat.format(new Date());
        outgoingChat = new Chats(currentTitle, message, currentTime, database.getTitleId(currentTitle),
                "", "out", "");
        database.insertChat(outgoingChat);
        titleRecord = new Titles(database.getTitleId(currentTitle), currentTitle, avatarBytes,
                unreadCount, currentTime);
        database.updateTitleDate(titleRecord);
        chatAdapter.add(outgoingChat);
        chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    /**
     * Puts the service in the foreground with notification 111 on channel "invisible_chat";
     * tapping it opens MainActivity, and FLAG_CANCEL_CURRENT replaces any earlier pending intent.
     */
    private void showForegroundNotification() {
        startForeground(111,
                new NotificationCompat.Builder(ChatHeadService.this, "invisible_chat")
                        .setContentIntent(PendingIntent.getActivity(ChatHeadService.this, 0,
                                new Intent(ChatHeadService.this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT))
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.invisiblechaticon)
                        .setContentTitle("You have new messages")
                        .setContentText("Read it Silently")
                        .build()
        );
    }

    /**
     * Builds the bubble manager only when needsManager is set; errors are printed and swallowed,
     * leaving needsManager true so a later call tries again.
     */
    public void ensureChatHeadManager() {
        try {
            if (needsManager) {
                chatHeadManager = new DefaultChatHeadManager<>(this,
                        new WindowManagerContainer(this));
                // The height saved by onChatHeadAnimateEnd is used only when "key_bubble_position"
                // is on; otherwise bubbles start at height 200.
                int yPos = preferences.getInt("vertical", 200);
                if (defaultPreferences.getBoolean("key_bubble_position", false)) {
                    chatHeadManager.setConfig(
                            new CustomChatHeadConfig(this,
                                    0, yPos));
                } else {
                    chatHeadManager.setConfig(
                            new CustomChatHeadConfig(this,
                                    0, 200));
                }
                chatHeadManager.setViewAdapter(new ChatHeadViewFactory(this));
                chatHeadManager.setListener(new ChatHeadCallbacks(this));
                chatHeadManager.setArrangement(MinimizedArrangement.class, null);
                needsManager = false;
                showForegroundNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a bubble for the titled conversation, or redraws the existing one and, if its panel is
     * the one open, reloads its messages.
     */
    public void addChatHead(String title) {
        currentConverId = database.getTitleId(title);
        ensureChatHeadManager();
        if (chatHeadManager.findChatHeadByKey(String.valueOf(currentConverId)) == null) {
            chatHeadManager.addChatHead(String.valueOf(currentConverId), false, true);
        } else {
            // A null list means no panel has been inflated in this process, so "attached" is reset
            // to 2 and no reload is tried.
            if (chatRecyclerView == null) {
                attachPreferences.edit().putInt("attached", 2).apply();
            }
            if (preferences.getString("title", "1.1").equals(title)) {
                if (attachPreferences.getInt("attached", 2) == 1) {
                    new LoadChatsTask().execute();
                }
            }
            chatHeadManager.reloadDrawable(String.valueOf(currentConverId));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Needs mainHandler, which is set only in onCreate.
     */
    private static void postToMainHandler(Runnable r) {
        mainHandler.post(r);
    }
}
