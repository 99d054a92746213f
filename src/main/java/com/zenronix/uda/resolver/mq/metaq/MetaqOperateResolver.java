/*
 * Sets up an ordered Metaq producer from a ZooKeeper address and a map of topics, then hands out
 * one MetaqDataOperate per service mapper. All of those operations share that producer and one
 * serialization converter. afterPropertiesSet builds the client config, creates the session
 * factory and a producer using DefaultMetaqPartitionSelector, and publishes every topic key.
 * getDataOperate must only run after that, or each MetaqDataOperate constructor gets a null
 * producer and its assertion fails. destroy shuts the session factory down.
 */
package com.zenronix.uda.resolver.mq.metaq;

import com.taobao.metamorphosis.client.MetaClientConfig;
import com.taobao.metamorphosis.client.extension.OrderedMessageSessionFactory;
import com.taobao.metamorphosis.client.extension.OrderedMetaMessageSessionFactory;
import com.taobao.metamorphosis.client.extension.spring.JavaSerializationMessageBodyConverter;
import com.taobao.metamorphosis.client.producer.MessageProducer;
import com.taobao.metamorphosis.utils.ZkUtils;
import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.DataOperateResolver;
import com.zenronix.uda.core.ServiceMapper;
import com.zenronix.uda.core.ServiceResolverContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class MetaqOperateResolver implements DataOperateResolver,
		InitializingBean, DisposableBean {

	private OrderedMessageSessionFactory sessionFactory;
	private MessageProducer producer;
	private String zkConnect;
	/*
	 * 此Map对象用于初始化metaq的发布管道，此map中存放的就是需要发布的topic
	 */
	private ConcurrentHashMap<String, String> publishTopics;
	private JavaSerializationMessageBodyConverter messageBodyConverter;

	public void setPublishTopics(
			ConcurrentHashMap<String, String> publishTopics) {
		this.publishTopics = publishTopics;
	}

	

	public void setZkConnect(String zkConnect) {
		this.zkConnect = zkConnect;
	}

	

	public String supportType() {

		return "metaq";
	}

	public List<DataOperate<?>> getDataOperate(
			ServiceResolverContext resolverContext) throws Exception {
		List<DataOperate<?>> dataOperates = new ArrayList<DataOperate<?>>();
		for (ServiceMapper mapper : resolverContext.getServiceMappers()) {
			dataOperates.add(new MetaqDataOperate(mapper, producer,messageBodyConverter));
		}

		return dataOperates;
	}

	/**
	 * Requires publishTopics to be set, since both loops iterate it without a null check.
	 */
	public void afterPropertiesSet() throws Exception {
		MetaClientConfig metaClientConfig = new MetaClientConfig();
		Properties partitionsInfo = new Properties();
		/*
		 * 初始化消息发布相关配置
		 */
		for (String key : publishTopics.keySet()) {
			String topicPartition = publishTopics.get(key);
			// An empty partition count leaves the topic out of partitionsInfo, but the topic is
			// still published below. For example, {orders=4} yields the property
			// topic.num.orders=4.
			if (topicPartition != null && !topicPartition.equals("")) {
				partitionsInfo.put("topic.num." + key, topicPartition);
			}
		}

		
		ZkUtils.ZKConfig zkConfig = new ZkUtils.ZKConfig();
		metaClientConfig.setPartitionsInfo(partitionsInfo);
		zkConfig.zkConnect = zkConnect;
		// The ZooKeeper root is fixed at /meta and cannot be configured.
		zkConfig.zkRoot = "/meta";
		

		metaClientConfig.setZkConfig(zkConfig);

		sessionFactory = new OrderedMetaMessageSessionFactory(metaClientConfig);
		messageBodyConverter = new JavaSerializationMessageBodyConverter();

		// The selector hashes each message body to pick a partition, so equal bodies keep their
		// relative order.
		producer = sessionFactory.createProducer(new DefaultMetaqPartitionSelector());
		// 发布所有配置的topic
		for (String key : publishTopics.keySet()) {
			producer.publish(key);
		}
	}

	public void destroy() throws Exception {
		sessionFactory.shutdown();
	}
}
