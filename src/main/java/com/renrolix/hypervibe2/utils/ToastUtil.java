/*
 * Shows short toasts through the application context and cancels the previous toast first, so a
 * new message replaces the one on screen instead of waiting behind it.
 */
package com.renrolix.hypervibe2.utils;

import android.support.annotation.StringRes;
import android.widget.Toast;

import com.renrolix.hypervibe2.app.App;

public class ToastUtil {

    private static Toast lastToast;

    public static void makeText(String message) {
        if (lastToast != null)
            lastToast.cancel();

        lastToast = Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT);
        lastToast.show();
    }

    public static void makeText(@StringRes int resId) {
        makeText(App.getInstance().getString(resId));
    }

}
