/*
 * Adapts the generic DataOperate contract to a Metaq producer. create(condition, entity) and batch
 * each send one message to the topic named in the condition's filter map. Bodies are serialized by
 * the converter the resolver passes in. The producer's SendResult becomes 0 for success or -1 for
 * failure. Every other method either throws UnsupportedOperationException or returns a fixed null
 * or zero.
 */
package com.zenronix.uda.resolver.mq.metaq;

import com.taobao.metamorphosis.Message;
import com.taobao.metamorphosis.client.extension.spring.JavaSerializationMessageBodyConverter;
import com.taobao.metamorphosis.client.extension.spring.MessageBuilder;
import com.taobao.metamorphosis.client.producer.MessageProducer;
import com.taobao.metamorphosis.client.producer.SendResult;
import com.zenronix.uda.core.Condition;
import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.InvokeCondition;
import com.zenronix.uda.core.ServiceMapper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

/**
 * Metaq数据操作实现类
 * 
 */
public class MetaqDataOperate<T> implements DataOperate<T> {
    static final Log log = LogFactory.getLog(MetaqDataOperate.class);
	private final ServiceMapper serviceMapper;
	/**
	 * Shared by every operation the resolver builds; the resolver publishes its configured topics
	 * on this producer.
	 */
	private final MessageProducer producer;
	/**
	 * Passed through without a null check, unlike the other two constructor arguments.
	 */
	private final JavaSerializationMessageBodyConverter messageBodyConverter;

	public MetaqDataOperate(ServiceMapper serviceMapper, MessageProducer producer
			, JavaSerializationMessageBodyConverter messageBodyConverter) {
		Assert.notNull(serviceMapper, "Property 'serviceMapper' is required");
		Assert.notNull(producer, "Property 'refJmsTemplate' is required");
		this.serviceMapper = serviceMapper;
		this.producer = producer;
		this.messageBodyConverter = messageBodyConverter;
	}

	public ServiceMapper getServiceMapper() {
		return serviceMapper;
	}

	public T get(Serializable idKey) {
		throw new java.lang.UnsupportedOperationException(
				"method 'batch' is not supported");
	}

	public String getString(Serializable idKey) {
		return null;
	}

	public Serializable create(T entity) {
		throw new java.lang.UnsupportedOperationException(
				"method 'batch' is not supported");
	}

	/**
	 * Sends the entity itself as the body. A failed send returns -1 rather than throwing, while
	 * exceptions from building or sending the message come back wrapped in RuntimeException.
	 */
	public Serializable create(Condition condition, T entity) {
        Map<String, Object> filterMap = condition.getFilter();

        /**从conditon的filter中获取Metaq发送消息的Topic，如果未指定Topic则抛出异常*/
        Assert.notNull(filterMap.get("topic"), "Parameter 'topic' is required");
        String topic = filterMap.get("topic").toString();
        try {
            Message msg = MessageBuilder.withTopic(topic)
                    .withBody(entity)
                    .build(this.messageBodyConverter);
            SendResult sendResult = producer.sendMessage(msg);

            if (sendResult.isSuccess()) {
                // The int is boxed to an Integer to satisfy the Serializable return type.
                return 0;
            } else {
                return -1;
            }
        } catch (Exception e) {
            throw new java.lang.RuntimeException(e);
        }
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
	 * Follows the same path as create(condition, entity), but the body is whatever getTargets
	 * returns, sent as a single message.
	 */
	public int batch(InvokeCondition condition) {
		Map<String, Object> filterMap = condition.getFilter();

		/**从conditon的filter中获取Metaq发送消息的Topic，如果未指定Topic则抛出异常*/
		Assert.notNull(filterMap.get("topic"), "Parameter 'id' is required");
		String topic = filterMap.get("topic").toString();

		Object messageBody = condition.getTargets();

		try {
			
			/**Metaq使用MessageBuilder 得到Meta 消息*/
			Message msg = MessageBuilder.withTopic(topic)
							.withBody(messageBody)
							.build(this.messageBodyConverter);
			SendResult sendResult = producer.sendMessage(msg);
			
			// Returns -1 rather than throwing on an unsuccessful send, so callers must check the
			// result.
			if (sendResult.isSuccess()) {
				return 0;
			} else {
				return -1;
			}
		} catch (Exception e) {
			throw new java.lang.RuntimeException(e);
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
