package app.pincode.interfaces;

import app.pincode.keyboard.KeyboardButton;

/**
 * Hears the keys of the pin keyboard.
 */
public interface KeyboardButtonClickedListener {

    void onKeyboardClick(KeyboardButton keyboardButton);

    void onKeyboardAnimationEnd();
}
