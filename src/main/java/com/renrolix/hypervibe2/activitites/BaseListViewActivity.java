/*
 * Provides list screens with pull-to-refresh. After views are injected, it wires the refresh
 * listener, asks the subclass for the adapter, ties the empty view to adapter changes, and then
 * loads data once (refreshing false). A pull-to-refresh loads the data again (refreshing true).
 */
package com.renrolix.hypervibe2.activitites;

import android.database.DataSetObserver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renrolix.hypervibe2.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class BaseListViewActivity<T extends ListAdapter> extends BaseActivity
		implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	@ViewById(R.id.listView)
	protected ListView listView;
	@ViewById(R.id.emptyView)
	protected View emptyView;
	@ViewById(R.id.swipeRefreshLayout)
	protected SwipeRefreshLayout swipeRefreshLayout;

	protected T adapter;

	protected abstract T getAdapter();

	@AfterViews
	protected void init() {
		initRefreshLayout();
		initList();
		loadData(false);
	}

	protected void initRefreshLayout() {
		swipeRefreshLayout.setOnRefreshListener(this);
	}

	protected void initList() {
		adapter = getAdapter();
		initEmptyView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	protected abstract void loadData(boolean refreshing);

	protected void initEmptyView() {
		// The observer is added before the adapter is attached and fires only on data changes, so
		// the empty view keeps its layout visibility until the first change. INVISIBLE keeps its
		// space in the layout.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	@Override
	public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);

	@Override
	public void onRefresh() {
		loadData(true);
	}
}
