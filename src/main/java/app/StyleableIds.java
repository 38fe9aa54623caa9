package app;

import com.dalsafen.applocker.R;

/**
 * Styleable attribute arrays read from code outside the generated R.
 */
public class StyleableIds {

    /**
     * Index 0 the font name, index 1 the style.
     */
    public static final int[] CustomFontTextView = R.styleable.CustomFontTextView;
}
