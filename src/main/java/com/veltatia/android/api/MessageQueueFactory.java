/*
 * Keeps one named IMessageQueue per queue name, shared by every caller that asks for that name.
 */
package com.veltatia.android.api;

import com.veltatia.android.api.impl.MessageQueue;

import java.util.HashMap;
import java.util.Map;

public class MessageQueueFactory {
    /**
     * Predefined queue names. getQueue also accepts any other string.
     */
    public static final String INSTALL_CERT = "installcert";
    public static final String APPLICATION_DOWNLOAD = "appdownload";

    public static final String REGISTRATION = "registration";
    private static Boolean lock = Boolean.TRUE;
    /**
     * Read and written only inside getQueue's synchronized block, so a plain HashMap is enough.
     */
    private static Map<String, IMessageQueue> map = new HashMap<String, IMessageQueue>();

    public static IMessageQueue getQueue(String queueName) {
        // The lock makes the check-then-put atomic, so two threads asking for the same new name
        // get the same queue. An unknown name creates an empty MessageQueue that stays in the map
        // for good.
        synchronized (lock) {
            IMessageQueue result = map.get(queueName);
            if (result == null) {
                result = new MessageQueue();
                map.put(queueName, result);
            }
            return result;
        }
    }
}
