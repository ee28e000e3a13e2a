/*
 * Lets the user pick a frame add-on, buy it through the billing service, optionally at a coupon
 * price checked against a remote coupon server, and shows which add-ons are owned. onCreate wires
 * up the billing service, the purchase database and an observer registered with ResponseHandler.
 * The observer's callbacks enable buying, restore past transactions once, and on a completed
 * purchase rebuild the owned list, redeem the coupon and open BrowseFrames. The owned list is read
 * from the purchase database into the static comma-separated ownedString, stored through
 * SessionStore and shown in a text view. Pressing Enter in the coupon field starts a background
 * check whose result, set on the UI thread, makes buyAddon request the coupon-priced SKU.
 */
package com.calsalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xmlauthorlib.RestClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Lets the user buy frame add-ons through in-app billing, optionally with a
 * powerUP coupon, and shows the add-ons already owned.
 */
public class Addons extends Activity implements View.OnClickListener, View.OnKeyListener {
    private static final String TAG = "Addons";

    // the Handler associated with the main thread.
    private Handler mHandler;
    /**
     * Created in onCreate with mHandler; it receives billing callbacks while registered, which is
     * between onStart and onStop.
     */
    private AddonsPurchaseObserver mAddonsPurchaseObserver;
    /**
     * Gets this activity as its context in onCreate and is unbound in onDestroy.
     */
    private BillingService mBillingService;

    /**
     * Each sample button selects a SKU in onClick and starts a purchase, except the free button,
     * which grants frames without billing.
     */
    Button mRetroBtn;
    Button mGroovyBtn;
    Button mTextureBtn;
    Button mFoodBtn;
    Button mFreeBtn;
    Button mLoveBtn;
    Button mFestiveBtn;
    EditText mCouponText;
    private Button mMoreInfoButton;
    private TextView mMoreInfoText;
    private TextView mOwnedItemsTable;
    private TextView mPowerupText;
    /**
     * Set to true only by checkCoupon's UI-thread callback when the server accepts the code;
     * cleared by failed checks and after redeemCoupon. While true, buyAddon asks for the
     * coupon-priced SKU.
     */
    boolean mCouponValid = false;
    /**
     * Set only when buyAddon's request was sent, so that only those purchases redeem a coupon and
     * open BrowseFrames when the PURCHASED state arrives.
     */
    boolean mBuying = false;

    /**
     * Filled newest-first by logProductActivity; its text is saved as HTML across activity
     * recreation.
     */
    private TextView mLogTextView;
    private TextView mPrice;
    private Window win;
    private Button mBuyButton;

    private PurchaseDatabase mPurchaseDatabase;
    /**
     * Passed as the developer payload to requestPurchase; nothing in this class assigns it, so it
     * stays null.
     */
    private String mPayloadContents = null;

    Context thisContext;
    private final static int DIALOG_CANNOT_CONNECT_ID = 1;
    private final static int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    /**
     * Preference key set once a restoreTransactions request has succeeded.
     */
    private final static String DB_INITIALIZED = "db_initialized";
    /**
     * Overwritten by each product button before buyAddon; the buy button purchases whatever value
     * it holds.
     */
    private String mSku = "retroframes";
    /**
     * Last code entered; onKey starts a new check only when the entered text differs from it.
     */
    private String mCouponCode;
	private String mItemName;

    /**
     * Static and shared by every instance; updated on the main thread after each rebuild and
     * directly on a PURCHASED callback.
     */
    public static Set<String> mOwnedItems = new HashSet<String>();
    private static CatalogEntry[] CATALOG = new CatalogEntry[] {};

    private static final String LOG_TEXT_KEY = "Addons_LOG_TEXT";
    /**
     * Comma-separated owned SKUs; after doInitializeOwnedItems reads the database it always starts
     * with "freeframes", e.g. "freeframes,retroframes".
     */
    public static String ownedString = "";
    
