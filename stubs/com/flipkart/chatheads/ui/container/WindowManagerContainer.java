// Stand-in for com.flipkart.chatheads.ui.container.WindowManagerContainer (library not served
// here): one overlay window (TYPE_APPLICATION_OVERLAY) holding a column of heads and, beside it, the
// panel that shows the open head's view. DefaultChatHeadManager fills it.
package com.flipkart.chatheads.ui.container;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class WindowManagerContainer {
    final LinearLayout column;
    final FrameLayout panel;
    final WindowManager.LayoutParams params;
    private final WindowManager windowManager;
    private final LinearLayout root;
    private boolean shown;
    private boolean open;

    public WindowManagerContainer(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        root = new LinearLayout(context);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        panel = new FrameLayout(context);
        panel.setVisibility(View.GONE);
        root.addView(column, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(panel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    void show(int x, int y) {
        if (!shown) {
            params.x = x;
            params.y = y;
            windowManager.addView(root, params);
            shown = true;
        }
    }

    void hide() {
        if (shown) {
            windowManager.removeView(root);
            shown = false;
        }
    }

    void moveTo(int y) {
        params.y = y;
        update();
    }

    // Open: the window spans the screen's width and the rest of its height, and takes the keyboard.
    void setOpen(boolean open) {
        this.open = open;
        panel.setVisibility(open ? View.VISIBLE : View.GONE);
        update();
    }

    private void update() {
        params.width = open ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = open ? root.getResources().getDisplayMetrics().heightPixels - params.y
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        params.flags = open ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager.updateViewLayout(root, params);
    }
}
