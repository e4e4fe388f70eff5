/*
 * Shows a position among totalCount exercises, either as text such as "3/5" or as a row of dots
 * with the current dot highlighted and briefly animated. setInDotMode only stores the mode.
 * display, which setTotalCount also runs, builds the children for that mode and removes those of
 * the other mode. setSelectedIndex then updates only the text or the dot backgrounds. In dot mode
 * the dot views are kept in indicatorList, and each is wrapped in its own padded frame, which is
 * the actual child of this layout.
 */
package com.renrolix.hypervibe2.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExerciseIndicator extends LinearLayout {
    private TextView textView;
    private Drawable selectedDotBackground, normalDotBackground;
    /**
     * Holds the inner dot views in display order, so a selected index maps straight to a list
     * position; the layout's children are their wrapping frames.
     */
    private List<View> indicatorList = new ArrayList<>();
    /**
     * -1 means nothing is selected: no dot is highlighted, and text mode shows "0/N".
     */
    private int selectedIndex = -1;
    private Context context;
    private int totalCount;
    private float density;
    private int dotSize;
    private int dotPadding;
    private int horizontalEdgesPadding;
    /**
     * False by default, so without setInDotMode(true) the indicator shows text.
     */
    private boolean isInDotMode;

    public ExerciseIndicator(Context context) {
        super(context, null);

        this.context = context;

        init();
    }

    public ExerciseIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        this.context = context;

        init();
    }

    public ExerciseIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        init();
    }

    private void init() {
        density = context.getResources().getDisplayMetrics().density;

        // Each background Drawable instance is set on every dot that uses it rather than being
        // loaded per dot.
        selectedDotBackground = context.getResources().getDrawable(R.drawable.indicator_dot_selected);
        normalDotBackground = context.getResources().getDrawable(R.drawable.indicator_dot);

        dotPadding = dpToPixels(3);
        horizontalEdgesPadding = dpToPixels(4);
        // Sizes are converted from dp once here; at density 2, dotPadding is 6 px, the edge
        // padding is 8 px and the dot is 20 px.
        dotSize = dpToPixels(10);
    }

    /**
     * Total width is dots, the padding on both sides of each dot and both edge paddings. For
     * example, at density 2 with 5 dots: 5*20 + 5*2*6 + 2*8 = 176 px.
     */
    public boolean isDotsFit(int totalCount, int toWidth) {
        //Check if length of dots is bigger width of the indicator view.
        if ((dotSize * totalCount) + (totalCount * 2 * dotPadding) + (horizontalEdgesPadding * 2) > toWidth)
            return false;
        else return true;
    }

    private int dpToPixels(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5 px.
        return (int) (dp * density + 0.5f);
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;

        // Rebuilds the children for the current mode, so the mode has to be set before the count
        // for it to take effect.
        display();
    }

    public void setSelectedIndex(int index) {
        // Returning on an unchanged index keeps the dot from replaying its animation.
        if (selectedIndex == index) {
            return;
        }

        selectedIndex = index;

        // In dot mode the dots for totalCount must already exist, since updateSelectedDot looks
        // the index up in indicatorList.
        if (isInDotMode) {
            updateSelectedDot();
        } else {
            updateText();
        }
    }

    public void setInDotMode(boolean isInDotMode) {
        this.isInDotMode = isInDotMode;
    }

    public void display() {
        // This same edge padding is the one isDotsFit counts twice, once per side.
        setPadding(horizontalEdgesPadding, 0, horizontalEdgesPadding, 0);

        if (isInDotMode) {
            displayAsDots();
        } else {
            displayAsText();
        }
    }

    private void displayAsText() {
        // Drops any dots left over from dot mode before the text view is reused or created.
        removeDots();

        if (textView == null) {
            textView = new TextView(context);

            textView.setPadding(horizontalEdgesPadding, 0, horizontalEdgesPadding, 0);

            addView(textView, new LinearLayoutCompat.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        updateText();
    }

    private void removeTextView() {
        if (textView != null) {
            removeView(textView);
            textView = null;
        }
    }

    private void updateText() {
        // Shows a one-based position: selectedIndex 2 with totalCount 5 gives "3/5"; Locale.US
        // keeps ASCII digits.
        String text = String.format(Locale.US, "%d/%d", selectedIndex + 1, totalCount);

        // Before displayAsText has created the view, the text is only formatted and not shown.
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void displayAsDots() {
        removeTextView();

        // Remove indicators which is no longer needed.
        removeDots();

        // Every dot is rebuilt, so a new count takes effect without reconciling the old children.
        addDots(totalCount);

        updateSelectedDot();
    }

    private void addDots(int dotCount) {
        // Creates the indicator dots shown in dot mode
        for (int i = 0; i < dotCount; i++) {
            View v = makeDotView();
            addView(v);
        }
    }

    private void removeDots() {
        // Each dot sits in the frame that makeDotView added.
        for (View v : indicatorList) {
            removeView((View) v.getParent());
        }
        indicatorList.clear();
    }

    /**
     * Every dot goes back to the normal background; updateSelectedDot then highlights at most one.
     */
    public void deselectAllDots() {
        for (View v : indicatorList) {
            v.setBackground(normalDotBackground);
        }
        invalidate();
    }

    private void updateSelectedDot() {
        deselectAllDots();

        // With no dots or no selection only the reset above happens; the index must be below
        // indicatorList's size, or get throws.
        if (totalCount > 0 && selectedIndex >= 0) {
            View v = indicatorList.get(selectedIndex);

            if (v != null) {
                v.setBackground(selectedDotBackground);

                animateChange(v);
            }
        }
    }

    // Scales the dot out and back in
    private void animateChange(View v) {
        // The grow set starts when the shrink set has ended, so the dot ends at full size.
        AnimatorSet scaleDown = scale(v, 1, 0, new AccelerateInterpolator(), 50);
        // A 50 ms accelerating shrink is followed by a 200 ms overshooting grow, so the dot
        // briefly swells past full size before it settles.
        AnimatorSet scaleUp = scale(v, 0, 1, new OvershootInterpolator(), 200);

        AnimatorSet change = new AnimatorSet();
        change.playSequentially(scaleDown, scaleUp);
        change.start();
    }

    private AnimatorSet scale(View v, float from, float to, TimeInterpolator interpolator, long duration) {
        AnimatorSet scale = new AnimatorSet();
        // Both axes animate together so the dot keeps its shape while scaling.
        scale.playTogether(ObjectAnimator.ofFloat(v, "scaleX", from, to),
                ObjectAnimator.ofFloat(v, "scaleY", from, to));
        // The interpolator and duration set on the set apply to both child animators.
        scale.setInterpolator(interpolator);
        scale.setDuration(duration);
        return scale;
    }

    // Making an indicator point item and add it to List
    private FrameLayout makeDotView() {
        View v = new View(context);
        v.setBackground(normalDotBackground);
        ViewGroup.LayoutParams ll = new ViewGroup.LayoutParams(dotSize, dotSize);
        v.setLayoutParams(ll);
        // Only the inner view is tracked, because its background shows selection while the frame
        // supplies the spacing.
        indicatorList.add(v);

        FrameLayout f = new FrameLayout(context);
        f.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Padding on all sides puts 2 * dotPadding between neighbouring dots, which matches the
        // width sum in isDotsFit.
        f.setPadding(dotPadding, dotPadding, dotPadding, dotPadding);

        f.addView(v);

        return f;
    }
}
