package androidx.lifecycle;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * a() closes every model's tagged Closeable values and registered closeables, calls each model's
 * a(), then empties the map.
 */
public final class b0_2 {
    public final HashMap<String, ViewModel> a = new HashMap<>();



    public final void a() {
        for (ViewModel viewModel : this.a.values()) {
            HashMap tags = viewModel.a;
            if (tags != null) {
                // Each collection is iterated while holding its own lock.
                synchronized (tags) {
                    for (Object value : viewModel.a.values()) {
                        if (value instanceof Closeable) {
                            try {
                                ((Closeable) value).close();
                            } catch (IOException e) {
                                // An IOException aborts the loop, so later models are not closed
                                // and the map is not cleared.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
            LinkedHashSet closeables = viewModel.b;
            if (closeables != null) {
                synchronized (closeables) {
                    for (Closeable closeable : (LinkedHashSet<Closeable>) viewModel.b) {
                        if (closeable instanceof Closeable) {
                            try {
                                closeable.close();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
            viewModel.a();
        }
        this.a.clear();
    }
}
