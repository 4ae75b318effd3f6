/* Part of the billing stand-in (see IabHelper): one product as the store lists it. */
package iap.util;

public class SkuDetails
{
    private final String type, sku, title, price, description;

    public SkuDetails(String type, String sku, String title, String price, String description)
    {
        this.type = type;
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String getType() { return type; }
    public String getSku() { return sku; }
    public String getTitle() { return title; }
    public String getPrice() { return price; }
    public String getDescription() { return description; }
}
