package de.prinonor.powerfolder.event;

/**
 * A listener of the program's events.
 */
public interface CoreListener {

    /**
     * @return true to get the events on the Swing event dispatch thread.
     */
    boolean fireInEventDispatchThread();
}
