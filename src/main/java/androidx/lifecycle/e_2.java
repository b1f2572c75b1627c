package androidx.lifecycle;

/**
 * Single-method interface; implementers return the CreationExtras from i().
 */
public interface e_2 {
    androidx.lifecycle.viewmodel.CreationExtras i();
}
