/*
 * Builds one dynamic proxy per listener interface that forwards each call to all listeners added
 * to it. A listener that asks for the Swing event thread gets the call there, queued with
 * invokeLater when the caller is on another thread; the rest are called directly on the caller's
 * thread. A failing listener is logged and the others still get the call.
 */
package de.prinonor.powerfolder.event;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Makes listener proxies: one call on the proxy reaches every listener added to it, on the
 * Swing event dispatch thread for those that ask for it.
 */
public final class ListenerSupportFactory {
    private static final Logger LOG = Logger.getLogger(ListenerSupportFactory.class.getName());

    private ListenerSupportFactory() {
    }

    public static <T extends CoreListener> T createListenerSupport(Class<T> listenerInterface) {
        return listenerInterface.cast(Proxy.newProxyInstance(
            listenerInterface.getClassLoader(), new Class<?>[]{listenerInterface},
            new ListenerSupport()));
    }

    /**
     * listenerSupport must be a proxy made by createListenerSupport, since its invocation handler
     * is cast to ListenerSupport.
     */
    public static <T extends CoreListener> void addListener(T listenerSupport, T listener) {
        ((ListenerSupport) Proxy.getInvocationHandler(listenerSupport)).listeners.add(listener);
    }

    private static final class ListenerSupport implements InvocationHandler {
        /**
         * Copy-on-write, so adding a listener while an event is being fired does not disturb the
         * loop, which goes over a snapshot.
         */
        private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // The proxy itself answers false, so a caller that checks runs it on its own thread
            // and the per-listener dispatch below decides where each call runs.
            if (method.getName().equals("fireInEventDispatchThread")) {
                // Each listener decides for itself.
                return false;
            }
            for (CoreListener listener : listeners) {
                Runnable call = () -> {
                    try {
                        method.invoke(listener, args);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        LOG.log(Level.SEVERE, "Listener " + listener + " failed on "
                            + method.getName(), e);
                    }
                };
                // Already on the event thread the call runs directly, so listeners are called in
                // the order they were added; queued calls run later and may come after direct
                // ones.
                if (listener.fireInEventDispatchThread()
                    && !SwingUtilities.isEventDispatchThread())
                {
                    SwingUtilities.invokeLater(call);
                } else {
                    call.run();
                }
            }
            // Listener methods give no result, so null is returned to the caller.
            return null;
        }
    }
}
