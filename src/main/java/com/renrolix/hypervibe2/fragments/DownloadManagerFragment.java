/*
 * Lists the categories available for the current device model in a ListView, keeping only the ones
 * the preferences mark as shown. Unlike the program screens, init only builds the list, and
 * nothing loads until loadData is called, for example by a pull to refresh. Each load clears the
 * list, fetches the categories, tags each with the device model, drops the hidden ones and shows
 * the rest.
 */
package com.renrolix.hypervibe2.fragments;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.adapters.listView.DownloadManagerAdapter;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.responses.CategoriesResponse;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.layout_list_view)
public class DownloadManagerFragment extends BaseListFragment {

    @ViewById(R.id.listView) protected ListView listView;

    private DownloadManagerAdapter adapter;

    @Override
    protected void init() {
        initList();
    }

    @Override
    protected void initList() {
        adapter = new DownloadManagerAdapter(getActivity());
        listView.setDivider(getResources().getDrawable(R.drawable.divider_categories));
        // emptyView follows every onChanged: it is visible when the adapter has no rows and
        // invisible otherwise.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    public void loadData(boolean refreshing) {
        // Because the list is cleared first, it stays empty while the request runs, and it stays
        // empty after an error because the error path restores nothing.
        adapter.clear();
        TitledProgressDialog pd = new TitledProgressDialog(getActivity(), R.string.progress_dialog_message_loading_categories);
        // The model is captured once as a final value, so every category in the response is tagged
        // with the model the request was made for.
        final DeviceModel deviceModel = PlatformManager.getInstance().getConnectedDeviceModelOrDefault();
        WebService.getCategories(deviceModel, new ApiResponseListener<CategoriesResponse>() {
            @Override
            protected void onSuccess(CategoriesResponse response) {
                // Removals are collected here and applied after the loop, because removing from
                // response.categories inside the for-each would throw
                // ConcurrentModificationException.
                List<Category> itemsToRemove = new ArrayList<>();
                for (Category category : response.categories) {
                    category.setDeviceModel(deviceModel);
                    // The preference is keyed by the local database id. For example, if there are
                    // three categories and only the second is hidden, the adapter receives the
                    // first and the third.
                    if (!prefs.isShowCategoryInDownloadManager(category.getLocalDbId())) {
                        itemsToRemove.add(category);
                    }
                }
                response.categories.removeAll(itemsToRemove);
                adapter.setItems(response.categories);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new ApiErrorListener(pd, getActivity(), refreshing) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // On error only the refresh indicator is stopped here, and the list stays cleared.
                swipeRefreshLayout.setRefreshing(false);
            }
        }, pd);
    }
}
