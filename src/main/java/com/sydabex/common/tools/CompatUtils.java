package com.sydabex.common.tools;

import android.content.Context;
import android.util.TypedValue;

public class CompatUtils {

    /**
     * Density-independent pixels to pixels of the context's display.
     */
    public static int dp2px(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
