/*
 * Holds MessageBean objects through push, pop, peek and clear operations.
 */
package com.veltatia.android.api;

import com.veltatia.android.beans.MessageBean;

public interface IMessageQueue {
    public void push(MessageBean messageBean);

    public MessageBean pop();

    public MessageBean peek();

    public void clear();
}
