/*
 * Adapts the generic DataOperate contract to ActiveMQ through one Spring JmsTemplate shared with
 * the resolver that built it. Sending goes through batch, which reads the destination from the
 * condition's filter map and sends the condition's targets as the body. get receives one converted
 * message from the destination named by the key. The other methods either throw
 * UnsupportedOperationException or return a fixed null or zero.
 */
package com.zenronix.uda.resolver.mq.activemq;

import com.zenronix.uda.core.Condition;
import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.InvokeCondition;
import com.zenronix.uda.core.ServiceMapper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.activemq.command.ActiveMQTopic;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.util.Assert;

public class ActivemqDataOperate<T> implements DataOperate<T> {

	private final JmsTemplate refJmsTemplate;
	private final ServiceMapper serviceMapper;

	public ActivemqDataOperate(ServiceMapper serviceMapper, JmsTemplate refJmsTemplate) {
		Assert.notNull(serviceMapper, "Property 'serviceMapper' is required");
		Assert.notNull(refJmsTemplate, "Property 'refJmsTemplate' is required");
		this.serviceMapper = serviceMapper;
		this.refJmsTemplate = refJmsTemplate;
	}

	public ServiceMapper getServiceMapper() {
		return serviceMapper;
	}

	/**
	 * The key's string form is used as the destination name, and the call waits according to the
	 * template's receive timeout. The result is cast to T without a check, so a wrong body type
	 * fails only where the caller uses it.
	 */
	public T get(Serializable idKey) {
		Assert.notNull(idKey, "Parameter 'id' is required");
		return (T) refJmsTemplate.receiveAndConvert(idKey.toString());
	}

	public String getString(Serializable idKey) {
		return null;
	}

	public Serializable create(T entity) {
		throw new java.lang.UnsupportedOperationException(
				"method 'batch' is not supported");
	}

	public Serializable create(Condition condition, T entity) {
		return null;
	}

	public int update(T entity) {
		throw new java.lang.UnsupportedOperationException(
				"method 'batch' is not supported");
	}

	public int update(Condition condition) {
		return 0;
	}

	public int remove(Serializable idKey) {
		throw new java.lang.UnsupportedOperationException(
				"method 'batch' is not supported");
	}

	public int remove(Condition condition) {
		return 0;
	}

	public int pBatch(Condition condition, T... entities) {
		return 0;
	}

	/**
	 * Returns 0 after every successful send. The filter must hold a non-null "destination" entry,
	 * or Assert throws IllegalArgumentException before anything is sent.
	 */
	public int batch(InvokeCondition condition) {

		Map<String, Object> filterMap = condition.getFilter();
		Assert.notNull(filterMap.get("destination"),
				"Parameter 'id' is required");
		String queueDestination = filterMap.get("destination").toString();

		Object messageBody = condition.getTargets();

		try {
			// Only a destinationType whose string is exactly "topic" (case-sensitive) sends to an
			// ActiveMQTopic. A missing or different value falls through to the plain name, which
			// the template resolves by its own pub/sub setting.
			if (filterMap.get("destinationType") != null) {
				if (filterMap.get("destinationType").toString()
						.equals("topic")) {
					refJmsTemplate.convertAndSend(new ActiveMQTopic(queueDestination), messageBody);
					return 0;
				}
			}
			refJmsTemplate.convertAndSend(queueDestination, messageBody);
			return 0;
		} catch (Exception e) {
			// Any send failure is wrapped, so callers only ever see a RuntimeException.
			throw new RuntimeException(e);
		}

	}

	public List<T> query(Condition condition) {
		throw new java.lang.UnsupportedOperationException(
				"method 'query' is not supported");
	}

	public List<T> page(Condition condition, int pageNo, int pageSize) {
		throw new java.lang.UnsupportedOperationException(
				"method 'page' is not supported");
	}

	public <F> List<F> queryFor(Condition condition, Class<F> clazz) {
		throw new java.lang.UnsupportedOperationException(
				"method 'queryFor' is not supported");
	}
}
