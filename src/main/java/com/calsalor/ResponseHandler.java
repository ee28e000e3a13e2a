package com.calsalor;

import android.content.Context;

/**
 * Hands the answers of in-app billing to the registered PurchaseObserver, if there is one. A
 * purchase answer is first recorded in PurchaseDatabase, so the observer reads it back from there.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postBillingSupported(supported);
        }
    }

    /**
     * Records the purchase state of productId, then tells the observer. Called off the main
     * thread, as the store's answers arrive.
     */
    static synchronized void purchaseResponse(Context context, Consts.PurchaseState purchaseState,
            String productId, long purchaseTime, String developerPayload) {
        PurchaseDatabase db = new PurchaseDatabase(context);
        int quantity;
        try {
            quantity = db.updatePurchase(productId, purchaseState);
        } finally {
            db.close();
        }
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity,
                    purchaseTime, developerPayload);
        }
    }

    static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
        }
    }

    static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
        }
    }
}
