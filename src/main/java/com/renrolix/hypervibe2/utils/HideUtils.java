/*
 * Base visibility flags; both return false unless a subclass overrides them, as HideMenuUtils does
 * for hideMenuRestriction.
 */
package com.renrolix.hypervibe2.utils;

public abstract class HideUtils {

    private static final boolean HIDE_MENU_RESTRICTION = false;
    private static final boolean HIDE_ELEMENT = false;

    public boolean hideMenuRestriction() {
        return HIDE_MENU_RESTRICTION;
    }

    public boolean hideElement() {
        return HIDE_ELEMENT;
    }
}
