// Stand-in for com.flipkart.circularImageView.TextDrawer (library not served here): the letter and
// its background colour that CircularDrawable draws.
package com.flipkart.circularImageView;

public class TextDrawer {
    String text = "";
    int backgroundColor;

    public void setText(String text) {
        this.text = text;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
