/*
 * Turns chat message text into tappable links. Linkify scans the TextView's current text for URLs,
 * e-mail addresses, phone numbers and map addresses. Each URLSpan it adds is then swapped for a
 * CustomTabUrlSpan and coloured by message direction. Outgoing messages get white links and all
 * others get dark grey. The view's own spannable text is returned, so the displayed text carries
 * the rebuilt spans.
 */
package com.sydabex.vision.activities.fragments.chat.links;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Spannable;
import android.text.method.TransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.models.chat.VisionChatMessage;

/**
 * Customize link managing for chat messages
 */

public class LinkTransformationMethod implements TransformationMethod {

    /**
     * Only OUT selects white link text; every other value, including null, falls through to dark
     * grey.
     */
    private VisionChatMessage.MessageOrigin origin = null;


    private Context context = null;

    public LinkTransformationMethod(Context context, VisionChatMessage.MessageOrigin origin) {
        this.context = context;
        this.origin = origin;
    }


    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Linkify works on the view's own text rather than on the source argument, and may
            // turn that text into a Spannable.
            Linkify.addLinks(textView, Linkify.ALL);
            if (textView.getText() != null && textView.getText() instanceof Spannable) {
                Spannable s = (Spannable) textView.getText();
                // When the view's text is not Spannable, nothing is rebuilt and the untouched
                // source is returned.
                source = s;
                URLSpan[] spans = s.getSpans(0, textView.length(), URLSpan.class);
                for (int i = spans.length - 1; i >= 0; i--) {
                    URLSpan span = spans[i];
                    // Start and end are read before removeSpan, because a removed span no longer
                    // has a position in the text.
                    int start = s.getSpanStart(span);
                    int end = s.getSpanEnd(span);
                    String url = span.getURL();
                    s.removeSpan(span);
                    s.setSpan(new CustomTabUrlSpan(url, context), start, end, 0);
                    if (origin == VisionChatMessage.MessageOrigin.OUT) {
                        // Context.getColor exists only from API 23; older devices use the
                        // Resources variant to resolve the same colour.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            s.setSpan(new ForegroundColorSpan(context.getColor(R.color.whiteLanrotor)), start, end, 0);
                        } else {
                            s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.whiteLanrotor)), start, end, 0);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            s.setSpan(new ForegroundColorSpan(context.getColor(R.color.darkGreyLanrotor)), start, end, 0);
                        } else {
                            s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.darkGreyLanrotor)), start, end, 0);
                        }
                    }
                }
            }
        }
        return source;
    }

    /**
     * Focus changes need no work because links are rebuilt on every transformation.
     */
    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }
}
