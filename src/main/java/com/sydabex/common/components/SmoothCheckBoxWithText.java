/*
 * A row holding a SmoothCheckBox and a label, inflated from a layout into this view, where a touch
 * anywhere on the row is forwarded to the box. XML attributes set the label text and a single
 * color, which is used for the label and for every box color.
 */
package com.sydabex.common.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydabex.common.R;

public class SmoothCheckBoxWithText extends LinearLayout implements View.OnTouchListener {

    private SmoothCheckBox mSmoothCheckBox;

    public SmoothCheckBoxWithText(Context context) {
        super(context);
        initializeViews(context);
        // Without XML inflation onFinishInflate is not called, so this constructor sets the touch
        // listener and the box reference itself.
        setOnTouchListener(this);
        mSmoothCheckBox = findViewById(R.id.scb_box);
    }

    public SmoothCheckBoxWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
        initAttr(attrs);
    }

    public SmoothCheckBoxWithText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
        initAttr(attrs);

    }

    private void initAttr(AttributeSet attributeSet) {

        TextView text = findViewById(R.id.scb_text);
        mSmoothCheckBox = findViewById(R.id.scb_box);

        TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.SmoothCheckBoxWithText);

        text.setText(a.getString(R.styleable.SmoothCheckBoxWithText_text));
        // The same color, white by default, is used for the text and for the four box colors
        // below.
        text.setTextColor(a.getColor(R.styleable.SmoothCheckBoxWithText_color, Color.WHITE));


        mSmoothCheckBox.setFloorColor(a.getColor(R.styleable.SmoothCheckBoxWithText_color, Color.WHITE));
        mSmoothCheckBox.setCheckedColor(a.getColor(R.styleable.SmoothCheckBoxWithText_color, Color.WHITE));
        mSmoothCheckBox.setTickColor(a.getColor(R.styleable.SmoothCheckBoxWithText_color, Color.WHITE));
        mSmoothCheckBox.setFloorUncheckedColor(a.getColor(R.styleable.SmoothCheckBoxWithText_color, Color.WHITE));

        a.recycle();

    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            // Attaches the layout's views as children of this view, so findViewById works right
            // after.
            inflater.inflate(R.layout.smoothcheckbox_text, this);
        }
    }

    @Override
    protected void onFinishInflate() {
        // Views built from XML get their touch listener and box reference here.
        super.onFinishInflate();

        //Make the entire view a touch target
        setOnTouchListener(this);

        // get a reference for the custom view fields
        mSmoothCheckBox = findViewById(R.id.scb_box);
    }

    public void setChecked(boolean checked) {
        mSmoothCheckBox.setChecked(checked);
    }

    public boolean isChecked() {
        return mSmoothCheckBox.isChecked();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Moves every event to the box's own top-left corner before forwarding, so the box
        // receives it there wherever the row was touched; returning true keeps the whole gesture
        // on this row.
        motionEvent.setLocation(0, 0);

        mSmoothCheckBox.dispatchTouchEvent(motionEvent);

        return true;
    }
}
