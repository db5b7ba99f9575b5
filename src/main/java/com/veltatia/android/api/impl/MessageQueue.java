/*
 * First-in first-out holder of MessageBean objects; every operation locks on the lock field before
 * touching the LinkedList.
 */
package com.veltatia.android.api.impl;

import com.veltatia.android.api.IMessageQueue;
import com.veltatia.android.beans.MessageBean;

import java.util.LinkedList;
import java.util.Queue;

public class MessageQueue implements IMessageQueue {
	private Boolean lock = true;
	private Queue<MessageBean> messages = new LinkedList<MessageBean>();
	
	@Override
	public MessageBean pop() {
		synchronized(lock) {
			
			// Returns null when the queue is empty rather than throwing.
			return(messages.poll());
		}
	}

	@Override
	public synchronized MessageBean peek() {
		synchronized(lock) {
			
			return(messages.peek());
		}
	}

	@Override
	public synchronized void clear() {
		synchronized(lock) {
			
			while(! messages.isEmpty()) {
				messages.remove();
			}
		}
	}

	@Override
	public synchronized void push(MessageBean newMessage) {
		synchronized(lock) {
			
			messages.offer(newMessage);
		}		
	}
}
