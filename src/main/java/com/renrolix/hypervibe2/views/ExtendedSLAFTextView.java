/*
 * Draws its single line of text itself instead of through TextView's layout, placing it by the
 * view's gravity inside the size recorded in onLayout. When the applyMaxSize attribute is set, it
 * also resizes the text to fill that size, up to maxTextSize. getAttrs reads both attributes, and
 * onLayout stores width and height and refits. setText refits on each new text. onDraw shifts the
 * canvas so the glyph tops sit at the top edge, then adds the gravity offsets and draws.
 */
package com.renrolix.hypervibe2.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;

public class ExtendedSLAFTextView extends TypefaceTextView {
    /**
     * Zero means no cap; the value is read as whole pixels from the maxTextSize dimension
     * attribute.
     */
    private float maxTextSize;
    private boolean applyMaxSize;
    /**
     * Set in onLayout; fitting and the gravity offsets use the full bounds, not the padded area.
     */
    private int height, width;

    public ExtendedSLAFTextView(Context context) {
        // Without attributes, applyMaxSize stays false, so the text keeps whatever size it is
        // given.
        super(context);
        init();
    }

    public ExtendedSLAFTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttrs(context, attrs);
        init();
    }

    public ExtendedSLAFTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttrs(context, attrs);
        init();
    }

    private void getAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtendedSLAFTextView);
        this.maxTextSize = a.getDimensionPixelSize(R.styleable.ExtendedSLAFTextView_maxTextSize, 0);
        this.applyMaxSize = a.getBoolean(R.styleable.ExtendedSLAFTextView_applyMaxSize, false);
        a.recycle();
    }

    private void init() {
        // Software layer for drawing text at arbitrary sizes and paths.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Single line with no ellipsis, since onDraw draws the whole string on one baseline.
        setEllipsize(null);


        setIncludeFontPadding(false);

        setSingleLine(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        height = bottom - top;
        width = right - left;

        // Refits after every layout, since the size may have changed since the last setText.
        applyMaxTextSize(getText());
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {

        TextPaint txtPaint = getPaint();

        // TextView's own drawing is not called, so the drawable state and current colour are
        // copied onto the paint here to keep state-dependent text colours working.
        txtPaint.drawableState = getDrawableState();

        txtPaint.setColor(getCurrentTextColor());

        // Clears the canvas transform so both translations start from its origin.
        canvas.setMatrix(null);
        // drawText puts the baseline at y 0, and the path's top is negative above the baseline, so
        // moving down by its negation brings the highest glyph to the top edge.
        canvas.translate(0f, getYOffsetToTop());
        canvas.translate(getXOffset(), getYOffset());

        drawTextOnCanvasV1(canvas);
    }


    protected void drawTextOnCanvasV1(@NonNull Canvas canvas) {
        // Draws at the origin prepared by onDraw, where the baseline has already been shifted.
        canvas.drawText(getText().toString(), 0, 0, getPaint());
    }


    protected void drawTextOnCanvasV2(@NonNull Canvas canvas) {
        TextPaint textPaint = getPaint();
        Path textPath = new Path();
        // Draws the glyph outlines as a path with the same paint, as an alternative to drawText.
        textPaint.getTextPath(getText().toString(), 0, getText().length(), 0, 0, textPath);
        canvas.drawPath(textPath, textPaint);
    }


    private float getYOffsetToTop() {
        Path textPath = new Path();
        RectF textBounds = new RectF();
        getPaint().getTextPath(getText().toString(), 0, getText().length(), 0, 0, textPath);
        // Exact bounds of the outline; top is negative for glyphs above the baseline, so negating
        // it gives the downward shift.
        textPath.computeBounds(textBounds, true);
        return -textBounds.top;
    }


    private float getYOffset() {
        float finalYOffset;
        Rect textBounds = getTextBounds(getText(), getPaint());
        int v_gravity = (getGravity() & Gravity.VERTICAL_GRAVITY_MASK);

        switch (v_gravity) {
            case Gravity.CENTER_VERTICAL:
                // Integer division: height 51 and a text height of 20 give 15; because this is
                // added after the top alignment, it centres the glyph box.
                finalYOffset = (height - textBounds.height()) / 2;
                break;
            case Gravity.BOTTOM:
                finalYOffset = height - textBounds.height();
                break;
            // Top, and any other vertical gravity, keeps the text at the top.
            default:
                finalYOffset = 0;
                break;
        }

        return finalYOffset;
    }


    private float getXOffset() {
        float finalXOffset;
        TextPaint textPaint = getPaint();
        // The advance width of the whole string, used to align it horizontally.
        float textWidth = textPaint.measureText(getText().toString());
        int h_gravity = (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        switch (h_gravity) {
            case Gravity.RIGHT:
                finalXOffset = width - textWidth;
                break;
            case Gravity.CENTER_HORIZONTAL:
                finalXOffset = (width - textWidth) / 2;
                break;
            // Left, and any horizontal gravity other than right or centre, starts at x 0.
            default:
                finalXOffset = 0;
                break;
        }

        return finalXOffset;
    }


    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // When TextView's constructor calls this, applyMaxSize has not been read yet and is still
        // false, so the fit is skipped.
        super.setText(text, type);
        applyMaxTextSize(text);
    }


    private void applyMaxTextSize(CharSequence text) {

        // No fitting is done without the attribute or with empty text, which would make the width
        // ratio divide by zero.
        if (!this.applyMaxSize || text == null || text.length() == 0) return;

        String textString = text.toString();
        // Works on a copy so the probe sizes never touch the view's own paint.
        TextPaint textPaint = new TextPaint(getPaint());

        // Set a large arbitrary text size to find out max
        textPaint.setTextSize(200f);

        // Width of the text line
        float textWidth = textPaint.measureText(textString);
        // Assumes width scales linearly with text size: a width of 400 and a measured 800 at size
        // 200 give a ratio of 0.5 and size 100; before the first layout width is 0, so onLayout
        // refits later.
        float widthRatio = width / textWidth;

        // Setting size by the width
        float textSize = widthRatio * textPaint.getTextSize();
        textPaint.setTextSize(textSize);


        Rect bounds = getTextBounds(textString, textPaint);
        float textHeight = bounds.height();

        // If the width-fitted text is too tall, it is scaled again by height: bounds 60 high at
        // size 100 with a height of 50 give 100 * 50 / 60 ≈ 83.3.
        if (textHeight <= height) {
            applyTextSize(textSize);
        } else {
            float heightRatio = height / textHeight;
            float heightFittedTextSize = heightRatio * textPaint.getTextSize();
            applyTextSize(heightFittedTextSize);
        }
    }

    private void applyTextSize(float newTextSize) {
        TextPaint textPaint = getPaint();
        // The cap applies only when maxTextSize is positive; otherwise the fitted size is used as
        // is.
        if (maxTextSize > 0 && newTextSize > maxTextSize) {
            textPaint.setTextSize(maxTextSize);
        } else {
            textPaint.setTextSize(newTextSize);
        }
    }

    private Rect getTextBounds(CharSequence charSequence, Paint paint) {
        Rect textBounds = new Rect();
        // Tight bounds of the inked glyphs, which are smaller than the line's ascent-to-descent
        // span.
        paint.getTextBounds(charSequence.toString(), 0, charSequence.length(), textBounds);
        return textBounds;
    }
}
