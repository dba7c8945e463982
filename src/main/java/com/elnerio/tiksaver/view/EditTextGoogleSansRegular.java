/*
 * Sets a typeface loaded from the fonts asset. Only the two-argument constructor exists, as used
 * by layout inflation, so creating one in code needs an AttributeSet.
 */
package com.elnerio.tiksaver.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText set in Google Sans Regular
 */
public class EditTextGoogleSansRegular extends AppCompatEditText {

    public EditTextGoogleSansRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/GoogleSans-Regular.ttf"));
    }
}
