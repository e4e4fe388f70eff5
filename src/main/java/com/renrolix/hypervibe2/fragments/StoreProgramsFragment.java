/*
 * Lists the programs of one store category for one device model and handles buying them through
 * in-app billing. loadData fetches the category's programs from the server, then checkPrograms
 * queries the billing inventory for each program's product id. It marks programs owned on another
 * account, fills in store prices and drops programs the store has no details for, and only then
 * hands the list to the adapter. Purchase and restore clicks both end in setProgramPurchased,
 * which flags the program locally and reports it to the server.
 */
package com.renrolix.hypervibe2.fragments;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.activitites.ProgramInfoActivity_;
import com.renrolix.hypervibe2.adapters.recyclerView.BaseProgramsAdapter;
import com.renrolix.hypervibe2.adapters.recyclerView.StoreProgramsAdapter;
import com.renrolix.hypervibe2.dialogs.ErrorDialogBuilder;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.requests.ProgramsRequest;
import com.renrolix.hypervibe2.network.responses.EmptyResponse;
import com.renrolix.hypervibe2.network.responses.ProgramsResponse;
import com.renrolix.hypervibe2.utils.billing.IabHelper;
import com.renrolix.hypervibe2.utils.billing.IabResult;
import com.renrolix.hypervibe2.utils.billing.Inventory;
import com.renrolix.hypervibe2.utils.billing.Purchase;
import com.renrolix.hypervibe2.utils.billing.PurchaseHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;

