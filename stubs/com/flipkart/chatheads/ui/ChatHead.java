// Stand-in for com.flipkart.chatheads.ui.ChatHead (library not served here): one head, an
// ImageView showing the adapter's drawable. Its vertical spring holds the head's height on screen
// where it last came to rest; the stand-in sets it, nothing animates.
package com.flipkart.chatheads.ui;

import android.content.Context;
import android.widget.ImageView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

import java.io.Serializable;

public class ChatHead<T extends Serializable> extends ImageView {
    private final Spring verticalSpring = SpringSystem.create().createSpring();

    public ChatHead(Context context) {
        super(context);
    }

    public Spring getVerticalSpring() {
        return verticalSpring;
    }
}
