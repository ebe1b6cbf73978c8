package iot.github.rockscloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;

/**
 * One producer and one consumer for the whole class: the clients keep their state in static fields.
 * Each test reads past what earlier tests left in the consumer's queue.
 */
class RocksmqClientTests {
	private static final int PORT = 25557;
	private static RocksmqStandInServer server;
	private static RocksmqProducer producer;
	private static RocksmqConsumer consumer;

	@BeforeAll
	static void connect() {
		server = new RocksmqStandInServer("127.0.0.1", PORT);
		server.start();
		Properties properties = new Properties();
		properties.setProperty("server", "127.0.0.1");
		properties.setProperty("port", String.valueOf(PORT));
		properties.setProperty("topic", "test");
		properties.setProperty("clientid", "123");
		consumer = new RocksmqConsumer(properties);
		producer = new RocksmqProducer(properties);
	}

	@AfterAll
	static void stopServer() throws InterruptedException {
		server.stop();
	}

	// Sends every 50 ms while the consumer receives: a subscriber misses what is published before
	// it has connected.
	private static <T> T whileSending(Runnable send, ThrowingSupplier<T> receive) throws InterruptedException {
		ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
		sender.scheduleAtFixedRate(send, 0, 50, TimeUnit.MILLISECONDS);
		try {
			return assertTimeoutPreemptively(Duration.ofSeconds(30), receive);
		} finally {
			sender.shutdown();
			sender.awaitTermination(5, TimeUnit.SECONDS);
		}
	}

	@Test
	void textMessagesArriveInOrder() throws InterruptedException {
		AtomicInteger next = new AtomicInteger();
		// Non-ASCII text: the length frame counts bytes, and the stand-in cuts the payload to it.
		whileSending(() -> producer.send("t\u00ebxt-" + next.getAndIncrement()), () -> {
			String first;
			do {
				first = consumer.recvString();
			} while (!first.startsWith("t\u00ebxt-"));
			int n = Integer.parseInt(first.substring(5));
			for (int i = 1; i <= 5; i++) {
				assertEquals("t\u00ebxt-" + (n + i), consumer.recvString());
			}
			return null;
		});
	}

	@Test
	void bytesArriveUnchanged() throws InterruptedException {
		byte[] payload = { (byte) 0xff, (byte) 0xc3, 0x28, 0, (byte) 0x80, 'x' };
		byte[] got = whileSending(() -> producer.send(payload), () -> {
			byte[] data;
			do {
				data = consumer.recvByte();
			} while (data.length > 0 && data[0] >= 0); // text from other tests starts with ASCII
			return data;
		});
		assertArrayEquals(payload, got);
	}

	@Test
	void heartbeatRegistersAgainWithRestartedServer() throws InterruptedException {
		// The heartbeat request in progress is lost, and the server comes back answering
		// registrations with the single-topic status.
		server.restart(":subsingletopic_");
		whileSending(() -> producer.send("after-restart"), () -> {
			String got;
			do {
				got = consumer.recvString();
			} while (!got.equals("after-restart"));
			return null;
		});
	}

	@Test
	void emptyServerSettingPrintsSettingsAndExits() throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process child = new ProcessBuilder(java, "-Dserver=", "-cp", System.getProperty("java.class.path"),
				RocksmqConsumerTest.class.getName()).redirectErrorStream(true).start();
		try {
			assertTrue(child.waitFor(30, TimeUnit.SECONDS));
			assertEquals("server:,port:5557,topic:test,clientid:123", new String(child.getInputStream().readAllBytes()).trim());
			assertEquals(0, child.exitValue());
		} finally {
			child.destroyForcibly();
		}
	}
}
