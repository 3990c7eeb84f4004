package com.sydabex.vision.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list view of the participants list, built from its layout.
 */
public class ListViewExtended extends ListView {

    public ListViewExtended(Context context) {
        super(context);
    }

    public ListViewExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewExtended(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
