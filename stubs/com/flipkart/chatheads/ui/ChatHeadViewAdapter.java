// Stand-in for com.flipkart.chatheads.ui.ChatHeadViewAdapter (library not served here): what the
// manager asks of our callers: the open head's view, its removal, and a head's drawable.
package com.flipkart.chatheads.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

public interface ChatHeadViewAdapter<T> {
    View attachView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    void detachView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    void removeView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    Drawable getChatHeadDrawable(T key);
}
