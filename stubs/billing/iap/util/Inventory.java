/* Part of the billing stand-in (see IabHelper): what a query found in the store. */
package iap.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory
{
    final List<SkuDetails> skuDetails = new ArrayList<SkuDetails>();

    public List<SkuDetails> getAllSkuDetails() { return new ArrayList<SkuDetails>(skuDetails); }
}
