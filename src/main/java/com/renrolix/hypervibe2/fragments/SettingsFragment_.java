/*
 * Concrete subclass of SettingsFragment that provides the view lookups, field bindings and
 * listener wiring the annotated base class relies on. onCreate registers this instance with its
 * own OnViewChangedNotifier and loads prefs. onCreateView keeps the content view so lookups work,
 * and onViewCreated triggers onViewChanged. That method fills the view fields, attaches click and
 * checked-change listeners, then runs baseInit() and init(). FragmentBuilder_ creates instances of
 * this class with arguments attached.
 */
package com.renrolix.hypervibe2.fragments;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.utils.Prefs_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsFragment_ extends SettingsFragment implements HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is swapped in only while init_ runs, so
        // registerOnViewChangedListener adds the fragment to its own notifier. The previous
        // notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    // AndroidAnnotations 4.8's HasViews looks views up through this method.
    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    /**
     * Returns null before onCreateView and after onDestroyView, when there is no content view to
     * search.
     */
    public View findViewById(int id) {
        return (contentView_ == null ? null : contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // If the base class supplies no view, the settings layout is inflated here without
        // attaching it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that lookups after the view is destroyed return null instead of reaching the
        // old view hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Sets the shared prefs field before super.onCreate runs and before any view callback can
        // read it.
        prefs = Prefs_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // A field ends up null if the layout lacks that id; the listeners below are attached only
        // to views that are non-null.
        bluetoothSettingsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.bluetoothSettingsLayout));
        menuRestrictionView = hasViews.internalFindViewById(R.id.menuRestrictionLayout);
        restorePurchasesLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.restorePurchases));
        languageTextView = ((TextView) hasViews.internalFindViewById(R.id.languageTextView));
        downloadSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.downloadViaWifiOnlySwitch));
        restrictionSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.menuRestrictionSwitch));
        downloadViaWifiOnlyLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.downloadViaWifiOnlyLayout));
        if (menuRestrictionView != null) {
            menuRestrictionView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    toggleRestriction();
                }
            });
        }
        View view_languageLayout = hasViews.internalFindViewById(R.id.languageLayout);
        if (view_languageLayout != null) {
            view_languageLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    selectLanguage();
                }
            });
        }
        if (restorePurchasesLayout != null) {
            restorePurchasesLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onRestorePurchasesClick();
                }
            });
        }
        if (downloadViaWifiOnlyLayout != null) {
            downloadViaWifiOnlyLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    toggleSwitch();
                }
            });
        }
        if (bluetoothSettingsLayout != null) {
            bluetoothSettingsLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openBluetoothSettings();
                }
            });
        }
        // Checked-change listeners are attached before init() runs. So a setChecked in initViews
        // that changes a switch's state already calls onRestrictionChanged or
        // onDownloadViaWifiOnlyChanged.
        if (restrictionSwitch != null) {
            restrictionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    onRestrictionChanged(b);
                }
            });
        }
        if (downloadSwitch != null) {
            downloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    onDownloadViaWifiOnlyChanged(b);
                }
            });
        }
        // init() runs last, after every field and listener above is in place.
        baseInit();
        init();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SettingsFragment> {

        @Override
        public SettingsFragment build() {
            // Builds this subclass, returned as SettingsFragment, with the builder's arguments set
            // on it.
            SettingsFragment_ fragment_ = new SettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
