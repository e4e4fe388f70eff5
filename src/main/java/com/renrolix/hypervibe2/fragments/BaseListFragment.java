/*
 * Base for list screens with pull-to-refresh. After the views are bound it calls the subclass init
 * and then wires the refresh gesture, so each pull calls loadData(true). Subclasses supply init,
 * initList and loadData, and the refreshing flag tells loadData whether a pull started the load.
 */
package com.renrolix.hypervibe2.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.renrolix.hypervibe2.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public abstract class BaseListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Both views are looked up by id in the subclass layout, so every layout used with this base
     * must contain swipeRefreshLayout and emptyView.
     */
    @ViewById(R.id.swipeRefreshLayout) protected SwipeRefreshLayout swipeRefreshLayout;
    @ViewById(R.id.emptyView) protected View emptyView;

    protected abstract void init();

    protected abstract void initList();

    protected abstract void loadData(boolean refreshing);

    @AfterViews
    protected final void baseListFragmentInit() {
        init();
        // The listener is attached after init, so a pull cannot reach loadData while the subclass
        // is still building its list.
        initRefreshLayout();
    }

    private void initRefreshLayout() {
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }
}
