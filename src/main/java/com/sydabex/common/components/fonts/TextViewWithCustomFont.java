package com.sydabex.common.components.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.sydabex.common.R;
import com.sydabex.common.util.ANWDebug;

/**
 * A TextView that allows a custom Font.
 *  The "textFont" attribute selects one of the bundled fonts
 *  (0: fontawesome-webfont.ttf, 1: MaterialIcons-Regular.ttf).
 *  The "mirrored" attribute draws the text flipped horizontally.
 */
public class TextViewWithCustomFont extends AppCompatTextView {
    private boolean mMirrored = false;
    private int mCustomFontName;

    public TextViewWithCustomFont(Context context) {
        super(context);
        init();
    }

    public TextViewWithCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must be read before init(), because init() picks the font file from
        // mCustomFontName.
        initAttr(attrs);
        init();
    }

    public TextViewWithCustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttr(attrs);
        init();
    }

    /**
     * Sets the custom font of the TextView
     */
    private void init() {
        try {

            //Font path and font file
            String fontPath = "fonts/";

            // mCustomFontName stays 0 unless textFont is set, so Font Awesome is the default font.
            switch (mCustomFontName) {
                case 0:
                    fontPath += "fontawesome-webfont.ttf";
                    break;
                case 1:
                   fontPath += "MaterialIcons-Regular.ttf";
                    break;
            }

            //Loads custom font
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
            //Sets custom font
            setTypeface(typeface);
        }
        catch (Exception e) {
            // A failed load is only logged, and the view keeps the typeface it already had.
            ANWDebug.log("TextViewWithCustomFont", "A problem occurred while loading custom font");
        }
    }

    /**
     * Gets the attributes from the Attribute set:
     * the mirrored flag and the font ID
     * @param attrs
    *       (AttributeSet) Set of attributes.
     */
    private void initAttr(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewWithCustomFont);

        mMirrored = typedArray.getBoolean(R.styleable.TextViewWithCustomFont_mirrored, false);

        // The field is only overwritten when textFont is present, which keeps the default of 0.
        if ( typedArray.hasValue(R.styleable.TextViewWithCustomFont_textFont))
            mCustomFontName = typedArray.getInt(R.styleable.TextViewWithCustomFont_textFont, 0);

        // The TypedArray must not be read after it is recycled.
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mMirrored) {
            // Translating and then scaling maps x to width - x. With width 100, x = 10 draws at
            // 90.
            canvas.translate(this.getWidth(), 0);
            canvas.scale(-1, 1);
        }

        super.onDraw(canvas);
    }
}
