// Stand-in for Play Billing, which no registry here serves: a product's details.
package billing;

public final class ProductItem {
    public final String productId;

    public ProductItem(String productId) {
        this.productId = productId;
    }
}
