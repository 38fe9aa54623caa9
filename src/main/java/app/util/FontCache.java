/*
 * Caches typefaces loaded from app assets by file name, so each font that loads successfully is
 * read from assets only once per process.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {

    public static HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static Typeface getTypeface(String fontname, Context context) {
        Typeface typeface = typefaces.get(fontname);

        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontname);
            } catch (Exception e) {
                // A failed load is not cached, so a missing asset is tried again on the next call.
                return null;
            }
            typefaces.put(fontname, typeface);
        }

        return typeface;
    }
}
