/*
 * Button view made of a color swatch and a title, whose color and title can come from XML
 * attributes and are applied once ColoredButton_ has bound the views.
 */
package com.renrolix.hypervibe2.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.utils.Constants;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_colored_btn)
public class ColoredButton extends LinearLayout {

    /**
     * Hold the XML values until the views exist; the one-argument constructor reads no attributes,
     * so there color stays 0 and title null.
     */
    private int color;
    private String title;

    @ViewById(R.id.title)
    protected TextView titleTV;
    @ViewById(R.id.colorView)
    protected View colorView;

    public ColoredButton(Context context) {
        super(context);
    }


    public ColoredButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttrs(context, attrs);
    }


    private void getAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColoredButton);

        // A missing color defaults to 0.
        color = a.getColor(R.styleable.ColoredButton_buttonColor, 0);
        title = a.getString(R.styleable.ColoredButton_buttonTitle);
        // The TypedArray must be recycled after reading, so the values are copied into fields
        // first.
        a.recycle();
    }

    @AfterViews
    protected void setAttrs() {
        setColor(color);
        setTitle(title);
    }

    public void setTitle(CharSequence title) {
        titleTV.setText(title);
    }

    public void setColor(int color) {
        colorView.setBackgroundColor(color);
        // The title background reuses the color's red, green and blue with the alpha from
        // Constants, dropping the input's own alpha; opaque red 0xFFFF0000 becomes
        // argb(COLORED_VIEW_TITLE_BACKGROUND_ALPHA, 255, 0, 0).
        int titleBgSelectedColor = Color.argb(Constants.COLORED_VIEW_TITLE_BACKGROUND_ALPHA, Color.red(color), Color.green(color),Color.blue(color));
        titleTV.setBackgroundColor(titleBgSelectedColor);
    }

}
