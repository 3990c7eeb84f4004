package com.sydabex.common.components.fonts;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydabex.common.util.ANWDebug;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Process-wide font families, read from an XML resource (R.xml.fonts) of this form:
 * <pre>
 * &lt;fonts&gt;
 *     &lt;family name="DefaultFont"&gt;
 *         &lt;file style="normal" path="fonts/Roboto-Regular.ttf" /&gt;
 *         &lt;file style="bold" path="fonts/Roboto-Bold.ttf" /&gt;
 *     &lt;/family&gt;
 * &lt;/fonts&gt;
 * </pre>
 * The paths are in the assets; a style is normal, bold, italic or bold_italic.
 */
public final class FontManager {
    private static final String TAG = FontManager.class.getSimpleName();

    private static final FontManager INSTANCE = new FontManager();

    // family name -> Typeface by Typeface style (NORMAL, BOLD, ITALIC, BOLD_ITALIC)
    private final Map<String, SparseArray<Typeface>> mFamilies = new HashMap<>();
    // The style each loaded face stands for: a face made from a file may report NORMAL, and a
    // view given the bold face must stay bold when the font is applied again.
    private final Map<Typeface, Integer> mStyles = new IdentityHashMap<>();
    private int mLoadedXmlResId = 0;

    private FontManager() {
    }

    public static FontManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the families of the given XML resource. Every activity calls it when created, so a
     * resource that is already loaded is not read again.
     */
    public synchronized void initialize(Context context, int xmlResId) {
        if (xmlResId == mLoadedXmlResId) {
            return;
        }

        AssetManager assets = context.getApplicationContext().getAssets();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            SparseArray<Typeface> family = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("family".equals(parser.getName())) {
                    family = new SparseArray<>();
                    mFamilies.put(parser.getAttributeValue(null, "name"), family);
                } else if ("file".equals(parser.getName()) && family != null) {
                    String path = parser.getAttributeValue(null, "path");
                    try {
                        int style = toStyle(parser.getAttributeValue(null, "style"));
                        Typeface face = Typeface.createFromAsset(assets, path);
                        family.put(style, face);
                        mStyles.put(face, style);
                    } catch (Exception e) {
                        // A missing file leaves its style out; the family's normal face stands in.
                        ANWDebug.log(TAG, "Can't load font " + path + ": " + e);
                    }
                }
            }
            mLoadedXmlResId = xmlResId;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        } finally {
            parser.close();
        }
    }

    private static int toStyle(String style) {
        if ("bold".equals(style)) return Typeface.BOLD;
        if ("italic".equals(style)) return Typeface.ITALIC;
        if ("bold_italic".equals(style)) return Typeface.BOLD_ITALIC;
        return Typeface.NORMAL;
    }

    /**
     * Sets the family on a TextView, or on every TextView inside a ViewGroup, keeping each one's
     * style (bold, italic). An unknown family leaves the views as they are.
     */
    public synchronized void applyFont(View view, String family) {
        SparseArray<Typeface> faces = mFamilies.get(family);
        if (faces == null || faces.size() == 0) {
            ANWDebug.log(TAG, "Unknown font family " + family);
            return;
        }
        applyFont(view, faces);
    }

    private void applyFont(View view, SparseArray<Typeface> faces) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            Integer known = mStyles.get(current);
            int style = known != null ? known : current != null ? current.getStyle() : Typeface.NORMAL;
            Typeface face = faces.get(style);
            if (face != null) {
                textView.setTypeface(face);
            } else {
                // No file for this style: the text view synthesizes it from the normal face.
                textView.setTypeface(faces.get(Typeface.NORMAL, faces.valueAt(0)), style);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i), faces);
            }
        }
    }
}
