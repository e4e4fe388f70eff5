/*
 * Subclass of ColoredButton that inflates view_colored_btn into itself, binds the title and color
 * views, and then applies the color and title read from XML. The constructors register the view
 * with its own notifier, and onFinishInflate inflates once and fires it, which runs onViewChanged.
 */
package com.renrolix.hypervibe2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ColoredButton_
    extends ColoredButton
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ColoredButton_(Context context) {
        super(context);
        init_();
    }

    public ColoredButton_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Views made in code get no framework onFinishInflate call, so build triggers inflation and
     * binding directly.
     */
    public static ColoredButton build(Context context) {
        ColoredButton_ instance = new ColoredButton_(context);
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
            inflate(getContext(), R.layout.view_colored_btn, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Swaps in this view's notifier only for the registration, then puts the previous one back.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static ColoredButton build(Context context, AttributeSet attrs) {
        ColoredButton_ instance = new ColoredButton_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleTV = ((TextView) hasViews.internalFindViewById(R.id.title));
        colorView = hasViews.internalFindViewById(R.id.colorView);
        // Runs only after both views are bound, since setColor and setTitle write to them.
        setAttrs();
    }

}
