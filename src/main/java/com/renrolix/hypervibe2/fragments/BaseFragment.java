/*
 * Abstract base for the app's annotated fragments: it gives every subclass an injected Prefs bean
 * and runs a final after-views hook that currently has no body.
 */
package com.renrolix.hypervibe2.fragments;

import android.support.v4.app.Fragment;

import com.renrolix.hypervibe2.utils.Prefs;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

@EFragment
public abstract class BaseFragment extends Fragment {

    @Bean
    protected Prefs prefs;

    @AfterViews
    protected final void baseInit() {

    }
}
