/*
 * Checks how ExerciseIndicator chooses between a row of dot children and a single TextView
 * counter, and that every dot laid out across the screen width lies fully inside it at its full
 * size. indicator() picks the mode, sets the count, then measures and lays the view out, so the
 * test reads real child bounds. A second test checks that SquareImageView, created in code,
 * measures as tall as it is wide.
 */
package com.renrolix.hypervibe2;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.renrolix.hypervibe2.views.ExerciseIndicator;
import com.renrolix.hypervibe2.views.SquareImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExerciseIndicatorTest extends AppTestCase {

    /** As ProgramActivity sets it up for a program of the given count on a screen this wide. */
    private static ExerciseIndicator indicator(int count, int width) {
        Context context = RuntimeEnvironment.getApplication();
        ExerciseIndicator indicator = new ExerciseIndicator(context);
        // The mode comes from isDotsFit with the same count and width that the layout below uses.
        indicator.setInDotMode(indicator.isDotsFit(count, width));
        // Set twice, as a screen may; the first set of dots goes.
        indicator.setTotalCount(count);
        // The loop expects exactly count dots, or one TextView, so this second call must replace
        // the children rather than add to them.
        indicator.setTotalCount(count);
        // Width is exact and height is unspecified, so the indicator picks its own height, which
        // layout() then uses.
        indicator.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        indicator.layout(0, 0, width, indicator.getMeasuredHeight());
        return indicator;
    }

    @Test
    public void dotsAreChosenOnlyWhenEveryDotFitsWholeOtherwiseTextShowsPosition() {
        Context context = RuntimeEnvironment.getApplication();
        int width = context.getResources().getDisplayMetrics().widthPixels;
        float density = context.getResources().getDisplayMetrics().density;
        // A dot of 10 dp with 3 dp of padding on each side.
        int dotWidth = (int) (10 * density + 0.5f) + 2 * (int) (3 * density + 0.5f);

        // One count that fits and one that doesn't, so the loop below meets both modes on this
        // screen.
        assertTrue(new ExerciseIndicator(context).isDotsFit(5, width));
        assertFalse(new ExerciseIndicator(context).isDotsFit(40, width));
        for (int count = 1; count <= 40; count++) {
            ExerciseIndicator indicator = indicator(count, width);
            // In text mode the only child is the counter.
            if (indicator.getChildAt(0) instanceof TextView) {
                assertEquals(1, indicator.getChildCount());
                continue;
            }
            assertEquals(count, indicator.getChildCount());
            for (int i = 0; i < count; i++) {
                View dot = indicator.getChildAt(i);
                // Bounds inside [0, width] together with the full width mean that no dot was
                // clipped or shrunk.
                assertTrue("dot " + i + " of " + count + " is cut off",
                        dot.getLeft() >= 0 && dot.getRight() <= width && dot.getWidth() == dotWidth);
            }
        }

        ExerciseIndicator text = indicator(40, width);
        // Before any selection the counter reads 0; setSelectedIndex(2) shows 3, so the index is
        // shown one higher.
        assertEquals("0/40", ((TextView) text.getChildAt(0)).getText().toString());
        text.setSelectedIndex(2);
        assertEquals("3/40", ((TextView) text.getChildAt(0)).getText().toString());
    }

    @Test
    public void squareImageViewMadeInCodeIsAsTallAsItIsWide() {
        SquareImageView view = new SquareImageView(RuntimeEnvironment.getApplication());
        // An exact width of 120 with no height limit; the height must follow the width.
        view.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(120, view.getMeasuredHeight());
    }
}
