package com.calsalor.host;

/**
 * Stand-in for the app store's in-app billing service, which is not rebuilt here. It says billing
 * is supported, accepts every purchase request and then answers it unpaid (state CANCELED);
 * restoring transactions returns no purchases. Only a test's own call to answerPaid(true) makes it
 * answer purchases as paid (state PURCHASED). Answers arrive later on a thread of their own, as
 * the store's would.
 */
public class StoreBillingStandIn {
    /** Response codes, as the app's Consts.ResponseCode orders them. */
    public static final int RESULT_OK = 0;
    /** Purchase states, as the app's Consts.PurchaseState orders them. */
    public static final int STATE_PURCHASED = 0;
    public static final int STATE_CANCELED = 1;

    /** Receives the store's answers to one request. */
    public interface Listener {
        void onResponseCode(int responseCode);

        void onPurchaseStateChanged(int purchaseState, String productId, long purchaseTime,
                String developerPayload);
    }

    private static volatile boolean sAnswerPaid = false;

    /** Called only by tests: makes later purchases answer paid (true) or unpaid (false). */
    public static void answerPaid(boolean paid) {
        sAnswerPaid = paid;
    }

    public static void checkBillingSupported(final Listener listener) {
        answerLater(new Runnable() {
            public void run() {
                listener.onResponseCode(RESULT_OK);
            }
        });
    }

    public static void requestPurchase(final String productId, final String developerPayload,
            final Listener listener) {
        final boolean paid = sAnswerPaid;
        answerLater(new Runnable() {
            public void run() {
                listener.onResponseCode(RESULT_OK);
                listener.onPurchaseStateChanged(paid ? STATE_PURCHASED : STATE_CANCELED, productId,
                        System.currentTimeMillis(), developerPayload);
            }
        });
    }

    /** No purchase is ever kept by the stand-in, so there is none to restore. */
    public static void restoreTransactions(final Listener listener) {
        answerLater(new Runnable() {
            public void run() {
                listener.onResponseCode(RESULT_OK);
            }
        });
    }

    private static void answerLater(Runnable answer) {
        Thread thread = new Thread(answer, "store-billing-answer");
        thread.setDaemon(true);
        thread.start();
    }
}
