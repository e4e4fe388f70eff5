/*
 * Subclass of BottomBar that inflates view_control_panel into itself and binds the panel's views
 * to the inherited fields. Each constructor registers the view with its own notifier;
 * onFinishInflate then inflates the layout once and fires that notifier, which calls onViewChanged
 * to look up each view by id. The build methods give panels made in code the same sequence.
 */
package com.renrolix.hypervibe2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BottomBar_
    extends BottomBar
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout twice, which would add a second copy of every child
     * view.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public BottomBar_(Context context) {
        super(context);
        init_();
    }

    public BottomBar_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public BottomBar_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * The framework calls onFinishInflate only for views inflated from XML, so a panel made in
     * code calls it here to get its children and bindings.
     */
    public static BottomBar build(Context context) {
        BottomBar_ instance = new BottomBar_(context);
        instance.onFinishInflate();
        return instance;
    }

    // AndroidAnnotations 4.8's HasViews looks views up through this method.
    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_control_panel, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this view's notifier the current one so the static registration attaches this view
        // to it, then restores the previous notifier so other views being built are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static BottomBar build(Context context, AttributeSet attrs) {
        BottomBar_ instance = new BottomBar_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static BottomBar build(Context context, AttributeSet attrs, int defStyleAttr) {
        BottomBar_ instance = new BottomBar_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast throws ClassCastException if the layout holds a view of another type under
        // that id; an id not found leaves the field null.
        amplitudeLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.amplitudeLayout));
        pBtn = ((SquareImageView) hasViews.internalFindViewById(R.id.button_p));
        downBtn = ((SquareImageView) hasViews.internalFindViewById(R.id.button_arrow_down));
        oscillBtn = ((SquareImageView) hasViews.internalFindViewById(R.id.button_oscill8));
        rightBtn = ((SquareImageView) hasViews.internalFindViewById(R.id.button_arrow_right));
        pTextView = ((TextView) hasViews.internalFindViewById(R.id.textview_p));
        upBtn = ((SquareImageView) hasViews.internalFindViewById(R.id.button_arrow_up));
        verticalArrowsTextView = ((TextView) hasViews.internalFindViewById(R.id.textview_arrows_vertical));
        ampUpBtn = ((SquareImageView) hasViews.internalFindViewById(R.id.ampUpBtn));
        ampDownBtn = ((SquareImageView) hasViews.internalFindViewById(R.id.ampDownBtn));
        oscillTextView = ((TextView) hasViews.internalFindViewById(R.id.textview_oscill8));
        powerTextView = ((TextView) hasViews.internalFindViewById(R.id.textview_power));
        powerBtn = ((SquareImageView) hasViews.internalFindViewById(R.id.button_power));
        rightArrowTextView = ((TextView) hasViews.internalFindViewById(R.id.textview_arrow_right));
        ampValuesTV = ((TextView) hasViews.internalFindViewById(R.id.ampValuesTV));
    }

}
