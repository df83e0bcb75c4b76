// Stand-in for com.flipkart.chatheads.ui.ChatHeadArrangement (library not served here): only the
// type our callers name.
package com.flipkart.chatheads.ui;

public abstract class ChatHeadArrangement {
}
