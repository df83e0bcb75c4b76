// Stand-in for com.flipkart.chatheads.ui.MinimizedArrangement (library not served here): only the
// type our callers name; the stand-in manager always shows its heads as one column.
package com.flipkart.chatheads.ui;

public class MinimizedArrangement extends ChatHeadArrangement {
}