    /**
     * Turns ownedString into display text: "freeframes,foodframes" becomes "freeframes,
     * foodframes, ", trailing separator included. CATALOG is reset to an empty array each time.
     */
    private void loadCatalogEntries() {
        CATALOG = new CatalogEntry[] {};
        final ArrayList<String> owneditems = new ArrayList<String>(Arrays.asList(ownedString.split(",")));
        final int len = owneditems.size();
        String owned = "";
        for (int i =0;i<len;i++) {owned+=owneditems.get(i)+", "; }
        final String shown = owned; // doInitializeOwnedItems also runs on a worker thread
        // runOnUiThread runs the update at once on the main thread and posts it when called from
        // the worker thread.
        runOnUiThread(new Runnable() { public void run() { mOwnedItemsTable.setText(shown); } });
    }

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before setupWidgets looks up its views.
        setContentView(R.layout.buyadons);

        thisContext = this;
        win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(android.R.style.Theme_Light);
        
        // Create the handler, observer, and billingservice.
        mHandler = new Handler();
        // The handler is created on the main thread, so work posted to it there runs on the main
        // thread.
        mAddonsPurchaseObserver = new AddonsPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        // The context must be set before checkBillingSupported is called below.
        mBillingService.setContext(this);

        mPurchaseDatabase = new PurchaseDatabase(this);

        // Set up the UI.
        setupWidgets();
        // Registering before the billing check lets the asynchronous supported/unsupported answer
        // reach the observer, which enables the buy button.
        ResponseHandler.register(mAddonsPurchaseObserver);

        // Check if billing is supported.
        if (!mBillingService.checkBillingSupported()) {
            // A false return means the request could not be sent; otherwise the answer arrives
            // later in onBillingSupported.
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so billing callbacks are handled only while the
        // activity is visible.
        ResponseHandler.register(mAddonsPurchaseObserver);
        // The owned list is re-read on a worker thread on every start.
        initializeOwnedItems();
    }

