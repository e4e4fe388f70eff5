/*
 * Shows program categories for the connected platform model, or the default model when none is
 * connected, loaded from the web service. When the request fails, the list falls back to locally
 * stored categories for the same model. Logged-in users also get a footer entry that opens their
 * own programs, and tapping a category opens its programs screen with that category as an extra.
 */
package com.renrolix.hypervibe2.activitites;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.VolleyError;
import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.adapters.listView.CategoriesAdapter;
import com.renrolix.hypervibe2.dialogs.LoginDialogBuilder;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.model.database.Model;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.responses.CategoriesResponse;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import java.util.List;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.layout_list_view)
public class CategoriesActivity extends BaseListViewActivity<CategoriesAdapter>
        implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_programs);
    }

    @Override
    protected void initList() {
        // The footer is added before the base list setup, so it sits below the category rows.
        addFooter();
        super.initList();
        listView.setDivider(getResources().getDrawable(R.drawable.divider_categories));
    }

    @Override
    protected CategoriesAdapter getAdapter() {
        return new CategoriesAdapter(this);
    }

    private void addFooter() {
        // The footer exists only if a user token is present when the list is built; it is not
        // added or removed later.
        if (prefs.getUserToken() != null) {
            View footer = View.inflate(this, R.layout.item_category, null);
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUserProgramsScreen();
                }
            });
            listView.addFooterView(footer);
        }
    }

    @Override
    protected void loadData(boolean showErrors) {
        // The dialog is handed to both the web call and the error listener.
        TitledProgressDialog pd = new TitledProgressDialog(this, R.string.progress_dialog_message_loading_categories);
        final DeviceModel deviceModel = PlatformManager.getInstance().getConnectedDeviceModelOrDefault();
        WebService.getCategories(deviceModel,
                new ApiResponseListener<CategoriesResponse>() {
                    @Override
                    protected void onSuccess(CategoriesResponse response) {
                        // Server categories are tagged with the current device model before
                        // display.
                        List<Category> categories = fixCategories(response.categories, deviceModel);
                        adapter.setItems(categories);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                },
                new ApiErrorListener(pd, this, showErrors) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The base listener handles the error first, using showErrors to decide
                        // whether to report it, and then the locally stored categories for the
                        // same model are shown instead.
                        super.onErrorResponse(error);
                        adapter.setItems(new Model().getCategoriesForModel(deviceModel));
                        swipeRefreshLayout.setRefreshing(false);
                    }
                },
                pd);
    }

    private List<Category> fixCategories(List<Category> categories, DeviceModel deviceModel) {
        // The model is the one the categories were asked for, even if another platform has
        // connected since.
        for (Category category : categories) {
            category.setDeviceModel(deviceModel);
        }

        return categories;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only category rows reach this listener; the footer handles its own clicks.
        showCategoryProgramsScreen(adapter.getItem(position));
    }

    private void showUserProgramsScreen() {
        // Checked again because the token may have been cleared after the footer was built;
        // without one a login prompt is shown instead.
        if (prefs.getUserToken() == null) {
            new LoginDialogBuilder(this, R.string.error_logged_off_general).show();
        } else {
            MyProgramsActivity_.intent(this).start();
        }
    }

    private void showCategoryProgramsScreen(Category category) {
        CategoryProgramsActivity_.intent(this)
                .category(category)
                .start();
    }
}
