package vn.tormerel.map.overlays;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the overlays Map4D adds. Map4D.clear() leaves overlays in place; remove() takes one off.
 */
public abstract class LayerOverlay {
    private static final AtomicLong nextId = new AtomicLong(1);

    private final long id;
    private final LayerOverlayDelegate delegate;

    protected LayerOverlay(LayerOverlayDelegate delegate) {
        this.id = nextId.getAndIncrement();
        this.delegate = delegate;
    }

    public long getId() {
        return this.id;
    }

    public void remove() {
        delegate.removeOverlay(id);
    }
}
