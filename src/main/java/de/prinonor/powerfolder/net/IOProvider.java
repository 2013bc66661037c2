/*
 * Gives connections a shared pool of daemon IO threads and watches those registered for
 * keep-alive. start schedules checkKeepAlive on the controller's timer every minute; connections
 * enter the check with startKeepAliveCheck and leave it with removeKeepAliveCheck. Each check
 * pings a connection heard from lately and hands the shutdown of one silent too long to an IO
 * thread.
 */
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.Ping;
import de.prinonor.powerfolder.pro.relay.RelayConnectionHandler;

import java.util.Date;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the IO of the connections on its threads and keeps them alive: every minute a Ping to
 * each checked connection; one silent for 5 minutes is shut down with its member.
 */
public class IOProvider extends PFComponent {
    private static final long KEEP_ALIVE_PERIOD_MS = 60000L;
    private static final long SILENT_TIMEOUT_MS = 5 * 60000L;

    /**
     * A cached pool grows with the number of running tasks; its threads are daemons, so they do
     * not keep the program alive.
     */
    private final ExecutorService ioThreads = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "IO");
        thread.setDaemon(true);
        return thread;
    });
    /** The connections checked and when their check began. */
    private final Map<RelayConnectionHandler, Long> keepAlive = new ConcurrentHashMap<>();

    public IOProvider(Controller controller) {
        super(controller);
    }

    public void start() {
        // The first check runs one minute after start, then once a minute.
        getController().scheduleAndRepeat(new TimerTask() {
            @Override
            public void run() {
                checkKeepAlive();
            }
        }, KEEP_ALIVE_PERIOD_MS, KEEP_ALIVE_PERIOD_MS);
    }

    public void startIO(Runnable runnable) {
        ioThreads.execute(runnable);
    }

    public void startKeepAliveCheck(RelayConnectionHandler connection) {
        // Registering again restarts the count from now.
        keepAlive.put(connection, System.currentTimeMillis());
    }

    public void removeKeepAliveCheck(RelayConnectionHandler connection) {
        keepAlive.remove(connection);
    }

    private void checkKeepAlive() {
        long now = System.currentTimeMillis();
        // ConcurrentHashMap allows connections to be added or removed while this loop runs.
        keepAlive.forEach((connection, since) -> {
            Date last = connection.getLastKeepaliveMessageTime();
            // The later of the registration time and the last keep-alive message counts as last
            // heard. For example, registered at 0, last message at 200000 ms and checked at 560000
            // ms gives 360000 ms of silence, over the 300000 ms limit, so the connection is shut
            // down.
            long heard = Math.max(since, last == null ? 0 : last.getTime());
            if (now - heard > SILENT_TIMEOUT_MS) {
                logWarning("No message for 5 minutes, disconnecting " + connection);
                // The shutdown runs on an IO thread, so the timer thread goes on to the other
                // connections without waiting for it.
                startIO(connection::shutdownWithMember);
            } else {
                connection.sendMessagesAsynchron(new Ping());
            }
        });
    }
}
