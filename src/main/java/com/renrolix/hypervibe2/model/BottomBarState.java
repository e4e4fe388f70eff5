/*
 * Describes how the control panel's bottom bar looks on one screen: the state of each button, plus
 * string and colour resource ids for its labels. Two factories build the presets, which differ
 * only in the up and down arrows: enabled on the manual screen, disabled on the program screen.
 * There are no setters, so a preset cannot change once built.
 */
package com.renrolix.hypervibe2.model;

import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.views.SquareImageView;

public class BottomBarState {

    /**
     * The power button is ACTIVE in both presets; every other button is ENABLED or DISABLED.
     */
    private SquareImageView.State powerBtnState;
    private SquareImageView.State pBtnState;
    private SquareImageView.State rightArrowBtnState;
    private SquareImageView.State downArrowBtnState;
    private SquareImageView.State upArrowBtnState;

    /**
     * The int fields hold resource ids, not text or colour values, so callers must resolve them
     * through Resources.
     */
    @StringRes
    private int powerTvText;

    @StringRes
    private int pTvText;

    @StringRes
    private int rightArrowTvText;

    @StringRes
    private int verticalArrowsTvText;

    @ColorRes
    private int pTvColor;
    @ColorRes
    private int rightArrowTvColor;

    public static BottomBarState getProgramScreenInstance(){
        BottomBarState bottomBarState = new BottomBarState();

        bottomBarState.powerBtnState = SquareImageView.State.ACTIVE;
        bottomBarState.pBtnState = SquareImageView.State.ENABLED;
        bottomBarState.rightArrowBtnState = SquareImageView.State.DISABLED;
        bottomBarState.downArrowBtnState = SquareImageView.State.DISABLED;
        bottomBarState.upArrowBtnState = SquareImageView.State.DISABLED;

        bottomBarState.powerTvText = R.string.label_control_panel_exit;
        bottomBarState.pTvText = R.string.label_control_panel_pause;
        bottomBarState.rightArrowTvText = R.string.empty;
        bottomBarState.verticalArrowsTvText = R.string.empty;
        bottomBarState.pTvColor = R.color.white;

        bottomBarState.rightArrowTvColor = R.color.control_panel_green;

        return bottomBarState;
    }

    public static BottomBarState getManualScreenInstance(){
        BottomBarState bottomBarState = new BottomBarState();

        bottomBarState.powerBtnState = SquareImageView.State.ACTIVE;
        bottomBarState.pBtnState = SquareImageView.State.ENABLED;
        bottomBarState.rightArrowBtnState = SquareImageView.State.DISABLED;
        // This is the only difference from the program preset: the down and up arrows are ENABLED
        // here.
        bottomBarState.downArrowBtnState = SquareImageView.State.ENABLED;
        bottomBarState.upArrowBtnState = SquareImageView.State.ENABLED;

        bottomBarState.powerTvText = R.string.label_control_panel_exit;
        bottomBarState.pTvText = R.string.label_control_panel_pause;
        bottomBarState.rightArrowTvText = R.string.empty;
        bottomBarState.verticalArrowsTvText = R.string.empty;
        bottomBarState.pTvColor = R.color.white;

        bottomBarState.rightArrowTvColor = R.color.control_panel_green;

        return bottomBarState;
    }

    /**
     * The getters return the states and resource ids unchanged.
     */
    public SquareImageView.State getPBtnState() {
        return pBtnState;
    }

    public SquareImageView.State getRightArrowBtnState() {
        return rightArrowBtnState;
    }

    public SquareImageView.State getDownArrowBtnState() {
        return downArrowBtnState;
    }

    public SquareImageView.State getUpArrowBtnState() {
        return upArrowBtnState;
    }

    public int getPowerTvText() {
        return powerTvText;
    }

    public int getpTvText() {
        return pTvText;
    }

    public int getRightArrowTvText() {
        return rightArrowTvText;
    }

    public int getVerticalArrowsTvText() {
        return verticalArrowsTvText;
    }

    public int getpTvColor() {
        return pTvColor;
    }

    public int getRightArrowTvColor() {
        return rightArrowTvColor;
    }

    public SquareImageView.State getPowerBtnState() {
        return powerBtnState;
    }
}
