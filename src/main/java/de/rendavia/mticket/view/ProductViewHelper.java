/*
 * Only a namespace for ProductViewListener, an interface with no methods, which ProductView takes
 * in its constructor.
 */
package de.rendavia.mticket.view;

/** Holds the listener type a ProductView is built with. */
public final class ProductViewHelper {
    private ProductViewHelper() {
    }

    /** Told of changes in a product form; a form may be built without one. */
    public interface ProductViewListener {
    }
}
