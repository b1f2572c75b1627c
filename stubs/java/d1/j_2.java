// Stand-in for Play Billing, which no registry here serves: a product details query and its builders.
package d1;

import java.util.List;

public final class j_2 {
    public final List<b_2> products;

    public j_2(a_2 builder) {
        this.products = builder.a;
    }

    public static final class a_2 {
        public List<b_2> a;
    }

    // one product asked for: its id (a) and type (b)
    public static final class b_2 {
        public final String a;
        public final String b;

        public b_2(a_2 builder) {
            this.a = builder.a;
            this.b = builder.b;
        }

        public static final class a_2 {
            public String a;
            public String b;
        }
    }
}
