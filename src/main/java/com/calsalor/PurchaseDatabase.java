package com.calsalor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own record of the items bought through in-app billing: one row per product id with
 * the quantity owned.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

    // The product id is the row id, so Addons reads it as "_id".
    static final String PURCHASED_PRODUCT_ID_COL = "_id";
    static final String PURCHASED_QUANTITY_COL = "quantity";

    private static final String[] PURCHASED_COLUMNS = {
        PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL
    };

    private final SQLiteDatabase mDb;
    private final DatabaseHelper mDatabaseHelper;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Records the outcome of a purchase of productId and returns the quantity now owned. A paid
     * purchase adds one, a refund takes one away (the row goes at zero), any other state leaves
     * the record as it is.
     */
    public synchronized int updatePurchase(String productId, Consts.PurchaseState purchaseState) {
        int quantity = 0;
        Cursor cursor = mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS,
                PURCHASED_PRODUCT_ID_COL + "=?", new String[] { productId }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                quantity = cursor.getInt(1);
            }
        } finally {
            cursor.close();
        }

        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            quantity++;
        } else if (purchaseState == Consts.PurchaseState.REFUNDED && quantity > 0) {
            quantity--;
        } else {
            return quantity;
        }

        if (quantity == 0) {
            mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?",
                    new String[] { productId });
        } else {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            values.put(PURCHASED_QUANTITY_COL, quantity);
            mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
        }
        return quantity;
    }

    /** Returns a cursor over all owned items, with the columns "_id" (product id) and "quantity". */
    public Cursor queryAllPurchasedItems() {
        return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                    + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                    + PURCHASED_QUANTITY_COL + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
