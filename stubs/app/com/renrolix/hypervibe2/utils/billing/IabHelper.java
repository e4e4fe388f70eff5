// Stand-in for the in-app billing helper (IabHelper): answers as if nothing was paid; the key is not
// checked and no key is made. Results arrive later on the main thread, as from the real helper.
package com.renrolix.hypervibe2.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IabHelper {

    /**
     * The price this stand-in lists for every queried SKU.
     */
    public static final String PRICE = "$1.99";

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

    private static boolean paid;
    private static final List<String> ownedSkus = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean asyncInProgress;
    private boolean disposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only; nothing in the app may call it. Paid: purchase flows succeed (a bought SKU
     * is owned from then on, buying it again answers "already owned") and inventory owns the
     * given SKUs. Unpaid (the default): nothing is owned and purchase flows end canceled.
     */
    public static void setPaidForTests(boolean isPaid, String... skus) {
        paid = isPaid;
        ownedSkus.clear();
        if (isPaid) {
            ownedSkus.addAll(Arrays.asList(skus));
        }
    }

    public void enableDebugLogging(boolean enable, String tag) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESPONSE_OK));
            }
        });
    }

    public void dispose() {
        disposed = true;
    }

    /**
     * No purchase screen is ever started, so there is no result to handle.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public void flagEndAsync() {
        asyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        final IabResult result;
        final Purchase purchase;
        if (!paid) {
            result = new IabResult(RESPONSE_USER_CANCELED);
            purchase = null;
        } else if (ownedSkus.contains(sku)) {
            result = new IabResult(RESPONSE_ITEM_ALREADY_OWNED);
            purchase = null;
        } else {
            ownedSkus.add(sku);
            result = new IabResult(RESPONSE_OK);
            purchase = new Purchase(sku);
        }
        asyncInProgress = true;
        deliver(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        if (paid) {
            for (String sku : ownedSkus) {
                inventory.addOwnedSku(sku);
                if (querySkuDetails) {
                    inventory.addSkuDetails(new SkuDetails(sku, PRICE));
                }
            }
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                // The store has details only for real products: none for a missing id.
                if (sku != null) {
                    inventory.addSkuDetails(new SkuDetails(sku, PRICE));
                }
            }
        }
        asyncInProgress = true;
        deliver(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK), inventory);
            }
        });
    }

    /**
     * Posts to the main thread, so the caller's own state is set before the answer comes; a
     * disposed helper answers nothing.
     */
    private void deliver(final Runnable answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    answer.run();
                }
            }
        });
    }
}
