package lib.dialog.alert.confirm;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * What a ConfirmDialog shows and how: its texts and their style, filled by ConfirmDialog.Builder.
 */
public class DialogOptions {

    /**
     * Placement of the title or message text; unset means start.
     */
    public enum Gravity {
        CENTER(android.view.Gravity.CENTER_HORIZONTAL);

        public final int gravity;

        Gravity(int gravity) {
            this.gravity = gravity;
        }
    }

    public String title;
    public String message;
    public String acceptText;
    public String declineText;
    public boolean cancelable = true;
    public boolean canceledOnTouchOutside = true;
    public Typeface typeface;
    public int titleColor = Color.BLACK;
    public int buttonColor = 0xFF03A9F4;
    public Gravity titleGravity;
    public Gravity messageGravity;
    public boolean showDivider = true;
}
