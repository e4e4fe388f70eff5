/*
 * Shows a category's store programs in pager tabs, one tab per device model. init finishes at once
 * when no category was passed. Otherwise it sets the title and waits for the billing helper, and
 * only when the helper is ready does the base class init run. Billing errors show a dialog and
 * skip the base init. Activity results go to the purchase helper, which is disposed when the
 * activity is destroyed.
 */
package com.renrolix.hypervibe2.activitites;

import android.content.Intent;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.dialogs.ErrorDialogBuilder;
import com.renrolix.hypervibe2.fragments.StoreProgramsFragment_;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.utils.billing.IabHelper;
import com.renrolix.hypervibe2.utils.billing.PurchaseHelper;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.activity_tabs)
public class StoreProgramsActivity extends BasePagerActivity {

    @Extra
    protected Category category;

    private PurchaseHelper purchaseHelper;


    @Override
    protected void init() {
        // With no category there is nothing to show. The activity closes before the billing helper
        // is created, so purchaseHelper stays null.
        if (category == null) {
            finish();
            return;
        }
        setTitle();
        initBillingSystem(new PurchaseHelper.IabCallback() {
            @Override
            public void onReady(IabHelper iabHelper) {
                // Base init is deferred to this point, so it runs only after the billing helper
                // reports ready and never on error.
                StoreProgramsActivity.super.init();
            }

            @Override
            public void onError(String message) {
                new ErrorDialogBuilder(StoreProgramsActivity.this, message).show();
            }
        });
    }

    private void setTitle() {
        setTitle(category.getTitle());
    }

    private void initBillingSystem(PurchaseHelper.IabCallback callback) {
        purchaseHelper = PurchaseHelper.getInstance();
        purchaseHelper.getIabHelperAsync(this, callback);
    }

    @Override
    protected void addFragments(ViewPagerAdapter adapter) {
        // Every tab gets the same category and one device model, and its title is the model's
        // stringValue. The order of these calls is the order in which tabs are added to the
        // adapter.
        adapter.addFragment(StoreProgramsFragment_.builder().category(category).model(DeviceModel.G10_V1).build(), DeviceModel.G10_V1.stringValue());
        adapter.addFragment(StoreProgramsFragment_.builder().category(category).model(DeviceModel.G10_V2).build(), DeviceModel.G10_V2.stringValue());
        adapter.addFragment(StoreProgramsFragment_.builder().category(category).model(DeviceModel.G14_V1).build(), DeviceModel.G14_V1.stringValue());
        adapter.addFragment(StoreProgramsFragment_.builder().category(category).model(DeviceModel.G14_V2).build(), DeviceModel.G14_V2.stringValue());
        adapter.addFragment(StoreProgramsFragment_.builder().category(category).model(DeviceModel.G25).build(), DeviceModel.G25.stringValue());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        purchaseHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // not set when the activity finished early for a missing category
        if (purchaseHelper != null) {
            purchaseHelper.disposeIabHelper();
        }
        super.onDestroy();
    }
}
