/*
 * Stand-in for the message server that the library talks to: the real server is not part of this
 * project. It answers the client's requests on a ROUTER socket (request port), takes producer
 * messages on a PULL socket (request port + 1) and publishes them to the registered client ids on
 * a PUB socket (request port + 2), so a restart on the same request port keeps all three ports.
 */
package iot.github.rockscloud;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

public class RocksmqStandInServer implements Runnable {
	private final Map<String, Set<String>> _registered = new HashMap<>();
	private final String _host;
	private final int _port;
	private volatile boolean _running = true;
	private volatile boolean _restarting;
	private volatile String _subStatus = ":subtopic_";
	private Thread _thread;

	public RocksmqStandInServer(String host, int port) {
		_host = host;
		_port = port;
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5557;
		System.out.println("rocksmq stand-in server on port " + port);
		new RocksmqStandInServer("*", port).run();
	}

	public void start() {
		_thread = new Thread(this);
		_thread.start();
	}

	// Acts as a restart that keeps the connections: the next request is lost, the registrations are
	// forgotten, and later registrations are answered with subStatus (":subtopic_" or
	// ":subsingletopic_").
	public void restart(String subStatus) {
		_subStatus = subStatus;
		_restarting = true;
	}

	public void stop() throws InterruptedException {
		_running = false;
		_thread.join();
	}

	@Override
	public void run() {
		try (ZContext context = new ZContext()) {
			ZMQ.Socket router = context.createSocket(SocketType.ROUTER);
			ZMQ.Socket pull = context.createSocket(SocketType.PULL);
			ZMQ.Socket pub = context.createSocket(SocketType.PUB);
			router.bind("tcp://" + _host + ":" + _port);
			pull.bind("tcp://" + _host + ":" + (_port + 1));
			pub.bind("tcp://" + _host + ":" + (_port + 2));
			ZMQ.Poller poller = context.createPoller(2);
			poller.register(router, ZMQ.Poller.POLLIN);
			poller.register(pull, ZMQ.Poller.POLLIN);
			while (_running) {
				poller.poll(100);
				if (_restarting) {
					_registered.clear();
				}
				if (poller.pollin(0)) {
					ZMsg request = ZMsg.recvMsg(router);
					if (_restarting) {
						_restarting = false;
						_registered.clear();
					} else {
						answer(request).send(router);
					}
				}
				if (poller.pollin(1)) {
					// Frames: ":producersend", topic, length, payload; the payload is cut to the length.
					ZMsg msg = ZMsg.recvMsg(pull);
					msg.pop();
					String topic = msg.popString();
					int length = Integer.parseInt(msg.popString());
					byte[] payload = Arrays.copyOf(msg.pop().getData(), length);
					for (String clientid : _registered.getOrDefault(topic, Set.of())) {
						pub.sendMore((topic + clientid).getBytes(ZMQ.CHARSET));
						pub.send(payload, 0);
					}
				}
			}
		}
	}

	// Frames: the envelope up to an empty frame, which the reply repeats, then command, client id,
	// and the client tag or the topic.
	private ZMsg answer(ZMsg request) {
		ZMsg reply = new ZMsg();
		while (request.peek().size() > 0) {
			reply.add(request.pop());
		}
		reply.add(request.pop());
		String command = request.popString();
		String clientid = request.popString();
		String topic = request.popString();
		switch (command) {
		case ":serverport":
			reply.addString(":serverport");
			reply.addString(String.valueOf(_port + 1));
			break;
		case ":regtopic":
			boolean added = _registered.computeIfAbsent(topic, t -> new LinkedHashSet<>()).add(clientid);
			reply.addString(_subStatus + (added ? "accessing" : "exsit"));
			reply.addString(String.valueOf(_port + 2));
			break;
		case ":expire":
			reply.addString(_registered.getOrDefault(topic, Set.of()).contains(clientid) ? ":ok" : ":resub");
			break;
		default:
			reply.addString(":err");
		}
		return reply;
	}
}
