/*
 * A TextView whose XML constructor reads the typeface string attribute and applies Typeface.create
 * with that family name in normal style.
 */
package com.sydelia.farmersmarket.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sydelia.farmersmarket.R;

/**
 * A TextView that takes its font family from the layout's typeface attribute
 * (R.styleable.TypefacedTextView); without one it keeps the theme's font.
 */
public class BFFTypefacedTextView extends TextView {

    public BFFTypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
        String fontName = styledAttrs.getString(R.styleable.TypefacedTextView_typeface);
        // Recycled as soon as the string has been read, as TypedArray requires.
        styledAttrs.recycle();
        // isInEditMode skips the custom typeface in the layout editor preview.
        if (fontName != null && !isInEditMode()) {
            setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        }
    }
}
