/*
 * Shows the store's categories in a list and opens a category's programs when a row is tapped.
 * init builds the adapter and list, then requests the categories from the web service; refresh()
 * repeats the same request, this time with a progress dialog. A successful response replaces the
 * adapter's items, and a data set observer then shows or hides the empty view. Both success and
 * error stop the swipe-refresh spinner.
 */
package com.renrolix.hypervibe2.fragments;

import android.database.DataSetObserver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.activitites.StoreProgramsActivity_;
import com.renrolix.hypervibe2.adapters.listView.BaseCategoriesAdapter;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.responses.CategoriesResponse;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.layout_list_view)
public class StoreCategoriesFragment extends BaseListFragment
        implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private BaseCategoriesAdapter adapter;

    @ViewById(R.id.listView)
    protected ListView listView;

    @Override
    protected void init() {
        // The adapter must exist before loadData runs, because the success callback writes
        // straight into it.
        initList();
        loadData(false);
    }

    @Override
    protected void initList() {
        adapter = new BaseCategoriesAdapter(getActivity());
        listView.setDivider(getResources().getDrawable(R.drawable.divider_categories));

        // On every data change the empty view is shown when no categories are left and hidden
        // otherwise; INVISIBLE keeps its layout space.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            }
        });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void refresh(){
        loadData(true);
    }

    @Override
    protected void loadData(boolean isRefreshing) {
        // On the first load isRefreshing is false, so null is passed as the dialog to both the
        // error listener and the request, and only refresh() creates a dialog.
        final TitledProgressDialog pd = isRefreshing ? new TitledProgressDialog(getActivity(),
                                                        R.string.progress_dialog_message_loading_categories)
                                                        : null;

        WebService.getStoreCategories(new ApiResponseListener<CategoriesResponse>() {
            @Override
            protected void onSuccess(CategoriesResponse response) {
                adapter.setItems(response.categories);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new ApiErrorListener(pd, getActivity(), isRefreshing) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, pd);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter directly, and the chosen category is passed to the programs
        // activity as an extra.
        StoreProgramsActivity_.intent(this)
                .category(adapter.getItem(position))
                .start();
    }

}
