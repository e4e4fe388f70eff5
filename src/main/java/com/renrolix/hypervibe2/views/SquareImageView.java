/*
 * Keeps an image view square by using its measured width for both sides, or its height when the
 * measureByWidth attribute is false. It also adds a State that is merged into the drawable state.
 * setState stores the value and refreshes, and onCreateDrawableState applies it and sets enabled
 * from it.
 */
package com.renrolix.hypervibe2.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renrolix.hypervibe2.R;

public class SquareImageView extends ImageView {
    private State state;
    /**
     * Defaults to width, including for views built without attributes.
     */
    private boolean measureByWidth = true;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttrs(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttrs(context, attrs);
    }

    private void getAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareImageView);
        this.measureByWidth = a.getBoolean(R.styleable.SquareImageView_measureByWidth, true);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Use the measured width (or height) for both dimensions
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int size = measureByWidth ? getMeasuredWidth() : getMeasuredHeight();
        setMeasuredDimension(size, size);
    }

    public void setState(State state) {
        this.state = state;

        refreshDrawableState(); // assures onCreateDrawableState is called.
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {

        if(state == null) {
            // Before any setState call, the view behaves as ENABLED.
            state = State.ENABLED;
        }

        // Only DISABLED turns the view off; ACTIVE and ENABLED both leave it enabled.
        setEnabled(state != State.DISABLED);

        // The one extra slot reserves room for the single entry that each State merges in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        mergeDrawableStates(drawableState, state.getState());

        return drawableState;
    }

    public enum State {
        ACTIVE(new int[]{android.R.attr.state_active}),
        /**
         * ENABLED and DISABLED carry the same negated state_active entry and differ only through
         * setEnabled in onCreateDrawableState.
         */
        ENABLED(new int[]{-android.R.attr.state_active}),
        DISABLED(new int[]{-android.R.attr.state_active});

        private int[] state;

        State(int[] state) {
            this.state = state;
        }

        public int[] getState() {
            return state;
        }
    }
}