@EFragment(R.layout.layout_recycler_view)
public class StoreProgramsFragment extends BaseProgramsFragment
        implements StoreProgramsAdapter.PriceBtnClickListener {

    /**
     * Compared with a failed purchase's response code; when it matches, the program is recorded as
     * a restore instead of the failure being ignored.
     */
    private static final int PURCHASE_RESULT_ALREADY_OWNED = 7;

    @FragmentArg
    protected DeviceModel model;

    @FragmentArg
    protected Category category;

    private PurchaseHelper purchaseHelper;

    @Override
    protected void init() {
        // Set before super.init() so the helper exists before the base setup runs; checkPrograms
        // and the click handlers dereference it.
        purchaseHelper = PurchaseHelper.getInstance();
        super.init();
    }

    @Override
    protected BaseProgramsAdapter getAdapter() {
        // The fragment registers itself, so price-button clicks come back to onPurchaseClick and
        // onRestoreClick here.
        StoreProgramsAdapter adapter = new StoreProgramsAdapter(getActivity());
        adapter.setPriceBtnClickListener(this);
        return adapter;
    }

    @Override
    protected void loadData(boolean isRefreshing) {
        // Unlike the categories screen, a dialog is created whatever isRefreshing says, and the
        // error listener always receives true.
        final TitledProgressDialog pd = new TitledProgressDialog(getActivity(),
                                                    R.string.progress_dialog_message_loading_programs);
        ProgramsRequest request = new ProgramsRequest(category.getServerId());
        WebService.getStoreCategoryPrograms(model, request,
                new ApiResponseListener<ProgramsResponse>() {
                    @Override
                    protected void onSuccess(ProgramsResponse response) {
                        // Success does not fill the list yet, because ownership and prices come
                        // from the billing inventory first.
                        checkPrograms(response.programs);
                    }
                }, new ApiErrorListener(pd, getActivity(), true) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the spinner stops and the list is emptied before the base
                        // listener reports the error.
                        swipeRefreshLayout.setRefreshing(false);
                        adapter.clear();
                        super.onErrorResponse(error);
                    }
                }, pd);
    }

    @UiThread
    protected void checkPrograms(final List<Program> programs) {
        final TitledProgressDialog pd = new TitledProgressDialog(getActivity(),
                R.string.progress_dialog_message_checking_programs);
        pd.show();

        // Collects the store product id of each program so that one inventory query covers the
        // whole list.
        final List<String> skus = new ArrayList<>();

        for (Program program : programs) {
            skus.add(program.getGoogleProductId());
        }

        purchaseHelper.getIabHelperAsync(getActivity(), new PurchaseHelper.IabCallback() {

            @Override
            public void onReady(IabHelper helper) {
                // Clears any async operation still flagged on the shared helper so that the
                // inventory query can start.
                helper.flagEndAsync();
                // true also requests SKU details, which the price lookup below reads.
                helper.queryInventoryAsync(true, skus,
                        new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                // If the query fails, the list is shown as the server sent it,
                                // with no prices filled in and nothing removed.
                                if (result.isSuccess()) {
                                    for (Iterator<Program> iterator = programs.iterator(); iterator.hasNext(); ) {
                                        Program program = iterator.next();
                                        // Three cases for each program. A program not purchased
                                        // here whose SKU is owned in the inventory is marked as
                                        // bought by another account. Otherwise, a program with
                                        // store details takes the store's price string. Otherwise
                                        // it is removed through the iterator, which is safe during
                                        // iteration. For example, a program already purchased
                                        // whose SKU has no details is removed too.
                                        if (!program.isPurchased()
                                                && inv.hasPurchase(program.getGoogleProductId())) {
                                            program.setPurchasedForAnotherAccount(true);
                                        } else if (inv.hasDetails(program.getGoogleProductId())) {
                                            program.setPrice(inv
                                                    .getSkuDetails(program.getGoogleProductId())
                                                    .getPrice());
                                        } else {
                                            iterator.remove();
                                        }
                                    }
                                }

                                // Runs whether the query succeeded or failed, so the dialog closes
                                // and the spinner stops in both cases.
                                pd.hide();
                                adapter.setItems(programs);
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
            }

            @Override
            public void onError(String error) {
                pd.hide();
                // Billing setup failed: the dialog closes, the error text is shown, and the list
                // is left untouched.
                new ErrorDialogBuilder(getActivity(), error).show();
            }
        });
    }

    @Override
    public void onPurchaseClick(final Program program, final Button priceBtn) {
        purchaseHelper.getIabHelperAsync(getActivity(), new PurchaseHelper.IabCallback() {
            @Override
            public void onReady(IabHelper helper) {
                // A tap made while another billing operation is in progress is ignored.
                if (!helper.isAsyncInProgress()) {
                    // 3001 is the request code, the same value used for the program-info screen
                    // and onPurchaseResult; the empty string is the developer payload.
                    helper.launchPurchaseFlow(getActivity(), program.getGoogleProductId(), 3001,
                            new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result,
                                                                  Purchase info) {
                                    if (result.isSuccess()) {
                                        // The button is disabled and relabelled before the server
                                        // call, so it cannot start a second purchase.
                                        priceBtn.setEnabled(false);
                                        priceBtn.setText(R.string.label_purchased);

                                        setProgramPurchased(program,
                                                R.string.progress_dialog_message_purchasing_program);
                                    } else if (result.getResponse() == PURCHASE_RESULT_ALREADY_OWNED) {
                                        setProgramPurchased(program,
                                                R.string.progress_dialog_message_restoring_purchase);
                                    }
                                }
                            }, "");
                }
            }

            @Override
            public void onError(String error) {
                new ErrorDialogBuilder(getActivity(), error).show();
            }
        });

    }

    @Override
    public void onRestoreClick(final Program program, final Button priceBtn) {
        // A restore skips billing entirely and only records the purchase on the server.
        setProgramPurchased(program, R.string.progress_dialog_message_restoring_purchase);
    }

    private void setProgramPurchased(Program program, @StringRes int msgId){
        // The flag is set locally before the request and is not reset if the request fails; rows
        // redraw only after the server succeeds.
        program.setPurchased(true);
        final TitledProgressDialog pd = new TitledProgressDialog(getActivity(), msgId);
        WebService.purchaseProgram(program.getId(), new ApiResponseListener<EmptyResponse>() {
            @Override
            protected void onSuccess(EmptyResponse response) {
                adapter.notifyDataSetChanged();
            }
        }, new ApiErrorListener(pd, getActivity()), pd);
    }

    @Override
    protected void onProgramClick(Program program) {
        showAdvancedInfo(program);
    }

    private void showAdvancedInfo(Program program) {
        ProgramInfoActivity_.intent(this)
                .program(program)
                .startForResult(3001);
    }


    @OnActivityResult(3001)
    protected void onPurchaseResult(int resultCode) {
        // RESULT_OK triggers a full reload, which shows the dialog and runs the inventory check
        // again.
        if (resultCode == Activity.RESULT_OK) {
            loadData(true);
        }
    }


}