    @Override
    protected void onStop() {
        super.onStop();

        ResponseHandler.unregister(mAddonsPurchaseObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The database and the billing service binding are released only here, at the end of the
        // activity's life.
        mPurchaseDatabase.close();
        mBillingService.unbind();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the contents of the log so it can be restored later in
        // onRestoreInstanceState.
        outState.putString(LOG_TEXT_KEY, Html.toHtml((Spanned) mLogTextView.getText()));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Read the log text from the saved state.
        if (savedInstanceState != null)
        {
            mLogTextView.setText(Html.fromHtml(savedInstanceState.getString(LOG_TEXT_KEY)));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Called through showDialog; an unknown id yields no dialog.
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(R.string.cannot_connect_title,
                        R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    private Dialog createDialog(int titleId, int messageId) {
        // The help URL may hold %lang% and %region% placeholders, filled from the device locale.
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with Back; OK just closes it, and "learn more" opens the
        // help page in a viewer.
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }

    /**
     * Replaces the language and/or country of the device into the given URL.
     * @param url the URL containing variables to replace
     * @return the URL with the variables replaced
     */
    private String replaceLanguageAndRegion(String url) {
        // With locale en_US, "%lang%" becomes "en" and "%region%" becomes "us"; a locale with no
        // country puts an empty string in place of %region%.
        if (url.contains("%lang%") || url.contains("%region%")) {
            Locale locale = Locale.getDefault();
            url = url.replace("%lang%", locale.getLanguage().toLowerCase());
            url = url.replace("%region%", locale.getCountry().toLowerCase());
        }
        return url;
    }

    /**
     * Sets up all of the widgets.
     */
    private void setupWidgets() {
        mLogTextView = (TextView) findViewById(R.id.log);
        mBuyButton = (Button) findViewById(R.id.buy_button);
        // Stays disabled until onBillingSupported reports support.
        mBuyButton.setEnabled(false);
        mBuyButton.setOnClickListener(this);

        mRetroBtn = (Button) findViewById(R.id.sampretro);
        mRetroBtn.setOnClickListener(this);

        mGroovyBtn = (Button) findViewById(R.id.sampgroovy);
        mGroovyBtn.setOnClickListener(this);
        
        mTextureBtn = (Button) findViewById(R.id.samptexture);
        mTextureBtn.setOnClickListener(this);
        
        mFoodBtn = (Button) findViewById(R.id.sampfood);
        mFoodBtn.setOnClickListener(this);
        
        mFreeBtn = (Button) findViewById(R.id.sampfree);
        mFreeBtn.setOnClickListener(this);

        mLoveBtn = (Button) findViewById(R.id.samplove);
        mLoveBtn.setOnClickListener(this);
        
        mFestiveBtn = (Button) findViewById(R.id.sampfestive);
        mFestiveBtn.setOnClickListener(this);

		// Uses a key listener rather than a click listener so that Enter starts the coupon check
		// in onKey.
		mCouponText = (EditText) findViewById(R.id.coupontext);
        mCouponText.setOnKeyListener(this);

		mPrice = (TextView) findViewById(R.id.price);
        
        mMoreInfoButton = (Button) findViewById(R.id.moreinfo);
        mMoreInfoButton.setOnClickListener(this);
        
        mMoreInfoText = (TextView) findViewById(R.id.moretext);
        // The text and the button share the same action in onClick.
        mMoreInfoText.setOnClickListener(this);
        
        mPowerupText = (TextView) findViewById(R.id.coupontitle);
        mPowerupText.setOnClickListener(this);
       
        final String[] columns = { "_id", "quantity" };
        mOwnedItemsTable = (TextView) findViewById(R.id.owned_items);
        
    }

    /**
     * Puts new entries on top: with the log reading "A", adding "B" gives "B\nA".
     */
    private void prependLogEntry(CharSequence cs) {
        SpannableStringBuilder contents = new SpannableStringBuilder(cs);
        contents.append('\n');
        contents.append(mLogTextView.getText());
        mLogTextView.setText(contents);
    }

    private void logProductActivity(String product, String activity) {
        SpannableStringBuilder contents = new SpannableStringBuilder();
        // The product id is wrapped in bold HTML and the activity text appended as plain text.
        contents.append(Html.fromHtml("<b>" + product + "</b>: "));
        contents.append(activity);
        prependLogEntry(contents);
    }

    /**
     * If the database has not been initialized, we send a
     * RESTORE_TRANSACTIONS request to get the list of purchased items
     * for this user. This is done only once, until the request succeeds.
     */
    private void restoreDatabase() {
        // Preferences private to this activity hold the DB_INITIALIZED flag.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
            // The flag is set only when onRestoreTransactionsResponse gets RESULT_OK, so a failed
            // restore is retried on the next billing-supported callback.
            mBillingService.restoreTransactions();
        }
    }

    /**
     * The database query runs off the main thread.
     */
    private void initializeOwnedItems() {
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }
    
    
    /**
     * Reads the purchased items from the database, rebuilds the comma separated
     * list of owned add-ons (always starting with the free frames) and stores it
     * in the session. The start-up worker and the purchase and free-frames callbacks all rebuild
     * the shared ownedString, one at a time.
     */
    private synchronized void doInitializeOwnedItems() {    	
        ownedString = "";
    	final HashSet<String> ownedItems = new HashSet<String>();
        final Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        // A null cursor returns before the try, leaving ownedString empty and neither the display,
        // the session nor mOwnedItems updated.
        if (cursor == null) {
            return;
        }
        

        try {
            // If the column is missing this throws; the finally block still prefixes the free
            // frames, closes the cursor and stores the list, but the exception propagates and
            // mOwnedItems is not updated.
            final int productIdCol = cursor.getColumnIndexOrThrow("_id");

            while (cursor.moveToNext()) {
                final String productId = cursor.getString(productIdCol);
                ownedItems.add(productId);
                // The first id goes in without a comma, later ones with one, e.g.
                // "retroframes,foodframes".
                if (ownedString.length()==0) {
                	ownedString = productId;
                } else {
                    ownedString = ownedString + "," + productId;
                }
            }


        } finally {
        	// No rows gives "freeframes"; rows "retroframes" give "freeframes,retroframes".
        	if (ownedString.length()==0) {
        		ownedString = "freeframes";
        	} else {
        		ownedString = "freeframes,"+ownedString;
        	}
            cursor.close();
            
            // Refreshes the on-screen list and persists the string through SessionStore.
            loadCatalogEntries();
            SessionStore.setOwnedAddons(ownedString,thisContext);
        }
        // Add the owned items on the main thread.
        mHandler.post(new Runnable() {
            public void run() {
                mOwnedItems.addAll(ownedItems);
            }
        }); 
    }

    
    private void buyAddon() {
        // A valid coupon selects the coupon-priced variant of the product.
       if (mCouponValid) {
        	// Selects the coupon variant, e.g. "retroframes" becomes "retroframeswithcoupon".
        	mSku+="withcoupon";
        	}

        try {
            // Ask the service to purchase this product.
            if (!mBillingService.requestPurchase(mSku, mPayloadContents)) {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            } else {
            	// Only a sent request marks the purchase as started here.
            	mBuying=true;
            }
        }  catch (Exception e) {
        	// Any exception from the request is reported in the price field.
        	mPrice.setText("Google Checkout Error");
        }
    }
    
    
     
    private void redeemCoupon() {
    	// Sends the code as a parameter of a single GET; a failed Execute is only printed, and the
    	// response is checked afterwards.
    	RestClient client = new RestClient("https://powerup-api.example/api/powerup/redeemcouponbycode");
    	client.AddParam("code", mCouponCode);
        try {
			client.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			e.printStackTrace();
		}
        final String response = client.getResponse();
    	// The coupon is cleared whether or not redemption succeeds, so the next purchase uses the
    	// normal SKU.
    	mCouponValid=false;
    	if (response.contains("success")){
    		mPrice.setText("Coupon Now Redeemed");
    		Log.d(TAG,"Redeem Success");
    	} else {
    		Log.d(TAG,"Redeem failed");
    	}
    }
    
    private void checkCoupon() {
		// Shows a pending status and hides the soft keyboard before the request starts.
		mPrice.setText("Checking Coupon...");
		final InputMethodManager inputManager = (InputMethodManager) thisContext
		.getSystemService(Context.INPUT_METHOD_SERVICE);
	inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
			InputMethodManager.HIDE_NOT_ALWAYS);
		// The network request runs on a new thread; every change to the views goes through
		// runOnUiThread.
		new Thread() {
		    public void run() {
		    	RestClient client = new RestClient("https://powerup-api.example/api/powerup/iscouponvalidcheck");
		        client.AddParam("code", mCouponCode);

		        try {
					client.Execute(RestClient.RequestMethod.GET);
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mPrice.setText("Powerup Server Not Available");
						}
					});
					// On a failed request the response is not examined and the coupon state is
					// left unchanged.
					return; // no answer to read
				}
				final String response = client.getResponse();

				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
				        try{
					        // The code is accepted only if the reply contains "valid" and not
					        // "not": "valid" is accepted, "not valid" is rejected.
					        if (response.contains("valid") && ! response.contains("not")) {
					        	mCouponValid=true;
					        	mPrice.setText("powerUP!Coupons Price Accepted");
					        } 
					        else {
					        	mCouponValid=false;
					        	// A short reply, under 50 characters, is shown as the reason, e.g.
					        	// "coupon expired"; a longer one is treated as a server failure.
					        	if (response.length()<50) {
					        		mPrice.setText("coupon "+response);
					        	} else {
					        		mPrice.setText("Powerup Server Not Available");
					        	}
					        }
				        } catch (Exception e){
				        	// Any exception while reading the reply counts as an invalid coupon
				        	// and clears the status text.
				        	mCouponValid=false;
				        	mPrice.setText("");
				        }

				        Log.d(TAG,"valid test= "+response);
					}
				});	
		    }
		}.start();  
	}
  

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
	 	boolean eaten = false;
    	// Enter arrives as both a key-down and a key-up event; both are consumed, and the
    	// comparison with mCouponCode keeps the second from starting another check.
    	if ((keyCode == KeyEvent.KEYCODE_ENTER) && (v == mCouponText))
	  { 
    		eaten = true;
	  	final String code = mCouponText.getText().toString();
	  	if (! code.equals(mCouponCode)) {
	  		mCouponCode=code;
	  		checkCoupon();
	  	}
	  }
    	return eaten;
    }
        
    
    public void onClick(View v) {
        // Each product button stores its SKU and then starts the purchase.
        if (v == mRetroBtn) {
        	mSku = "retroframes";
        	buyAddon();
        } else if (v == mGroovyBtn) {
        	mSku = "groovyframes";
        	buyAddon();
        } else if (v == mTextureBtn) {
        	mSku = "textureframes";
        	buyAddon();
        }else if (v == mFoodBtn) {
        	mSku = "foodframes";
        	buyAddon();
        }else if (v == mFreeBtn) {
                	// Free frames need no billing: the owned list is rebuilt on the main thread,
                	// always including freeframes, stored again, and BrowseFrames opens.
                	doInitializeOwnedItems();
                	SessionStore.setOwnedAddons(ownedString,thisContext);
                	Toast.makeText(thisContext, "Acquired!", Toast.LENGTH_LONG).show();
                	Intent i = new Intent(thisContext,BrowseFrames.class);
                	thisContext.startActivity(i);
        } else if (v == mLoveBtn) {
        	mSku = "loveframes";
        	buyAddon();
        } else if (v == mFestiveBtn) {
        	mSku = "festiveframes";
        	buyAddon();
        } else if (v == mBuyButton) {
                // This path buys mSku as it stands and does not set mBuying, so its PURCHASED
                // callback neither redeems a coupon nor opens BrowseFrames.
                if (!mBillingService.requestPurchase(mSku, mPayloadContents)) {
                    showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                }
        }else if ((v == mMoreInfoButton) || (v == mMoreInfoText)) {
        	// Opens the add-ons page whose URL comes from the string resources.
        	Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.addonspage)));
        	thisContext.startActivity(i);
        } else if ( v == mPowerupText) {
        	final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.poweruppage)));
        	thisContext.startActivity(intent);
        } else if (v == mCouponText) {
        	// A click only records the code; the check starts on Enter.
        	mCouponCode = mCouponText.getText().toString();
        }
    }

    
    /**
     * Whether a catalog entry is managed or unmanaged.
     */
    private enum Managed { MANAGED, UNMANAGED }

    /**
     * An entry in the catalog: the product ID of the item, its name and
     * whether it is managed or not.
     */
    private static class CatalogEntry {
        public String sku;
    	public String nameId;
        public Managed managed;

        public CatalogEntry(String sku, String nameId, Managed managed) {
            this.sku = sku;
            this.nameId = nameId;
            this.managed = managed;
        }
    }

    
    /**
     * Reacts to billing service responses: enables buying, records the restore flag, logs each
     * request and handles completed purchases.
     */
    private class AddonsPurchaseObserver extends PurchaseObserver {
        public AddonsPurchaseObserver(Handler handler) {
            super(Addons.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            // On support, past purchases are restored once and the buy button is enabled.
            if (supported) {
                restoreDatabase();
                mBuyButton.setEnabled(true);
            } else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            // The developer payload, when present, goes on an indented second line of the log
            // entry.
            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }

            // A completed purchase is added to the static set and the owned list is rebuilt
            // synchronously; only a purchase started by buyAddon then redeems a valid coupon,
            // shows a toast and opens BrowseFrames.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                mOwnedItems.add(itemId);
                doInitializeOwnedItems();
                if (mBuying) {
                	mBuying=false;
                	if (mCouponValid) {
                		redeemCoupon();
                	}
                	Toast.makeText(thisContext, "Purchase Complete!", Toast.LENGTH_LONG).show();
                	Intent i = new Intent(thisContext,BrowseFrames.class);
                	thisContext.startActivity(i);
                }
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            // Each response code is only logged; nothing else changes here.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                logProductActivity(request.mProductId, "dismissed purchase dialog");
            } else {
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // Only RESULT_OK sets the flag that stops restoreDatabase; any other code is shown in
            // a toast and leaves the flag unset, so the restore is tried again later.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            } else {
                Toast.makeText(thisContext, responseCode.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Joins all lines with no separator, so "a\nb" becomes "ab", using a 1000-character buffer,
     * and closes the stream after reading.
     */
    private static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in), 1000);
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }
}
