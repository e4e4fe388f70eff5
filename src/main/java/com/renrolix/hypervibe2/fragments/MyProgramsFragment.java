/*
 * Shows the user's programs from the web service, chosen by the filter argument and the current
 * device model. A result replaces the adapter's items and stops the refresh indicator. An error
 * also stops the indicator, but unlike the category screen, nothing is cached or restored.
 */
package com.renrolix.hypervibe2.fragments;

import com.android.volley.VolleyError;
import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.adapters.recyclerView.BaseProgramsAdapter;
import com.renrolix.hypervibe2.adapters.recyclerView.ProgramsAdapter;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.network.Api;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.responses.ProgramsResponse;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

@EFragment(R.layout.layout_recycler_view)
public class MyProgramsFragment extends BaseProgramsFragment {

    /**
     * This fragment argument is passed straight to the request to choose which of the user's
     * programs are fetched.
     */
    @FragmentArg protected Api.MyProgramsFilter filter;

    @Override
    protected BaseProgramsAdapter getAdapter() {
        return new ProgramsAdapter(getActivity());
    }

    @Override
    protected void loadData(final boolean refreshing) {
        TitledProgressDialog pd = new TitledProgressDialog(getActivity(), R.string.progress_dialog_message_loading_programs);

        WebService.getMyPrograms(filter, PlatformManager.getInstance().getConnectedDeviceModelOrDefault(), new ApiResponseListener<ProgramsResponse>() {
            @Override
            protected void onSuccess(ProgramsResponse response) {
                // setItems replaces the whole list with the response, and the indicator stops
                // whether this was the first load or a pull.
                adapter.setItems(response.programs);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new ApiErrorListener(pd, getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The base error handling runs before the refresh indicator is stopped, and the
                // list keeps whatever it showed before.
                super.onErrorResponse(error);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, pd);
    }
}
