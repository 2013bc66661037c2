/*
 * Keeps a deque of members to connect and drains it on IO tasks. Each enqueue starts a task that
 * polls members and calls connect on each until the deque is empty or the node manager stops.
 * Members still queued at that point wait for the next enqueue.
 */
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Connects the queued nodes, one after another on an IO thread, while the node is started.
 */
public class ReconnectManager extends PFComponent {
    private final LinkedBlockingDeque<Member> queue = new LinkedBlockingDeque<>();

    public ReconnectManager(Controller controller) {
        super(controller);
    }

    /**
     * Queues the server and connects it.
     */
    public void buildReconnectionQueue() {
        Member server = getController().getOSClient().getServer();
        if (!queue.contains(server)) {
            queue.offer(server);
        }
        connectQueued();
    }

    public void markForImmediateConnect(Member member) {
        // Removing first moves an already queued member to the head instead of holding it twice.
        queue.remove(member);
        queue.offerFirst(member);
        connectQueued();
    }

    private void connectQueued() {
        getController().getIOProvider().startIO(() -> {
            Member member;
            while (getController().getNodeManager().isStarted()
                && (member = queue.poll()) != null)
            {
                member.connect();
            }
        });
    }
}
