package com.sydabex.common.components.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydabex.common.R;

/**
 * A column of FloatingActionButtons (its children in the layout) above an expand button
 * (id fab_expand_menu_button). Collapsed, only the expand button shows; the items keep their
 * place, so the menu's size and position do not change when it expands. Each item has its title
 * as a label on its right. Clicking the expand button toggles the menu unless the caller gives it
 * another click listener.
 */
public class FloatingActionsMenu extends LinearLayout {

    private final FloatingActionButton mExpandButton;
    private boolean mExpanded = false;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mExpandButton = new FloatingActionButton(context);
        mExpandButton.setId(R.id.fab_expand_menu_button);
        mExpandButton.setImageResource(android.R.drawable.ic_input_add);
        mExpandButton.setOnClickListener(v -> {
            if (mExpanded) collapse();
            else expand();
        });
        addView(mExpandButton);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int margin = Math.round(8 * getResources().getDisplayMetrics().density);
        // The layout's items were added after the expand button, which goes back below them.
        removeView(mExpandButton);

        // Each item goes into a row with its label; the rows keep the layout's order.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof FloatingActionButton)) {
                continue;
            }
            FloatingActionButton button = (FloatingActionButton) child;
            removeViewAt(i);

            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 0, 0, margin);
            row.addView(button);

            TextView label = new TextView(getContext());
            label.setTextColor(getResources().getColor(R.color.whiteLanrotor));
            label.setBackgroundColor(getResources().getColor(R.color.primaryColor));
            label.setPadding(margin, margin / 2, margin, margin / 2);
            LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            labelParams.leftMargin = margin;
            row.addView(label, labelParams);
            button.mLabel = label;
            button.setTitle(button.getTitle());

            row.setVisibility(INVISIBLE);
            addView(row, i);
        }
        addView(mExpandButton);
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    private void setExpanded(boolean expanded) {
        mExpanded = expanded;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mExpandButton) {
                child.setVisibility(expanded ? VISIBLE : INVISIBLE);
            }
        }
        // The + turns into an x while the menu is open.
        mExpandButton.animate().rotation(expanded ? 45f : 0f).setDuration(200);
    }
}
