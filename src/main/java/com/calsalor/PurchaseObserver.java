package com.calsalor;

import android.app.Activity;
import android.os.Handler;

/**
 * Hears the answers of in-app billing for one activity. ResponseHandler hands each answer to the
 * registered observer through the post methods, so the callbacks run on the observer's Handler
 * thread (the activity's main thread) and may touch its views.
 */
public abstract class PurchaseObserver {
    private final Handler mHandler;

    /** activity is the one whose purchases are followed; handler runs on its main thread. */
    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    /** Called with the store's answer to BillingService.checkBillingSupported(). */
    public abstract void onBillingSupported(boolean supported);

    /** Called when an item's purchase state changes; the purchase is already recorded. */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    /** Called with the store's answer to a purchase request. */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    /** Called with the store's answer to a restore-transactions request. */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    void postBillingSupported(final boolean supported) {
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
            final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
            final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }
}
