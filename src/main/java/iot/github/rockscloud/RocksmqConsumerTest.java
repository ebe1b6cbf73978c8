/*
 * Runs a consumer forever and prints each received message as text. The server comes from the
 * server system property, while port, topic "test" and client id "123" are fixed.
 */
package iot.github.rockscloud;

import java.util.Properties;

public class RocksmqConsumerTest {
	public static void main(String[] args) {
		Properties properties= new Properties();
		properties.setProperty("server",System.getProperty("server","192.168.2.165")); //rocksmq server
		properties.setProperty("port","5557"); //rocksmq server-port
		properties.setProperty("topic","test"); //rock-topic
		properties.setProperty("clientid","123"); //thread id

		RocksmqConsumer rocksmqConsumer=new RocksmqConsumer(properties);
		while (true) {
			System.out.println("recv:" + rocksmqConsumer.recvString());
		}
	}
}
