/*
 * A TextView that sets its typeface from the fonts/VolvoSans.ttf asset, loading it again for each
 * view; only the constructor used for XML inflation exists.
 */
package com.taltator.volvocimapp.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class Font extends TextView {

    public Font(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/VolvoSans.ttf"));
    }
}
