/*
 * Builds the pin keyboard entirely in its constructor as a vertical stack of horizontal rows. Each
 * key carries its KeyboardButton as its view tag, and this view is the click listener of every
 * key. onClick reads the tag back and calls the listener's onKeyboardClick and then
 * onKeyboardAnimationEnd at once, so no animation runs between the two calls.
 */
package com.lib.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.pincode.interfaces.KeyboardButtonClickedListener;
import app.pincode.keyboard.KeyboardButton;

/**
 * The pin keyboard: rows 1-2-3, 4-5-6, 7-8-9 and 0 with the clear key, built in code. Each key
 * hands its KeyboardButton to the listener.
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener {

    public static final int KEY_COLOR = Color.WHITE;

    public KeyboardButtonClickedListener keyboardButtonClickedListener;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The null slot becomes a blank spacer, which keeps 0 under 8 and the clear key under 9.
        KeyboardButton[][] rows = {
                {KeyboardButton.BUTTON_1, KeyboardButton.BUTTON_2, KeyboardButton.BUTTON_3},
                {KeyboardButton.BUTTON_4, KeyboardButton.BUTTON_5, KeyboardButton.BUTTON_6},
                {KeyboardButton.BUTTON_7, KeyboardButton.BUTTON_8, KeyboardButton.BUTTON_9},
                {null, KeyboardButton.BUTTON_0, KeyboardButton.BUTTON_CLEAR}};
        // 64dp converted to pixels, e.g. 96 px at density 1.5; all keys share this height.
        int keyHeight = dp(64);
        for (KeyboardButton[] row : rows) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(HORIZONTAL);
            for (KeyboardButton button : row) {
                View key;
                if (button == null) {
                    // A plain View with no tag and no listener: it only takes up space.
                    key = new View(context);
                } else if (button == KeyboardButton.BUTTON_CLEAR) {
                    ImageButton clearKey = new ImageButton(context);
                    // The platform delete icon, tinted with KEY_COLOR to match the digit text.
                    clearKey.setImageResource(android.R.drawable.ic_input_delete);
                    clearKey.setColorFilter(KEY_COLOR);
                    clearKey.setBackground(null);
                    key = clearKey;
                } else {
                    Button digitKey = new Button(context);
                    digitKey.setText(String.valueOf(button.getButtonValue()));
                    digitKey.setTextColor(KEY_COLOR);
                    digitKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                    digitKey.setGravity(Gravity.CENTER);
                    // Removing the background leaves bare text, the same as the clear key.
                    digitKey.setBackground(null);
                    key = digitKey;
                }
                // The tag is how onClick tells keys apart; spacers get none and ignore clicks.
                if (button != null) {
                    key.setTag(button);
                    key.setOnClickListener(this);
                }
                // Width 0 with weight 1 splits each row into three equal columns whatever the
                // screen width.
                rowLayout.addView(key, new LayoutParams(0, keyHeight, 1f));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setKeyboardButtonClickedListener(KeyboardButtonClickedListener keyboardButtonClickedListener) {
        this.keyboardButtonClickedListener = keyboardButtonClickedListener;
    }

    @Override
    public void onClick(View view) {
        // Clicks before a listener is set are dropped.
        if (keyboardButtonClickedListener == null)
            return;
        keyboardButtonClickedListener.onKeyboardClick((KeyboardButton) view.getTag());
        keyboardButtonClickedListener.onKeyboardAnimationEnd();
    }

    public int dp(float value) {
        // The cast truncates toward zero, e.g. 1.5 dp at density 1.5 gives 2 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
