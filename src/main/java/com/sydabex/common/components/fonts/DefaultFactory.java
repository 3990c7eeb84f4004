package com.sydabex.common.components.fonts;

import android.content.Context;
import android.view.View;

/**
 * FontFactory implementation that applies the default font to any view
 * that is not an instance of
 * {@link TextViewWithCustomFont}.
 */
public class DefaultFactory extends FontFactory {
    @Override
    public void onFontApply(Context context, View view) {
        // Views that chose their own font are skipped, so the default font never replaces their
        // icon font.
        if (!(view instanceof TextViewWithCustomFont)) {
            FontManager.getInstance().applyFont(view, "DefaultFont");
        }
    }
}
