/*
 * Keeps one process-wide billing helper that is created and set up lazily, then handed to callers
 * through a callback. getIabHelperAsync builds the helper and starts its setup only when none
 * exists. A failed setup clears it so the next request tries again, while requests after a
 * successful setup get the same instance at once. handleActivityResult forwards purchase results
 * to that helper, and disposeIabHelper releases it so the next request starts over.
 */
package com.renrolix.hypervibe2.utils.billing;

import android.content.Context;
import android.content.Intent;

import com.renrolix.hypervibe2.R;

/**
 * A helper class for local IabHelper instance.<br>
 * Use {@link PurchaseHelper#getInstance()} for getting an instance.
 */
public class PurchaseHelper {
    private static final String INAPP_LOG_TAG = "PURCHASES";

    private static PurchaseHelper instance;
    private IabHelper iabHelper;

    public static PurchaseHelper getInstance() {
        if (instance == null) instance = new PurchaseHelper();
        return instance;
    }

    private void initIabHelper(Context context,
                               String base64EncodedPublicKey,
                               IabHelper.OnIabSetupFinishedListener listener) {
        iabHelper = new IabHelper(context, base64EncodedPublicKey);
        iabHelper.enableDebugLogging(false, INAPP_LOG_TAG);
        iabHelper.startSetup(listener);
    }

    public void disposeIabHelper() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * Setup runs asynchronously, so onReady or onError comes from the setup listener after this
     * method returns, except when a helper already exists. A null callback still triggers setup,
     * but no one learns the outcome.
     */
    public void getIabHelperAsync(final Context context, final IabCallback callback) {
        if (iabHelper == null) {
            initIabHelper(context,
                    context.getString(R.string.sku_base64_encoded_key), new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                if (callback != null)
                                    callback.onError(context.getString(R.string.error_purchases));
                                // Clearing the field makes the next getIabHelperAsync call build
                                // and set up a fresh helper instead of reusing the failed one.
                                iabHelper = null;
                            } else {
                                if (callback != null) callback.onReady(iabHelper);
                            }
                        }
                    });
        } else {
            if (callback != null) callback.onReady(iabHelper);
        }
    }

    /**
     * @param requestCode - your specified request code
     * @param resultCode  - your specified result code
     * @param data        - Intent payload
     * @return boolean value indicates IabHelper has processed the result
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no helper exists, so callers can fall back to their own handling of
        // the activity result.
        return iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public interface IabCallback {
        void onReady(IabHelper iabHelper);

        void onError(String message);
    }
}
