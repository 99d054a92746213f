/*
 * Starts ZooKeeper and a one-partition MetaQ broker for topic "uda" in-process, on free local
 * ports, with state under target/metaq. It passes ZooKeeper's address to metaq-context.xml through
 * the "zk" system property. create and batch each return 0, and the Received listener collects
 * both bodies. Bodies are compared as a set because arrival order is not checked. Everything is
 * shut down in reverse order of startup, even if an assertion fails.
 */
package com.zenronix.uda;

import static org.junit.Assert.assertEquals;

import com.taobao.metamorphosis.client.extension.spring.MetaqMessage;
import com.taobao.metamorphosis.server.assembly.MetaMorphosisBroker;
import com.taobao.metamorphosis.server.utils.MetaConfig;
import com.taobao.metamorphosis.utils.ZkUtils.ZKConfig;
import com.zenronix.uda.core.Condition;
import com.zenronix.uda.resolver.mq.metaq.DefaultMesListener;
import com.zenronix.uda.service.DataService;
import com.zenronix.uda.service.S;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.util.FileSystemUtils;

/** Job 11: MetaQ sends through the ordered producer to an in-process broker and ZooKeeper. */
public class MetaqTest {

	/**
	 * Static, so the listener instance built by the context can pass message bodies to the test
	 * thread.
	 */
	static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<String>();

	public static class Received extends DefaultMesListener<String> {
		public void onReceiveMessages(MetaqMessage<String> message) {
			RECEIVED.add(message.getBody());
		}
	}

	/**
	 * Port 0 asks the OS for any free port. The socket is closed so the server started later can
	 * bind that port.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@Test(timeout = 120000)
	public void createAndBatchReachTheListener() throws Exception {
		File dir = new File("target/metaq");
		// Removes ZooKeeper and broker data left by earlier runs so they start empty.
		FileSystemUtils.deleteRecursively(dir);
		new File(System.getProperty("user.home")).mkdirs();
		ServerCnxnFactory zooKeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", freePort()), 10);
		// ZooKeeper uses one directory for snapshots and logs, with a 2000 ms tick.
		zooKeeper.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000));
		String zk = "127.0.0.1:" + zooKeeper.getLocalPort();

		MetaConfig config = new MetaConfig();
		config.setBrokerId(0);
		config.setHostName("127.0.0.1");
		config.setServerPort(freePort());
		config.setDataPath(new File(dir, "data").getAbsolutePath());
		config.setNumPartitions(1);
		config.setUnflushThreshold(0);
		config.setTopics(Arrays.asList("uda"));
		// The broker registers under /meta in the ZooKeeper just started.
		config.setZkConfig(new ZKConfig("/meta", zk, 30000, 30000, 100, true));
		MetaMorphosisBroker broker = new MetaMorphosisBroker(config);
		broker.start();

		System.setProperty("zk", zk);
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("metaq-context.xml");
		try {
			DataService<String> metaq = S.get(String.class);
			Condition topic = Condition.build(null).filter("topic", "uda");
			assertEquals(0, metaq.create(topic, "created"));
			assertEquals(0, metaq.batch(topic, "batched"));
			HashSet<String> bodies = new HashSet<String>();
			// Each poll waits up to 60 s, so a lost message fails the set comparison instead of
			// hanging the test.
			bodies.add(RECEIVED.poll(60, TimeUnit.SECONDS));
			bodies.add(RECEIVED.poll(60, TimeUnit.SECONDS));
			assertEquals(new HashSet<String>(Arrays.asList("created", "batched")), bodies);
		} finally {
			context.close();
			broker.stop();
			zooKeeper.shutdown();
		}
	}
}
