/*
 * Shows one program's details and lets the user buy it through in-app billing. After views are
 * bound, init takes the PurchaseHelper instance and fills the screen from the program passed in
 * the launching intent. A price button click gets the billing helper asynchronously and starts the
 * purchase flow. On success it marks the button as purchased and reports the purchase to the
 * server, whose success sets RESULT_OK for the caller. Activity results are forwarded to the
 * purchase helper so that the billing flow sees them.
 */
package com.renrolix.hypervibe2.activitites;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.Button;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.adapters.recyclerView.BaseProgramsAdapter;
import com.renrolix.hypervibe2.dialogs.ErrorDialogBuilder;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.responses.EmptyResponse;
import com.renrolix.hypervibe2.utils.Constants;
import com.renrolix.hypervibe2.utils.billing.IabHelper;
import com.renrolix.hypervibe2.utils.billing.IabResult;
import com.renrolix.hypervibe2.utils.billing.Purchase;
import com.renrolix.hypervibe2.utils.billing.PurchaseHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_program_info)
public class ProgramInfoActivity extends BaseActivity {

    /**
     * Injected from the launching intent's extras. fillInfo and purchase read it with no null
     * check, so callers must supply it.
     */
    @Extra
    protected Program program;

    @ViewById(R.id.priceBtn)
    protected Button priceBtn;
    @ViewById(R.id.level)
    protected TextView level;
    @ViewById(R.id.exercises)
    protected TextView exercises;
    @ViewById(R.id.duration)
    protected TextView duration;
    @ViewById(R.id.description)
    protected TextView description;

    /**
     * Set in init, before any click can reach purchase. Both purchase and onActivityResult use it.
     */
    private PurchaseHelper purchaseHelper;


    @AfterViews
    protected void init() {
        initPurchaseHelper();
        fillInfo();
    }

    private void initPurchaseHelper() {
        purchaseHelper = PurchaseHelper.getInstance();
    }

    private void fillInfo() {
        setTitle(program.getTitle());
        Resources resources = getResources();
        // An owned program gets a disabled button so the purchase flow cannot be started again.
        // Otherwise the button shows the program's price text.
        if (program.isPurchased()) {
            priceBtn.setText(R.string.label_purchased);
            priceBtn.setEnabled(false);
        } else {
            priceBtn.setText(program.getPrice());
        }
        level.setText(BaseProgramsAdapter.getLevelStringResId(program.getLevel()));
        int exercisesCount = program.getExercisesCount();
        String exercisesString = resources.getQuantityString(R.plurals.exercises, exercisesCount, exercisesCount);
        exercises.setText(exercisesString);
        // If MINUTE_IN_SECONDS is 60, then 61 s gives (61 + 59) / 60 = 2 minutes and 120 s gives
        // exactly 2. A value of 45 s stays below a minute and is shown as seconds by the choice
        // below.
        int durationInSec = program.getDurationInSeconds();
        // rounded up to whole minutes
        int durationInMin = (durationInSec + Constants.MINUTE_IN_SECONDS - 1) / Constants.MINUTE_IN_SECONDS;
        String quantityString = resources.getQuantityString(R.plurals.seconds, durationInSec, durationInSec);
        String durationStringInMin = resources.getQuantityString(R.plurals.minutes, durationInMin, durationInMin);
        // Both plural strings are formatted in advance, but only one is shown. Zero seconds falls
        // into the seconds branch.
        duration.setText(durationInSec >= Constants.MINUTE_IN_SECONDS ? durationStringInMin : quantityString);
        description.setText(program.getDescriptionText());
    }

    @Click(R.id.priceBtn)
    protected void purchase() {
        purchaseHelper.getIabHelperAsync(this, new PurchaseHelper.IabCallback() {
            @Override
            public void onReady(IabHelper iabHelper) {
                // While another billing operation is still running, the click is ignored with no
                // feedback.
                if (!iabHelper.isAsyncInProgress()) {
                    iabHelper.launchPurchaseFlow(ProgramInfoActivity.this, program.getGoogleProductId(), 3001,
                            new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                    // A failed or cancelled purchase changes nothing. On success
                                    // the button is updated at once, before the server call below
                                    // has finished.
                                    if (result.isSuccess()) {
                                        priceBtn.setEnabled(false);
                                        priceBtn.setText(R.string.label_purchased);
                                        purchaseProgram(program.getId());
                                    }
                                }
                            }, "");
                }
            }

            @Override
            public void onError(String message) {
                new ErrorDialogBuilder(ProgramInfoActivity.this, message).show();
            }
        });
    }

    private void purchaseProgram(long id) {
        TitledProgressDialog pd = new TitledProgressDialog(this, R.string.progress_dialog_message_purchasing_program);
        // The progress dialog goes to both the request and the error listener. Only a successful
        // server response sets RESULT_OK, and the activity stays open either way.
        WebService.purchaseProgram(id, new ApiResponseListener<EmptyResponse>() {
            @Override
            protected void onSuccess(EmptyResponse response) {
                setResult(RESULT_OK);
            }
        }, new ApiErrorListener(pd, this), pd);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Base handling runs first, then each result is passed on so the purchase flow can
        // complete.
        super.onActivityResult(requestCode, resultCode, data);
        purchaseHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
