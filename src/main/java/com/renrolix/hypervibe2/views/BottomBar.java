/*
 * Custom control-panel view holding the power, P, arrow, oscill8 and amplitude controls with their
 * labels. Its view fields are filled by BottomBar_ after the layout is inflated, so every method
 * here assumes that binding has happened. applyState copies a whole BottomBarState onto the
 * buttons and labels, the setters change the amplitude and oscill8 controls one at a time, and
 * setDisplayedAmp highlights one value inside the amplitude label string.
 */
package com.renrolix.hypervibe2.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.model.BottomBarState;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_control_panel)
public class BottomBar extends LinearLayout {
    /**
     * Scale step for setDisplayedAmp: the selected value grows by this fraction and each
     * neighbouring character shrinks by it once per digit of the value.
     */
    private static float SELECTED_AMP_SIZE_RATIO_INC = 0.45f;

    /**
     * Null until BottomBar_.onViewChanged assigns them, so the getters below also return null
     * before that.
     */
    @ViewById(R.id.button_power)
    protected SquareImageView powerBtn;
    @ViewById(R.id.button_p)
    protected SquareImageView pBtn;
    @ViewById(R.id.button_arrow_right)
    protected SquareImageView rightBtn;
    @ViewById(R.id.button_arrow_down)
    protected SquareImageView downBtn;
    @ViewById(R.id.button_arrow_up)
    protected SquareImageView upBtn;

    @ViewById(R.id.textview_power)
    protected TextView powerTextView;
    @ViewById(R.id.textview_p)
    protected TextView pTextView;
    @ViewById(R.id.textview_arrow_right)
    protected TextView rightArrowTextView;
    @ViewById(R.id.textview_arrows_vertical)
    protected TextView verticalArrowsTextView;

    @ViewById(R.id.amplitudeLayout)
    protected LinearLayout amplitudeLayout;
    @ViewById(R.id.button_oscill8)
    protected SquareImageView oscillBtn;
    @ViewById(R.id.textview_oscill8)
    protected TextView oscillTextView;
    @ViewById(R.id.ampUpBtn)
    protected SquareImageView ampUpBtn;
    @ViewById(R.id.ampDownBtn)
    protected SquareImageView ampDownBtn;

    @ViewById(R.id.ampValuesTV)
    protected TextView ampValuesTV;



    public BottomBar(Context context) {
        super(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Only the P and right-arrow labels get a color from the state; the state's color getters
     * return resource ids resolved through getResources().getColor, while the power and
     * vertical-arrow labels only get text.
     */
    public void applyState(BottomBarState state) {
        powerBtn.setState(state.getPowerBtnState());
        pBtn.setState(state.getPBtnState());
        rightBtn.setState(state.getRightArrowBtnState());
        downBtn.setState(state.getDownArrowBtnState());
        upBtn.setState(state.getUpArrowBtnState());

        pTextView.setTextColor(getResources().getColor(state.getpTvColor()));
        rightArrowTextView.setTextColor(getResources().getColor(state.getRightArrowTvColor()));


        powerTextView.setText(state.getPowerTvText());
        pTextView.setText(state.getpTvText());
        rightArrowTextView.setText(state.getRightArrowTvText());
        verticalArrowsTextView.setText(state.getVerticalArrowsTvText());
    }

    /**
     * Both amplitude buttons always share one state.
     */
    public void setAmplitudeBtnsEnabled(boolean val) {
        SquareImageView.State state = val ? SquareImageView.State.ENABLED : SquareImageView.State.DISABLED;
        ampDownBtn.setState(state);
        ampUpBtn.setState(state);
    }
    public void setAmplitudeVisible(boolean val) {
        // GONE rather than INVISIBLE, so a hidden amplitude row takes no space in the layout.
        int visibility = val ? View.VISIBLE : View.GONE;
        amplitudeLayout.setVisibility(visibility);

    }

    public void setOscillVisible(boolean val) {
        int visibility = val ? View.VISIBLE : View.GONE;
        oscillBtn.setVisibility(visibility);
        oscillTextView.setVisibility(visibility);
    }

    public void setOscillEnabled(boolean val) {
        SquareImageView.State state = val ? SquareImageView.State.ENABLED : SquareImageView.State.DISABLED;
        oscillBtn.setState(state);
    }

    public void setDisplayedAmp(int amp) {

        // The label must contain the digits of amp with at least one character before and after
        // them, or setSpan gets an index outside the text; indexOf takes the first occurrence.
        final String originalString = getContext().getString(R.string.label_amplitude_values);
        SpannableString spanString = new SpannableString(originalString);
        String stringValue = String.valueOf(amp);

        // Highlights and enlarges the selected value, shrinking the characters around it
        int valueIndex = originalString.indexOf(stringValue);
        spanString.setSpan( new ForegroundColorSpan( getResources().getColor(R.color.white)), valueIndex, valueIndex + stringValue.length(), 0 );
        spanString.setSpan( new StyleSpan(Typeface.BOLD), valueIndex, valueIndex + stringValue.length(), 0 );
        // For amp 5 the neighbours shrink to 1 - 0.45 * 1 = 0.55 and the value grows to 1.45; for
        // a two-digit amp such as 10 the neighbours shrink to 1 - 0.9 = 0.1 while the value still
        // grows to 1.45.
        spanString.setSpan( new RelativeSizeSpan(1 - SELECTED_AMP_SIZE_RATIO_INC * stringValue.length()), valueIndex - 1, valueIndex, 0 );
        spanString.setSpan( new RelativeSizeSpan(1 + SELECTED_AMP_SIZE_RATIO_INC), valueIndex, valueIndex + stringValue.length(), 0 );
        spanString.setSpan( new RelativeSizeSpan(1 - SELECTED_AMP_SIZE_RATIO_INC * stringValue.length()), valueIndex + stringValue.length(), valueIndex + stringValue.length() + 1, 0 );



        ampValuesTV.setText(spanString);
    }

    public SquareImageView getPowerBtn() {
        return powerBtn;
    }

    public SquareImageView getpBtn() {
        return pBtn;
    }

    public SquareImageView getRightBtn() {
        return rightBtn;
    }

    public SquareImageView getDownBtn() {
        return downBtn;
    }

    public SquareImageView getUpBtn() {
        return upBtn;
    }

    public TextView getPowerTextView() {
        return powerTextView;
    }

    public TextView getpTextView() {
        return pTextView;
    }

    public TextView getRightArrowTextView() {
        return rightArrowTextView;
    }

    public TextView getVerticalArrowsTextView() {
        return verticalArrowsTextView;
    }
}
