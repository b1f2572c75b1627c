package androidx.lifecycle;

import java.util.HashMap;

/**
 * a() clears every model (ViewModel.clear() closes its tagged Closeable values and registered
 * closeables, then calls onCleared), then empties the map.
 */
public final class b0_2 {
    public final HashMap<String, ViewModel> a = new HashMap<>();



    public final void a() {
        for (ViewModel viewModel : this.a.values()) {
            viewModel.clear();
        }
        this.a.clear();
    }
}
