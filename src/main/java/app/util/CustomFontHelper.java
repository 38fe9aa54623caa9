/*
 * Sets a TextView's typeface from its custom font attributes, loading the named font file from
 * assets through FontCache.
 */
package app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.StyleableIds;

public class CustomFontHelper {


    public static void applyCustomFont(TextView customFontTextView, Context context, AttributeSet attrs) {
        // Index 0 of the styleable array is read as the font name and index 1 as the style, so
        // StyleableIds.CustomFontTextView must list the attributes in that order.
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, StyleableIds.CustomFontTextView);

        String fontName = attributeArray.getString(0);
        int textStyle = attributeArray.getInt(1, 0);

        // without a custom style, fall back to android:textStyle
        Typeface customFont = selectTypeface(context, fontName,
                textStyle == 0 ? attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", 0) : textStyle);
        customFontTextView.setTypeface(customFont);

        attributeArray.recycle();
    }

    // the style is not applied; only the font asset is loaded
    public static Typeface selectTypeface(Context context, String fontName, int textStyle) {
        // A null font name becomes "null.ttf"; when the asset is missing FontCache returns null,
        // and the TextView receives a null typeface.
        return FontCache.getTypeface(fontName + ".ttf", context);
    }

}
