package de.rendavia.mticket;

/** Base of the screens that work on a cart. */
public abstract class BaseCartFragment extends TickeosBaseFragment {
}
