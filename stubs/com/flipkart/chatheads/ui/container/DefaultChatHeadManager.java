// Stand-in for com.flipkart.chatheads.ui.container.DefaultChatHeadManager (library not served
// here): keeps the heads by key in the order added and shows them as a column in the
// WindowManagerContainer, starting at the config's initial position. A tap opens a head (the
// adapter attaches its view to the panel) or closes the open one (the adapter detaches it); a
// drag moves the column. Where the column comes to rest, each head's vertical spring is set to
// its height on screen and the listener hears onChatHeadAnimateEnd for the top head. No
// animation.
package com.flipkart.chatheads.ui.container;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.flipkart.chatheads.ui.ChatHead;
import com.flipkart.chatheads.ui.ChatHeadArrangement;
import com.flipkart.chatheads.ui.ChatHeadDefaultConfig;
import com.flipkart.chatheads.ui.ChatHeadListener;
import com.flipkart.chatheads.ui.ChatHeadViewAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DefaultChatHeadManager<T extends Serializable> {
    private final Context context;
    private final WindowManagerContainer container;
    private final LinkedHashMap<T, ChatHead<T>> chatHeads = new LinkedHashMap<>();
    private ChatHeadDefaultConfig config;
    private ChatHeadViewAdapter<T> viewAdapter;
    private ChatHeadListener listener;
    private T openKey;

    public DefaultChatHeadManager(Context context, WindowManagerContainer container) {
        this.context = context;
        this.container = container;
    }

    public void setConfig(ChatHeadDefaultConfig config) {
        this.config = config;
    }

    public void setViewAdapter(ChatHeadViewAdapter<T> viewAdapter) {
        this.viewAdapter = viewAdapter;
    }

    public ChatHeadViewAdapter<T> getViewAdapter() {
        return viewAdapter;
    }

    public void setListener(ChatHeadListener listener) {
        this.listener = listener;
    }

    public void setArrangement(Class<? extends ChatHeadArrangement> arrangement, Bundle extras) {
        // This stand-in has one arrangement: the column.
    }

    public List<ChatHead<T>> getChatHeads() {
        return new ArrayList<>(chatHeads.values());
    }

    public ChatHead<T> findChatHeadByKey(T key) {
        return chatHeads.get(key);
    }

    public ChatHead<T> addChatHead(final T key, boolean isSticky, boolean animated) {
        ChatHead<T> chatHead = new ChatHead<>(context);
        chatHead.setImageDrawable(viewAdapter.getChatHeadDrawable(key));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(config.getHeadWidth(), config.getHeadHeight());
        layoutParams.bottomMargin = config.getHeadVerticalSpacing(0, 0);
        chatHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(key);
            }
        });
        chatHead.setOnTouchListener(new DragListener());
        container.show(config.getInitialPosition().x, config.getInitialPosition().y);
        container.column.addView(chatHead, layoutParams);
        chatHeads.put(key, chatHead);
        if (listener != null) {
            listener.onChatHeadAdded(key);
        }
        cameToRest();
        return chatHead;
    }

    public void reloadDrawable(T key) {
        ChatHead<T> chatHead = chatHeads.get(key);
        if (chatHead != null) {
            chatHead.setImageDrawable(viewAdapter.getChatHeadDrawable(key));
        }
    }

    public void removeAllChatHeads(boolean userTriggered) {
        for (T key : new ArrayList<>(chatHeads.keySet())) {
            ChatHead<T> chatHead = chatHeads.remove(key);
            viewAdapter.removeView(key, chatHead, container.panel);
            container.column.removeView(chatHead);
            if (chatHeads.isEmpty()) {
                openKey = null;
                container.panel.removeAllViews();
                container.hide();
            }
            if (listener != null) {
                listener.onChatHeadRemoved(key, chatHeads.isEmpty());
            }
        }
    }

    // A tap closes the open head, and opens the tapped one unless it was the one open.
    private void toggle(T key) {
        T wasOpen = openKey;
        if (openKey != null) {
            viewAdapter.detachView(openKey, chatHeads.get(openKey), container.panel);
            openKey = null;
            container.setOpen(false);
        }
        if (!key.equals(wasOpen)) {
            openKey = key;
            container.setOpen(true);
            viewAdapter.attachView(key, chatHeads.get(key), container.panel);
        }
    }

    private void cameToRest() {
        int step = config.getHeadHeight() + config.getHeadVerticalSpacing(0, 0);
        int y = container.params.y;
        for (ChatHead<T> chatHead : chatHeads.values()) {
            chatHead.getVerticalSpring().setCurrentValue(y);
            y += step;
        }
        if (listener != null && !chatHeads.isEmpty()) {
            listener.onChatHeadAnimateEnd(chatHeads.values().iterator().next());
        }
    }

    // Moves the column with the finger; a touch that does not move is a tap.
    private class DragListener implements View.OnTouchListener {
        private float downRawY;
        private int downY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawY = event.getRawY();
                    downY = container.params.y;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int dy = (int) (event.getRawY() - downRawY);
                    if (!dragging && Math.abs(dy) > ViewConfiguration.get(context).getScaledTouchSlop()) {
                        dragging = true;
                        if (listener != null) {
                            listener.onChatHeadAnimateStart((ChatHead) v);
                        }
                    }
                    if (dragging) {
                        container.moveTo(downY + dy);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        cameToRest();
                    } else {
                        v.performClick();
                    }
                    break;
            }
            return true;
        }
    }
}
