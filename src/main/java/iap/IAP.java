/*
 * Bridges Google Play in-app billing to the native engine through the XDKJNIIAP base. onStart
 * stores the activity, takes the first Google account as the user id and starts IabHelper setup.
 * After that the engine drives everything through Store, which collects SKUs, starts an inventory
 * query or starts a purchase. Results arrive asynchronously in the listener fields and are passed
 * to the engine as AddCall events such as STORE_ITEMS, PURCHASED_ITEM and PURCHASE_FAILED. main
 * and mHelper are shared by every path, so onStart must run before Store or BuyItem.
 */
package iap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import iap.util.IabHelper;
import iap.util.IabResult;
import iap.util.Inventory;
import iap.util.Purchase;
import iap.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import xdk.XDKJNIActivity;
import xdk.XDKJNIIAP;

public class IAP extends XDKJNIIAP {
  private static String TAG = "libxdkjni";
  public static boolean DEBUG = XDKJNIActivity.DEBUG;

  XDKJNIActivity main;
  IabHelper mHelper;
  AccountManager mAccountManager; 

  /**
   * Request code passed to launchPurchaseFlow. The purchase result returns through
   * HandleActivityResults to the same helper.
   */
  static final int RC_REQUEST = 10001; 
  /**
   * A fresh random UUID for each BuyItem call. It is sent as the developer payload and returned to
   * the caller, and the later PURCHASED_ITEM event carries it back so the engine can match the
   * two.
   */
  static String pay_load = null;
  /**
   * Reset by XDK_STORE_LOGIN and filled one SKU at a time by XDK_QUERY_ITEM. Operation 1005 then
   * passes the whole list to queryInventoryAsync.
   */
  public static List<String> puchaseable_items;
  /**
   * Hands the SKU from BuyItem to the UI-thread runnable, which clears it once the flow is
   * launched.
   */
  public static String current_item = null;
  
  public String[] query_items = new String[32];
  public int query_items_num = 0;

  @Override
  public boolean HandleActivityResults(int requestCode, int resultCode, Intent data) {
  	// Returns false before onStart has created the helper, so the result is reported as not
  	// handled.
  	if (mHelper != null) 
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	return false;
  } 
  
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(main);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		if (DEBUG)
			Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	void complain(String message) {
		if (DEBUG)
			Log.e(TAG, "**** XDK IAP Driver Error: " + message);
		alert("Error: " + message);
	}
	
