package com.calsalor;

import android.content.Context;
import android.util.Log;

import com.calsalor.host.StoreBillingStandIn;

/**
 * Sends in-app billing requests to the store and passes its answers on to ResponseHandler.
 * Requests can only be sent while a context is set (between setContext and unbind).
 */
public class BillingService {
    private static final String TAG = "BillingService";

    private Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    /** Stops sending requests; answers to requests already sent are still handled. */
    public void unbind() {
        mContext = null;
    }

    /**
     * Asks the store whether billing is supported; the answer reaches the observer's
     * onBillingSupported. Returns false when the store can't be reached.
     */
    public boolean checkBillingSupported() {
        return new CheckBillingSupported().run();
    }

    /**
     * Asks the store to sell productId; the answers reach the observer's onRequestPurchaseResponse
     * and onPurchaseStateChange. Returns false when the request can't be sent.
     */
    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).run();
    }

    /** Asks the store for the purchases made earlier; each one is recorded as it arrives. */
    public boolean restoreTransactions() {
        return new RestoreTransactions().run();
    }

    /** One request to the store, with the handling of the store's answers to it. */
    abstract class BillingRequest implements StoreBillingStandIn.Listener {
        // Answers can arrive after unbind, so they keep the application context.
        Context mAppContext;

        boolean run() {
            if (mContext == null) {
                return false;
            }
            mAppContext = mContext.getApplicationContext();
            try {
                send();
                return true;
            } catch (RuntimeException e) {
                Log.e(TAG, "store not reachable", e);
                return false;
            }
        }

        abstract void send();

        public void onPurchaseStateChanged(int purchaseState, String productId, long purchaseTime,
                String developerPayload) {
            ResponseHandler.purchaseResponse(mAppContext, Consts.PurchaseState.valueOf(purchaseState),
                    productId, purchaseTime, developerPayload);
        }
    }

    class CheckBillingSupported extends BillingRequest {
        void send() {
            StoreBillingStandIn.checkBillingSupported(this);
        }

        public void onResponseCode(int responseCode) {
            ResponseHandler.checkBillingSupportedResponse(
                    Consts.ResponseCode.valueOf(responseCode) == Consts.ResponseCode.RESULT_OK);
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        void send() {
            StoreBillingStandIn.requestPurchase(mProductId, mDeveloperPayload, this);
        }

        public void onResponseCode(int responseCode) {
            ResponseHandler.responseCodeReceived(this, Consts.ResponseCode.valueOf(responseCode));
        }
    }

    public class RestoreTransactions extends BillingRequest {
        void send() {
            StoreBillingStandIn.restoreTransactions(this);
        }

        public void onResponseCode(int responseCode) {
            ResponseHandler.responseCodeReceived(this, Consts.ResponseCode.valueOf(responseCode));
        }
    }
}
