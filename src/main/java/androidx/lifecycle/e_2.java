package androidx.lifecycle;

/**
 * Single-method interface; implementers return a t0.a_2 from i().
 */
public interface e_2 {
    t0.a_2 i();
}
