/*
 * Builds a confirm dialog from a DialogOptions object. ConfirmDialog.Builder fills the options and
 * build creates the dialog, whose constructor builds the whole view at once with createView;
 * setListener can be called afterwards because clicks read the listener field only when they
 * happen. The options are read only while the view is built and the cancel flags are set, so
 * changing them after build has no visible effect. Buttons sit at the end of their row, decline
 * first and accept last.
 */
package lib.dialog.alert.confirm;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, an optional message, and accept and decline buttons, built in code from
 * its DialogOptions. A button click closes the dialog and tells the listener.
 */
public class ConfirmDialog extends Dialog {

    /**
     * The same object the Builder filled, not a copy.
     */
    public final DialogOptions options;
    public Listener listener;

    public ConfirmDialog(Context context, DialogOptions options) {
        super(context);
        this.options = options;
        // Must come before setContentView; Android refuses window features once content has been
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createView(context));
        setCancelable(options.cancelable);
        setCanceledOnTouchOutside(options.canceledOnTouchOutside);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public View createView(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 280dp minimum, so a short title still gives a dialog of usable width.
        root.setMinimumWidth(dp(280));
        root.setPadding(dp(24), dp(20), dp(24), dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(4));
        root.setBackground(background);

        TextView titleView = new TextView(context);
        titleView.setText(options.title);
        titleView.setTextColor(options.titleColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Unset gravity falls back to START in gravityOf.
        titleView.setGravity(gravityOf(options.titleGravity));
        applyTypeface(titleView, Typeface.BOLD);
        root.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // A null message leaves out both the text and its 12dp top margin.
        if (options.message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(options.message);
            messageView.setTextColor(0xFF616161);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            messageView.setGravity(gravityOf(options.messageGravity));
            applyTypeface(messageView, Typeface.NORMAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(12);
            root.addView(messageView, params);
        }

        // Shown unless the Builder turned it off, since DialogOptions defaults it to true.
        if (options.showDivider) {
            View divider = new View(context);
            divider.setBackgroundColor(0xFFE0E0E0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
            params.topMargin = dp(16);
            root.addView(divider, params);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        // Decline is added first so it sits left of accept; without decline text only the accept
        // button shows.
        if (options.declineText != null) {
            buttons.addView(createButton(context, options.declineText, false));
        }
        buttons.addView(createButton(context, options.acceptText, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // All texts, the divider and the buttons are stacked in one vertical column.
        params.topMargin = dp(8);
        root.addView(buttons, params);
        return root;
    }

    public Button createButton(Context context, String text, final boolean accept) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(options.buttonColor);
        button.setBackground(null);
        applyTypeface(button, Typeface.BOLD);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before the listener check, so a click always closes the dialog even
                // when no listener is set.
                dismiss();
                if (listener == null)
                    return;
                // The accept flag captured when the button was created picks which listener method
                // runs.
                if (accept)
                    listener.onAccept();
                else
                    listener.onDecline();
            }
        });
        return button;
    }

    public void applyTypeface(TextView view, int style) {
        // A custom typeface gets the requested style; otherwise the view's current typeface is
        // kept and only its style changes, e.g. bold for the title and buttons.
        if (options.typeface != null)
            view.setTypeface(options.typeface, style);
        else
            view.setTypeface(view.getTypeface(), style);
    }

    public static int gravityOf(DialogOptions.Gravity gravity) {
        // DialogOptions.Gravity has only CENTER, so any text that is not centred starts at the
        // start edge.
        return gravity != null ? gravity.gravity : Gravity.START;
    }

    public int dp(float value) {
        // Truncates toward zero, e.g. 24dp at density 1.5 gives 36 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    public interface Listener {

        void onAccept();

        void onDecline();
    }

    public static class Builder {

        public final Context context;
        /**
         * Each Builder owns one options object; calling build twice gives two dialogs sharing it.
         */
        public final DialogOptions options = new DialogOptions();

        /**
         * Title and accept text are required here; every other option is optional.
         */
        public Builder(Context context, String title, String acceptText) {
            this.context = context;
            options.title = title;
            options.acceptText = acceptText;
        }

        public Builder setMessage(String message) {
            options.message = message;
            return this;
        }

        public Builder setNegativeButton(String declineText) {
            options.declineText = declineText;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            options.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            options.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setTypeface(Typeface typeface) {
            options.typeface = typeface;
            return this;
        }

        public Builder setTitleColor(int titleColor) {
            options.titleColor = titleColor;
            return this;
        }

        public Builder setButtonColor(int buttonColor) {
            options.buttonColor = buttonColor;
            return this;
        }

        public Builder setTitleGravity(DialogOptions.Gravity titleGravity) {
            options.titleGravity = titleGravity;
            return this;
        }

        public Builder setMessageGravity(DialogOptions.Gravity messageGravity) {
            options.messageGravity = messageGravity;
            return this;
        }

        public Builder setShowDivider(boolean showDivider) {
            options.showDivider = showDivider;
            return this;
        }

        public ConfirmDialog build() {
            return new ConfirmDialog(context, options);
        }
    }
}
