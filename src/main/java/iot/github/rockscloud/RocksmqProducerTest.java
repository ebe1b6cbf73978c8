package iot.github.rockscloud;

import java.util.Date;
import java.util.Properties;

import org.zeromq.ZMQ;

public class RocksmqProducerTest {
	public static void main(String[] args) throws InterruptedException {
		Properties properties= new Properties();
		properties.setProperty("server",System.getProperty("server","192.168.2.165")); //rocksmq server
		properties.setProperty("port","5557"); //rocksmq server-port
		properties.setProperty("topic","test"); //rock-topic
		// Uses the same client id as the consumer test.
		properties.setProperty("clientid","123"); //thread id

		RocksmqProducer rocksmqProducer= new RocksmqProducer(properties);
		while (true){
			// Encoded as UTF-8, as recvString decodes; a new message is sent every 100 ms.
			rocksmqProducer.send(("hello:"+new Date()).getBytes(ZMQ.CHARSET));
			Thread.sleep(100);
		}
	}
}
