// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Messages are kept in memory. */
public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static synchronized Long sendMessage(MessageInfo message) {
        SENT.add(message);
        return (long) SENT.size();
    }

    public static synchronized List<MessageInfo> sent() {
        return new ArrayList<>(SENT);
    }
}
