package com.zenronix.uda.resolver.mq.activemq;

import javax.jms.MessageListener;

/**
 * Activemq接收消息统一接收接口，此接口为javax.jms.MessageListener的扩展
 * 
 */
public interface ActivemqMessageListener extends MessageListener {

}
