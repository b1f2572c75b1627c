// Stand-in for Play Billing, which no registry here serves: a purchases query and its builder.
package d1;

public final class k_2 {
    public final String productType;

    public k_2(a_2 builder) {
        this.productType = builder.a;
    }

    public static final class a_2 {
        public String a;
    }
}
