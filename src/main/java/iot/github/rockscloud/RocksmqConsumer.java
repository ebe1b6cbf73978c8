/*
 * Subscribes a client to a topic. The constructor registers the client id and topic over a request
 * socket and reads back a port. It then starts a RocksmqExpire heartbeat thread and opens a
 * subscribe socket on that port, filtered by topic plus client id. recvByte and recvString each
 * read one two-frame message. State lives in static fields, so RockmqRegSub, called from the
 * heartbeat thread, reuses the request socket and topic set by the last constructor.
 */
package iot.github.rockscloud;

import java.util.Properties;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class  RocksmqConsumer{
	private Properties properties;
	/**
	 * Static, so all instances share it and a later constructor replaces it.
	 */
	private static ZMQ.Socket _reqsocket;
	private static ZContext	_context;
	private static String _topic;
	private static String _port;
	private static String _server;
	private static String _subtopic;
	private static String _clientid;
	private static ZMQ.Socket _recvsocket;
	private static ZContext _recvcontext;
	
	/**
	 * Re-registers the topic on the shared request socket and exits the process unless the server
	 * answers with a subtopic or subsingletopic status, as the constructor takes.
	 */
	public static void RockmqRegSub(String tid){
		_reqsocket.sendMore(":regtopic".getBytes (ZMQ.CHARSET));
		_reqsocket.sendMore(tid.getBytes (ZMQ.CHARSET));
		_reqsocket.send(_topic.getBytes (ZMQ.CHARSET),0);
		String rep=_reqsocket.recvStr();
		// The second frame is read even when unused, so the whole reply leaves the REQ socket
		// before its next request.
		String rep2=_reqsocket.recvStr();
		if(":subtopic_accessing".equals(rep) || ":subtopic_exsit".equals(rep)
				|| ":subsingletopic_accessing".equals(rep) || ":subsingletopic_exsit".equals(rep)){
			
		}else {
			System.out.println(rep+","+rep2);
			System.exit(0);
		}
	}
	
	public RocksmqConsumer() {
		
	}
	
	public RocksmqConsumer(Properties config){
		this.properties=config;
		_server=(String) this.properties.get("server");
		_port=(String) this.properties.get("port");
		_topic=(String) this.properties.get("topic");
		_clientid=(String) this.properties.get("clientid");
		if (_server.isEmpty() || _port.isEmpty() || _topic.isEmpty() || _clientid.isEmpty()) {
			System.out.println("server:"+_server+","+"port:"+_port+","+"topic:"+_topic+","+"clientid:"+_clientid);
			System.exit(0);
		}
		String threadID=_clientid;
		_context=new ZContext();
		_reqsocket =_context.createSocket(SocketType.REQ);
		_reqsocket.connect("tcp://"+_server+":"+_port);
		_reqsocket.sendMore(":regtopic".getBytes (ZMQ.CHARSET));
		_reqsocket.sendMore(threadID.getBytes (ZMQ.CHARSET));
		_reqsocket.send(_topic.getBytes (ZMQ.CHARSET),0);
		// The reply is a status frame followed by the port the subscribe socket connects to below.
		String rep=_reqsocket.recvStr();
		String rep2=_reqsocket.recvStr();
		if (":subsingletopic_accessing".equals(rep) || ":subsingletopic_exsit".equals(rep)) {
			// With topic "test" and client id "123" the filter becomes "test123".
			_subtopic  = _topic + threadID;
		} else if (":subtopic_accessing".equals(rep) || ":subtopic_exsit".equals(rep)) {
			_subtopic = _topic + threadID;
		} else {
			System.out.println(rep+","+rep2);
			System.exit(0);
		}
		//start heart
		RocksmqExpire rocksmqExpire= new RocksmqExpire(_topic, threadID, _server, _port);
		Thread t0=new Thread(rocksmqExpire);
		t0.start();
		
		_recvcontext = new ZContext();
		_recvsocket = _recvcontext.createSocket(SocketType.SUB);
		_recvsocket.connect("tcp://"+_server+":"+rep2);
		// Subscription matches by prefix, so messages whose first frame only begins with this
		// string, such as "test1234", also arrive.
		_recvsocket.subscribe(_subtopic.getBytes (ZMQ.CHARSET));
	}
	
	public byte[]  recvByte(){
		byte[] empty = new byte[0];
		// Blocks until a message arrives; the first frame carries the matched topic and is
		// discarded, and the second is the payload.
		String topic = _recvsocket.recvStr();
		byte[] data = _recvsocket.recv();
		if (topic != null) {
			return  data;
		} else {
			return  empty;
		}
		
	}
	
	public String recvString(){
		String empty = "";
		String topic = _recvsocket.recvStr();
		byte[] data = _recvsocket.recv();
		if (topic != null) {
			// Decoded with ZMQ.CHARSET, the UTF-8 set the producer encodes with.
			return new String(data, ZMQ.CHARSET);
		} else {
			return  empty;
		}
		
	}
	
}
