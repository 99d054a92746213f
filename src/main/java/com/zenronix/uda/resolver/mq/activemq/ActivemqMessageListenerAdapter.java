/*
 * Lets the adapter's default reply destination be configured as a plain queue name instead of a
 * Destination object.
 */
package com.zenronix.uda.resolver.mq.activemq;

import org.apache.activemq.command.ActiveMQQueue;
import org.springframework.jms.listener.adapter.MessageListenerAdapter;

/**
 * Activemq适配器类
 * 
 */
public class ActivemqMessageListenerAdapter extends
		MessageListenerAdapter {

	/**
	 * 响应消息的目标队列名
	 */
	private String responseDestination;

	public String getResponseDestination() {
		return responseDestination;
	}

	/**
	 * Keeps the name for the getter and also turns it into an ActiveMQQueue used as the default
	 * response destination.
	 */
	public void setResponseDestination(String responseDestination) {
		this.responseDestination = responseDestination;
		ActiveMQQueue destination = new ActiveMQQueue(responseDestination);
		setDefaultResponseDestination(destination);
	}
}
