/*
 * Loads one category's programs from the web service for the current device model and shows them,
 * keeping a local copy. On success the list is shown at once and then saved on a background
 * thread, with each program linked back to the category. On a network error the category is
 * refreshed through Model and its stored programs are shown instead. Both paths stop the refresh
 * indicator.
 */
package com.renrolix.hypervibe2.fragments;

import com.android.volley.VolleyError;
import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.adapters.recyclerView.BaseProgramsAdapter;
import com.renrolix.hypervibe2.adapters.recyclerView.ProgramsAdapter;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.model.database.Model;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.requests.ProgramsRequest;
import com.renrolix.hypervibe2.network.responses.ProgramsResponse;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

@EFragment(R.layout.layout_recycler_view)
public class CategoryProgramsFragment extends BaseProgramsFragment {

    /**
     * This is a fragment argument. loadData reads its server id without a null check, but the
     * error path does check it.
     */
    @FragmentArg protected Category category;

    @Override
    protected BaseProgramsAdapter getAdapter() {
        return new ProgramsAdapter(getActivity());
    }

    @Override
    protected void loadData(final boolean refreshing) {
        // The same dialog goes to the error listener and to the request call.
        TitledProgressDialog pd = new TitledProgressDialog(getActivity(), R.string.progress_dialog_message_loading_programs);

        ProgramsRequest request = new ProgramsRequest(category.getServerId());
        WebService.getCategoryPrograms(PlatformManager.getInstance().getConnectedDeviceModelOrDefault(), request, new ApiResponseListener<ProgramsResponse>() {
            @Override
            protected void onSuccess(ProgramsResponse response) {
                adapter.setItems(response.programs);
                swipeRefreshLayout.setRefreshing(false);
                savePrograms(response.programs);
            }
        }, new ApiErrorListener(pd, getActivity(), refreshing) {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The base error handling runs first, and only then the fallback to locally held
                // programs.
                super.onErrorResponse(error);
                if (category != null) {
                    // The category is refreshed through Model before getPrograms is read, so the
                    // fallback list comes from the local store and not only from the argument's
                    // in-memory state.
                    new Model().refresh(Category.class, category);
                    adapter.setItems(category.getPrograms());
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        }, pd);
    }

    @Background
    protected void savePrograms(List<Program> programs) {
        category.setPrograms(programs);
        for (Program program : programs) {
            program.setCategory(category);
        }
        category.saveAllNested(PlatformManager.getInstance().getConnectedDeviceModelOrDefault());
    }
}
