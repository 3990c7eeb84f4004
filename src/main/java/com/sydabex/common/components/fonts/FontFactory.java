package com.sydabex.common.components.fonts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.sydabex.common.util.ANWDebug;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * A LayoutInflater.Factory that builds each view itself, so that a font can be applied to it
 * (onFontApply) as soon as it exists. Short tag names are framework views (android.widget,
 * android.webkit, android.view); names with a dot are full class names. When no view can be built
 * it returns null, and the inflater builds the view the default way.
 */
public abstract class FontFactory implements LayoutInflater.Factory {
    private static final String TAG = FontFactory.class.getSimpleName();

    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.view."};

    // Class name -> its (Context, AttributeSet) constructor; names that are no view map to null.
    private static final Map<String, Constructor<? extends View>> sConstructors = new HashMap<>();

    public abstract void onFontApply(Context context, View view);

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = null;
        if (name.indexOf('.') >= 0) {
            view = createView(name, context, attrs);
        } else {
            for (int i = 0; i < PREFIXES.length && view == null; i++) {
                view = createView(PREFIXES[i] + name, context, attrs);
            }
        }
        if (view != null) {
            onFontApply(context, view);
        }
        return view;
    }

    private static View createView(String className, Context context, AttributeSet attrs) {
        try {
            Constructor<? extends View> constructor;
            synchronized (sConstructors) {
                if (sConstructors.containsKey(className)) {
                    constructor = sConstructors.get(className);
                } else {
                    constructor = findConstructor(className, context);
                    sConstructors.put(className, constructor);
                }
            }
            return constructor == null ? null : constructor.newInstance(context, attrs);
        } catch (Exception e) {
            ANWDebug.log(TAG, "Can't build " + className + ": " + e);
            return null;
        }
    }

    private static Constructor<? extends View> findConstructor(String className, Context context) {
        try {
            Class<? extends View> viewClass = Class.forName(className, false, context.getClassLoader()).asSubclass(View.class);
            Constructor<? extends View> constructor = viewClass.getConstructor(Context.class, AttributeSet.class);
            constructor.setAccessible(true);
            return constructor;
        } catch (Exception e) {
            // Not a view class (or no such class): the caller tries the next prefix.
            return null;
        }
    }
}
