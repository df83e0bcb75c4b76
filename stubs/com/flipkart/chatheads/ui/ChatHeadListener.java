// Stand-in for com.flipkart.chatheads.ui.ChatHeadListener (library not served here): the
// callbacks our callers implement.
package com.flipkart.chatheads.ui;

public interface ChatHeadListener {
    void onChatHeadAdded(Object key);

    void onChatHeadRemoved(Object key, boolean isLastChatHead);

    void onChatHeadArrangementChanged(ChatHeadArrangement oldArrangement, ChatHeadArrangement newArrangement);

    void onChatHeadAnimateStart(ChatHead chatHead);

    void onChatHeadAnimateEnd(ChatHead chatHead);
}
