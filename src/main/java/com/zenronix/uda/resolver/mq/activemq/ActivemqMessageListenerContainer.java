/*
 * Makes the listener container run initialize as soon as Spring finishes setting its properties,
 * so no separate init method has to be declared.
 */
package com.zenronix.uda.resolver.mq.activemq;

import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * Activemq消息监听容器类，主要目的直接调用父类建立连接的方法initialize()；<br>
 * 一般的DefaultMessageListenerContainer需要在定义中调用其父类方法，这样的话在<br>
 * bean中定义就要使用初始化方法。<br>
 * 此类主要用于接收消息使用
 * 
 */
public class ActivemqMessageListenerContainer extends
		DefaultMessageListenerContainer {
	@Override
	public void afterPropertiesSet() {
		initialize();
	}
}
