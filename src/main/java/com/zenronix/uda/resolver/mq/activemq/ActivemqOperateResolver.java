/*
 * Builds the ActiveMQ connection plumbing once Spring has injected the broker URL, optional
 * credentials and listener containers. It then hands out one ActivemqDataOperate per service
 * mapper, all sharing the same JmsTemplate. afterPropertiesSet wraps an ActiveMQConnectionFactory
 * in a PooledConnectionFactory, gives the pool to the template, and points each non-null listener
 * container at a queue or topic named by its map key. getDataOperate must run after
 * afterPropertiesSet, or every operation's constructor receives a null template and its assertion
 * fails. destroy stops the pool shared by the template and containers.
 */
package com.zenronix.uda.resolver.mq.activemq;

import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.DataOperateResolver;
import com.zenronix.uda.core.ServiceMapper;
import com.zenronix.uda.core.ServiceResolverContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jms.core.JmsTemplate;

public class ActivemqOperateResolver implements DataOperateResolver,
		InitializingBean, DisposableBean {

	private JmsTemplate jmsTemplate;
	private String brokerURL;
	private ActivemqMessageListenerContainer jmsContainer;
	private PooledConnectionFactory pooledConnectionFactory;
	private ActiveMQConnectionFactory activeMQConnectionFactory;
	private ActiveMQQueue activeMQRecQueue;
	private ActiveMQTopic activeMQTopic;
	private String user;
	private String password;
	/**
	 * Read with Boolean.parseBoolean, so only a case-insensitive "true" selects topics; null or
	 * any other text means queues.
	 */
	private String isPubSubDomain;

	/**
	 * Keys are destination names; values are the containers that should listen on them.
	 */
	private Map<String, ActivemqMessageListenerContainer> jmsContainerMap;

	public void setIsPubSubDomain(String isPubSubDomain) {
		this.isPubSubDomain = isPubSubDomain;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setJmsContainerMap(
			Map<String, ActivemqMessageListenerContainer> jmsContainerMap) {
		this.jmsContainerMap = jmsContainerMap;
	}

	public void setJmsContainer(ActivemqMessageListenerContainer jmsContainer) {
		this.jmsContainer = jmsContainer;
	}

	public void setBrokerURL(String brokerURL) {
		this.brokerURL = brokerURL;
	}

	public String supportType() {

		return "activemq";
	}

	public List<DataOperate<?>> getDataOperate(
			ServiceResolverContext resolverContext) throws Exception {
		List<DataOperate<?>> dataOperates = new ArrayList<DataOperate<?>>();
		for (ServiceMapper mapper : resolverContext.getServiceMappers()) {
			dataOperates.add(new ActivemqDataOperate(mapper, jmsTemplate));
		}

		return dataOperates;
	}

	public void afterPropertiesSet() throws Exception {
		jmsTemplate = new JmsTemplate();

		pooledConnectionFactory = new PooledConnectionFactory();
		activeMQConnectionFactory = new ActiveMQConnectionFactory();
		// Credentials are applied only when both are given; otherwise the factory keeps its own
		// defaults.
		if (user != null && password != null) {
			activeMQConnectionFactory.setUserName(user);
			activeMQConnectionFactory.setPassword(password);
		}

		activeMQConnectionFactory.setBrokerURL(brokerURL);

		pooledConnectionFactory.setConnectionFactory(activeMQConnectionFactory);
		jmsTemplate.setConnectionFactory(pooledConnectionFactory);

		if (jmsContainerMap != null && jmsContainerMap.size() > 0) {
			for (String key : jmsContainerMap.keySet()) {
				System.out.println("key= " + key + " and value= "
						+ jmsContainerMap.get(key));

				jmsContainer = jmsContainerMap.get(key);

				if (key != null) {
					// For example, with isPubSubDomain "true" and key "orders" the container
					// listens on topic orders; with null it listens on queue orders.
					if (!Boolean.parseBoolean(isPubSubDomain)) {
						activeMQRecQueue = new ActiveMQQueue(key);
					} else {
						activeMQTopic = new ActiveMQTopic(key);
					}

				}
				if (jmsContainer != null) {
					if (!Boolean.parseBoolean(isPubSubDomain)) {
						jmsContainer.setDestination(activeMQRecQueue);
					} else {
						jmsContainer.setDestination(activeMQTopic);
					}
					// Each container receives messages in a transacted session over the same pool
					// the template sends through.
					jmsContainer.setSessionTransacted(true);
					jmsContainer.setConnectionFactory(pooledConnectionFactory);

				}

			}
		}
	}

	public void destroy() throws Exception {
		// Stops the pooled connections that both the template and the listener containers use.
		pooledConnectionFactory.stop();
	}
}
