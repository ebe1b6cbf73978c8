/*
 * Publishes messages to a topic. The constructor asks the server over a request socket for a send
 * port and exits unless the reply status is ":serverport". It then connects a push socket to that
 * port. Each send writes four frames: the command, the topic, the payload length in bytes as
 * decimal text, and the payload.
 */
package iot.github.rockscloud;

import java.util.Properties;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class RocksmqProducer {
	private Properties properties;
	/**
	 * Static, so all producers share one set of sockets and the last constructor's topic.
	 */
	private static ZMQ.Socket _reqsocket;
	private static ZContext	_context;
	private static String _topic;
	private static String _port;
	private static String _server;
	private static String _sendserver;
	private static String _clientid;
	private static ZMQ.Socket _sendsocket;
	private static ZContext _sendcontext;

	
	public RocksmqProducer(Properties config){
		this.properties=config;
		_server=(String) this.properties.get("server");
		_port=(String) this.properties.get("port");
		_topic=(String) this.properties.get("topic");
		_clientid=(String) this.properties.get("clientid");
		if (_server.isEmpty() || _port.isEmpty() || _topic.isEmpty() || _clientid.isEmpty()) {
			System.out.println("server:" + _server + "," + "port:" + _port + "," + "topic:" + _topic + "," + "clientid:" + _clientid);
			System.exit(0);
		}
		String threadID=_clientid;
		_context=new ZContext();
		_reqsocket =_context.createSocket(SocketType.REQ);
		_reqsocket.connect("tcp://"+_server+":"+_port);
		_reqsocket.sendMore(":serverport".getBytes (ZMQ.CHARSET));
		_reqsocket.sendMore(threadID.getBytes (ZMQ.CHARSET));
		_reqsocket.send("JAVA-PRJ".getBytes (ZMQ.CHARSET),0);
		// The reply is a status frame followed by the port number for the push socket.
		String rep=_reqsocket.recvStr();
		String sendport=_reqsocket.recvStr();
		if(":serverport".equals(rep)){
			_sendserver="tcp://"+_server+":"+sendport;
		}else {
			System.out.println(rep+","+sendport);
			System.exit(0);
		}
		_sendcontext=new ZContext();
		_sendsocket=_sendcontext.createSocket(SocketType.PUSH);
		_sendsocket.connect(_sendserver);
}
	
	public void send(String data){
		byte[] payload=data.getBytes (ZMQ.CHARSET);
		// Counts encoded bytes, not characters: "hé" gives 3 bytes, so the frame holds "3".
		String len=payload.length+"";
		_sendsocket.sendMore(":producersend".getBytes (ZMQ.CHARSET));
		_sendsocket.sendMore(_topic.getBytes (ZMQ.CHARSET));
		_sendsocket.sendMore(len.getBytes (ZMQ.CHARSET));
		// Flag 0 ends the multipart message, so the four frames go out together.
		_sendsocket.send(payload,0);
	}

	public void send(byte[] data){
		String len=data.length+"";
		_sendsocket.sendMore(":producersend".getBytes (ZMQ.CHARSET));
		_sendsocket.sendMore(_topic.getBytes (ZMQ.CHARSET));
		_sendsocket.sendMore(len.getBytes (ZMQ.CHARSET));
		_sendsocket.send(data,0);
	}
}