	@Override public void onStart(XDKJNIActivity act) {
		main = act;
		super.onStart(main);
		
		/* base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY
         * (that you got from the Google Play developer console). This is not your
         * developer public key, it's the *app-specific* public key.
         */
        String base64EncodedPublicKey = "";
		if (DEBUG)
			Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(act, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(DEBUG);
		
		// Only Google-type accounts are listed. The first one becomes both user_id and
		// user_id_request; if there are none, both keep their previous values.
		String[] acs = getAccountNames(false);
		if (acs.length > 0) XDKJNIActivity.user_id_request = XDKJNIActivity.user_id = acs[0];
		
		if (DEBUG)
			Log.d(TAG, "Starting setup.");
		
		// Setup runs asynchronously, and success only logs. Inventory is queried only when Store
		// receives operation 1005.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (DEBUG)
					Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				} else {
					if (DEBUG)
						Log.d(TAG, "Setup successful. Querying inventory.");
				}
			}
		});
	}
	
	// Listener that's called when we finish querying the items
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// On failure the engine gets STORE_ITEMS "-1" and nothing is allocated. On success
		// AllocateItems sizes the native table, SetItem fills slots 0 to n-1 in list order, and
		// only then is STORE_ITEMS "1" sent. For example, three SKUs give AllocateItems(3),
		// SetItem for 0, 1 and 2, then the event.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (DEBUG)
				Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				XDKJNIActivity.AddCall("STORE_ITEMS", "-1");
				return;
			}
			if (DEBUG)
				Log.d(TAG, "Query inventory was successful.");
				
				// here you get the product list:
				List<SkuDetails> items = inventory.getAllSkuDetails();

				 if (DEBUG)
							Log.d(TAG, "INVENTORY Details "+items.size());
							
				// pass the items on to the native side
				  XDKJNIIAP.AllocateItems(items.size());			
				  for (int k=0;k<items.size(); k++) {
					  	SkuDetails i = items.get(k);
					 	if (DEBUG) 
					  		Log.v(TAG, String.format("SOTRESTORESTORE:::::: Item: %s\n"
									+ " Type: %s\n"
									+ " SKU: %s\n"
									+ " Price: %s\n"
									+ " Description: %s\n"
									, i.getTitle()
									, i.getType()
									, i.getSku()
									, i.getPrice()
									, i.getDescription()
									));
						// The type sent is always the XDK_CONSUMABILE code as text, because
						// EnumType ignores its argument.
						XDKJNIIAP.SetItem(k, IAP.EnumType(i.getType()), i.getTitle(), i.getSku(), i.getPrice(), i.getDescription());
				  } 
				  XDKJNIActivity.AddCall("STORE_ITEMS", "1");

			if (DEBUG)
				Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};
	
	/**
	 * Ignores t; every item type maps to XDK_CONSUMABILE, converted to its decimal string.
	 */
	public static String EnumType(String t) {
		return Integer.toString(XDK_CONSUMABILE);
	}
	
    /**
     * get the list of accounts registered on the device
     * @return a string array with the account names 
     */
    private String[] getAccountNames(boolean all) {
        // all=true returns every account on the device; false returns only the "com.google" type.
        mAccountManager = AccountManager.get(main);
        // get all available accounts, or only the Google ones
        Account[] accounts;
        if (all) accounts = mAccountManager.getAccounts(); else
            accounts = mAccountManager.getAccountsByType("com.google");
        // create list for account names
        String[] names = new String[accounts.length];
        if (DEBUG) Log.d(TAG,"ACCOUNTS LIST "+names.length);
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts[i].name;
            if (DEBUG) Log.d(TAG,"Account["+i+"] = "+names[i]);
        }
        return names;
    }


	/**
	 * Returns the new payload at once, while the purchase flow starts later on the UI thread.
	 * Completion arrives in mPurchaseFinishedListener.
	 */
	@Override public String BuyItem(int mode, String item) {
		// launch the purchase UI flow.
		// We will be notified of completion via mPurchaseFinishedListener
		
		current_item = item;
    	pay_load = UUID.randomUUID().toString();
		main.runOnUiThread(new Runnable() {
		 @Override
		 public void run() {
			 mHelper.launchPurchaseFlow(main, current_item, RC_REQUEST, 
						mPurchaseFinishedListener, pay_load);
			 current_item = null;
		 } 
		});	  
		return pay_load;
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // On failure the engine gets PURCHASE_FAILED with payload "none" and the result text.
            // On success it gets the payload, "user", the SKU, the receipt and the original JSON.
            // The purchase is then consumed so the same SKU can be bought again.
            if (DEBUG) Log.d(TAG, "Purchase finished: " + result + ", purchase: " + 
            		(purchase != null ? purchase : "no purchase data"));

            // Did the purchase fail? 
			if (result.isFailure()) {
				XDKJNIActivity.AddCall("PURCHASE_FAILED", "none", result.toString(), "CANCELED");
				return;
			}        

            if (DEBUG) Log.d(TAG, "Purchase successful ::: " + purchase.getSku()+"  payload: "+purchase.getDeveloperPayload());
            if (DEBUG) Log.d(TAG, "Purchase receipt    ::: " + purchase.getReceipt());

            XDKJNIActivity.AddCall("PURCHASED_ITEM", purchase.getDeveloperPayload(), "user", purchase.getSku(), purchase.getReceipt(), purchase.getOriginalJson());
        
            // every purchased item is consumed right away
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (DEBUG) Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // A failed consume only shows a dialog; nothing is sent to the engine, which already
            // received PURCHASED_ITEM.
            if (!result.isSuccess()) {
                complain("Error while consuming: " + result);
            }
            if (DEBUG) Log.d(TAG, "End consumption flow.");
        }
    };

    
	/**
	 * Dispatches on the operation code, and unknown codes return "0". A typical order is
	 * XDK_STORE_LOGIN, one XDK_QUERY_ITEM per SKU, then 1005, which ends in a STORE_ITEMS event.
	 * The literal -100 returns the store name.
	 */
	@Override public String Store(int operation, String sku, String sku_group, String special_data) {
        if (operation == XDK_STORE_LOGIN) {
			// init inventory or restore:
			puchaseable_items = new ArrayList<String>();
			// queryItems, add the items one by one
			return "1";		// return to unity that we are creating this store 
        }
        if (operation == XDK_QUERY_ITEM) {
        	// add product  on the purchaseable_items list
        	puchaseable_items.add(sku);
        	return "0";
        }
        if (operation == -100) {
        	return "google"; // only one adapter for google play store
        }
        if (operation == XDK_STORE_BUY) {
        	// return new GUID
        	return BuyItem(XDK_CONSUMABILE,sku);
        }
        // Returns "0" right away; the query runs on the UI thread and its outcome arrives as a
        // STORE_ITEMS event.
        if (operation == 1005) {
        	// get list of all products from sku group
        	main.runOnUiThread(new Runnable() { @Override public void run() {
        		// the result arrives in mGotInventoryListener
				mHelper.queryInventoryAsync(true, puchaseable_items, mGotInventoryListener);
				}
        	});
        	return "0";
        }	
        if (operation == XDK_STORE_OPEN) {
        	return "1";
        }
        // Returns the text "null" when no Google account was found, so the caller always gets a
        // non-null string.
        if (operation == XDK_GET_AUTOAUTH) {
        	// get account id
        	return (XDKJNIActivity.user_id !=null) ? XDKJNIActivity.user_id : "null";
        }
		return "0";
	}

}
