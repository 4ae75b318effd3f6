/*
 * Stand-in for Google Play's in-app billing helper and the billing service behind it, which
 * can't be had here. It keeps its own store: a catalog that a caller playing the store's
 * console fills, and the purchases it holds until they are consumed. It answers unpaid: a
 * purchase fails unless a test's own call sets pays.
 */
package iap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** The store's console: products on sale, by SKU. */
    public static final Map<String, SkuDetails> catalog = new LinkedHashMap<String, SkuDetails>();
    /** Purchases the store holds until they are consumed. */
    public static final List<Purchase> owned = new ArrayList<Purchase>();
    /** Whether the billing service can be reached. */
    public static boolean available = true;
    /** Whether a purchase gets paid; only a test's own call sets it. */
    public static boolean pays = false;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    private static final String TAG = "IabHelper";
    private boolean debug = false;

    /**
     * Both arguments are ignored in this stub; Google's helper keeps the context and the public
     * key.
     */
    public IabHelper(Context ctx, String base64PublicKey) { }

    public void enableDebugLogging(boolean enable)
    {
        debug = enable;
    }

    private IabResult service()
    {
        return available ? new IabResult(BILLING_RESPONSE_RESULT_OK, "OK")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
    }

    public void startSetup(OnIabSetupFinishedListener listener)
    {
        // Answers at once on the caller's thread, unlike the real helper, which answers only after
        // binding the billing service.
        listener.onIabSetupFinished(service());
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // No purchase screen is ever started, so no result belongs to the helper.
        return false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
    {
        Inventory inv = new Inventory();
        if (querySkuDetails && moreSkus != null)
            for (String sku : moreSkus)
                if (catalog.containsKey(sku))
                    inv.skuDetails.add(catalog.get(sku));
        // Answers synchronously, without checking that setup finished; the real helper queries on
        // a background thread and posts the result back.
        listener.onQueryInventoryFinished(service(), available ? inv : null);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        // No purchase screen is started here; the real helper launches the store's purchase
        // activity and answers from its result.
        if (!pays)
        {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled"), null);
            return;
        }
        String token = UUID.randomUUID().toString();
        Purchase p = new Purchase(sku, extraData, token, "{\"productId\":\"" + sku + "\",\"developerPayload\":\""
                + extraData + "\",\"purchaseToken\":\"" + token + "\"}");
        owned.add(p);
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
    {
        IabResult r = owned.remove(purchase) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        if (debug)
            Log.d(TAG, r.toString());
        listener.onConsumeFinished(purchase, r);
    }
}
