// Stand-in for Play Billing, which no registry here serves: a product's details.
package billing;

public final class ProductItem {
    public final String productId;
    public final String productType;

    public ProductItem(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }
}
