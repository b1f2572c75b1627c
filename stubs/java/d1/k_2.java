// Stand-in for Play Billing, which no registry here serves: a purchases query and its builder
// (the product type, a; the stand-in's store holds in-app products only).
package d1;

public final class k_2 {
    public k_2(a_2 builder) {
    }

    public static final class a_2 {
        public String a;
    }
}
