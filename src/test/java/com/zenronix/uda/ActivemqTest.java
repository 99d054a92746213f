/*
 * Boots an ActiveMQ Spring context under a chosen profile and uses the DataService for Object as
 * both sender and receiver: batch with a "destination" filter sends, and get(destination) takes
 * the next message from it. The context also builds the Inbox and Echo listeners, and Inbox hands
 * each text it receives to the static INBOX queue, which the tests poll with a timeout. Each test
 * boots its own context, and close() shuts it down afterwards.
 */
package com.zenronix.uda;

import static org.junit.Assert.assertEquals;

import com.zenronix.uda.core.Condition;
import com.zenronix.uda.resolver.mq.activemq.ActivemqMessageListener;
import com.zenronix.uda.resolver.mq.activemq.ActivemqMessageListenerContainer;
import com.zenronix.uda.service.DataService;
import com.zenronix.uda.service.S;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Job 10: ActiveMQ sends and receives through the embedded broker, its listener containers and adapter. */
public class ActivemqTest {

	/**
	 * Static, so listener instances built by the context can pass text to the test thread; poll on
	 * this queue can wait with a timeout.
	 */
	static final BlockingQueue<String> INBOX = new LinkedBlockingQueue<String>();

	public static class Inbox implements ActivemqMessageListener {
		public void onMessage(Message message) {
			try {
				// Only text messages are read. The checked JMSException is rethrown unchecked
				// because onMessage declares no exceptions.
				INBOX.add(((TextMessage) message).getText());
			} catch (JMSException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static class Echo {
		public String handleMessage(String text) {
			// The test sends "ping" to "requests" and expects "re:ping" on "replies", so the
			// context's adapter sends this return value there.
			return "re:" + text;
		}
	}

	private ClassPathXmlApplicationContext context;

	@After
	public void close() {
		context.close();
	}

	private DataService<Object> boot(String profile) {
		// Set before the context is built so that the XML selects the beans of that profile. The
		// property stays set for later tests in the same JVM.
		System.setProperty("spring.profiles.active", profile);
		context = new ClassPathXmlApplicationContext("activemq-context.xml");
		return S.get(Object.class);
	}

	private static Condition to(String destination) {
		// The query name is null, and the "destination" filter names the queue or topic.
		return Condition.build(null).filter("destination", destination);
	}

	@Test(timeout = 30000)
	public void sendsAndReceivesInOrder() {
		DataService<Object> mq = boot("queue");
		mq.batch(to("orders"), "first");
		mq.batch(to("orders"), new Item("i", "second"));
		// Reads come back in sending order, and a sent Item comes back as an Item object rather
		// than as text.
		assertEquals("first", mq.get("orders"));
		assertEquals("second", ((Item) mq.get("orders")).name);
	}

	@Test(timeout = 30000)
	public void topicSendReachesSubscriber() throws Exception {
		DataService<Object> mq = boot("topic");
		ActivemqMessageListenerContainer container = context.getBean(ActivemqMessageListenerContainer.class);
		// Waits up to 100 × 100 ms = 10 s for the subscription, because a topic does not keep
		// messages for a subscriber that registers after the send.
		for (int i = 0; i < 100 && !container.isRegisteredWithDestination(); i++) {
			Thread.sleep(100);
		}
		mq.batch(to("news").filter("destinationType", "topic"), "headline");
		assertEquals("headline", INBOX.poll(10, TimeUnit.SECONDS));
		// Without destinationType, the send goes to a queue again, so get can read it back.
		mq.batch(to("after"), "queued");
		assertEquals("queued", mq.get("after"));
	}

	@Test(timeout = 30000)
	public void containerAndAdapterReceive() throws Exception {
		DataService<Object> mq = boot("queue");
		mq.batch(to("inbox"), "hello");
		assertEquals("hello", INBOX.poll(10, TimeUnit.SECONDS));
		mq.batch(to("requests"), "ping");
		assertEquals("re:ping", mq.get("replies"));
	}
}
