package vn.tormerel.map.annotations;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of everything drawn on the map by the app. Each annotation gets an id unique in the
 * process; the delegate hears of changes and removal under that id.
 */
public abstract class Annotation {
    private static final AtomicLong nextId = new AtomicLong(1);

    private final long id;
    private final AnnotationDelegate annotationDelegate;
    private final float zIndex;
    protected Object userData;

    protected Annotation(AnnotationDelegate delegate, float zIndex) {
        this.id = nextId.getAndIncrement();
        this.annotationDelegate = delegate;
        this.zIndex = zIndex;
    }

    public long getId() {
        return this.id;
    }

    public AnnotationDelegate getAnnotationDelegate() {
        return this.annotationDelegate;
    }

    /** Annotations with a higher zIndex are drawn above, and hit first by a tap. */
    public float getZIndex() {
        return this.zIndex;
    }

    public Object getUserData() {
        return this.userData;
    }

    /** Takes the annotation off the map. Without a delegate it was never on one. */
    public void remove() {
        if (annotationDelegate != null)
            annotationDelegate.removeAnnotation(id);
    }
}
