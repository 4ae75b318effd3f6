/* Part of the billing stand-in (see IabHelper): a paid purchase, with its receipt and JSON. */
package iap.util;

public class Purchase
{
    private final String sku, developerPayload, receipt, originalJson;

    Purchase(String sku, String developerPayload, String receipt, String originalJson)
    {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.receipt = receipt;
        this.originalJson = originalJson;
    }

    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getReceipt() { return receipt; }
    public String getOriginalJson() { return originalJson; }

    public String toString() { return "Purchase: " + originalJson; }
}
