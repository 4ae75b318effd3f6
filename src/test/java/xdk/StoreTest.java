/*
 * Tests the in-app store bridge iap_store against IabHelper. Op codes answer as strings. Product
 * queries and purchases reach the engine as queued calls that run on the next frame. Activity
 * results are offered to the IAP object first.
 */
package xdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import iap.IAP;
import iap.util.IabHelper;
import iap.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StoreTest extends GameTest
{
    @Before
    public void openStore()
    {
        // IabHelper's catalog and flags are static, so every test starts from an empty, reachable
        // store that never pays.
        IabHelper.catalog.clear();
        IabHelper.owned.clear();
        IabHelper.available = true;
        IabHelper.pays = false;
        ShadowDialog.reset();
        // Starts the engine so that frame() runs the queued calls.
        surface(800, 480);
        engine.clear();
    }

    @Test
    public void storeOperationsAnswerTheEngine()
    {
        // Op 0 answers "1". Op 5 lists a SKU in IAP.puchaseable_items and answers "0". Op -100
        // gives "google", op 6 gives "1", op 109 gives the account name, and op 42 gives "0".
        assertEquals("1", activity.iap_store(0, null, null, null));
        assertEquals("0", activity.iap_store(5, "gold", null, null));
        assertEquals(Arrays.asList("gold"), IAP.puchaseable_items);
        assertEquals("google", activity.iap_store(-100, null, null, null));
        assertEquals("1", activity.iap_store(6, null, null, null));
        assertEquals("player@example.com", activity.iap_store(109, null, null, null));
        assertEquals("0", activity.iap_store(42, null, null, null));

        launch(false);
        // Without an account, op 109 gives the text "null", not a null reference.
        assertEquals("null", activity.iap_store(109, null, null, null));
    }

    @Test
    public void productListReachesTheEngineOnTheNextFrame()
    {
        // silver is in the catalog but never listed with op 5, and gem is listed but not in the
        // catalog, so only gold comes back.
        IabHelper.catalog.put("gold", new SkuDetails("inapp", "gold", "Gold", "$1.00", "A pile of gold"));
        IabHelper.catalog.put("silver", new SkuDetails("inapp", "silver", "Silver", "$0.50", "Unlisted"));
        activity.iap_store(0, null, null, null);
        activity.iap_store(5, "gold", null, null);
        activity.iap_store(5, "gem", null, null);
        // Op 1005 queries the listed SKUs. The answer comes back at once, but it is queued and
        // reaches the engine only on the next frame.
        assertEquals("0", activity.iap_store(1005, null, null, null));
        assertTrue(engine.isEmpty());
        frame();
        // N_ITEMS carries the count, each ADD_ITEM carries 1, the title, SKU, price and
        // description, and STORE_ITEMS closes with the count.
        assertEquals(Arrays.asList(
                "ExecuteCall N_ITEMS [1]",
                "ExecuteCall ADD_ITEM [1, Gold, gold, $1.00, A pile of gold]",
                "ExecuteCall STORE_ITEMS [1]",
                "drive 3 0 0 0 0"), engine);
    }

    @Test
    public void failedProductQueryAlertsAndQueuesFailure()
    {
        // With billing unreachable, the failed query shows an alert at once and queues STORE_ITEMS
        // with -1.
        IabHelper.available = false;
        activity.iap_store(0, null, null, null);
        activity.iap_store(1005, null, null, null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, XDKJNIActivity.calls.size());
        assertEquals("STORE_ITEMS", XDKJNIActivity.calls.get(0).op);
        assertEquals(Arrays.asList("-1"), Arrays.asList(XDKJNIActivity.calls.get(0).params));
        frame();
        assertEquals(Arrays.asList("ExecuteCall STORE_ITEMS [-1]", "drive 3 0 0 0 0"), engine);
    }

    @Test
    public void unpaidPurchaseFails()
    {
        // Op 7 starts buying gold and returns a fresh UUID, which serves as the developer payload.
        String payload = activity.iap_store(7, "gold", null, null);
        assertTrue(payload.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        frame();
        // An unpaid purchase comes back as user canceled, response 1; the engine gets none, the
        // result text and CANCELED.
        assertEquals("ExecuteCall PURCHASE_FAILED [none, IabResult: User canceled (response: 1), CANCELED]", engine.get(0));
    }

    @Test
    public void paidPurchaseReachesTheEngineAndIsConsumed()
    {
        IabHelper.pays = true;
        String payload = activity.iap_store(7, "gold", null, null);
        String[] params = XDKJNIActivity.calls.get(0).params;
        assertEquals(Arrays.asList(payload, "user", "gold"), Arrays.asList(params).subList(0, 3));
        // params[4] holds both params[3] and the payload, as IabHelper's receipt JSON embeds the
        // token and the payload.
        assertTrue(params[4].contains(params[3]) && params[4].contains(payload));
        // The paid purchase is consumed right after success, so nothing stays owned.
        assertTrue(IabHelper.owned.isEmpty());
        frame();
        assertEquals("ExecuteCall PURCHASED_ITEM " + Arrays.toString(params), engine.get(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void activityResultsGoToIapFirst()
    {
        final List<Integer> offered = new ArrayList<Integer>();
        // Wraps the real IAP to record which request codes onActivityResult offers it.
        XDKJNIActivity.s_iap = new IAP() {
            @Override
            public boolean HandleActivityResults(int requestCode, int resultCode, Intent data)
            {
                offered.add(requestCode);
                return super.HandleActivityResults(requestCode, resultCode, data);
            }
        };
        activity.onActivityResult(10001, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(10001), offered);
        // IabHelper never claims a result, so IAP reports 10001 as not handled.
        assertFalse(XDKJNIActivity.s_iap.HandleActivityResults(10001, Activity.RESULT_OK, null));
    }
}
