package iot.github.rockscloud;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

class RocksmqExpire implements Runnable{
	private static String _topic;
	private static String _tid;
	private static String _server;
	private static String _port;
	private static ZMQ.Socket _reqsocket;
	private static ZContext _context;
	public RocksmqExpire(String topic,String tid,String server ,String port){
		_topic=topic;
		_tid=tid;
		_server=server;
		_port=port;
		_context=new ZContext();
		_reqsocket =_context.createSocket(SocketType.REQ);
		// A request lost with a stopped server gets no reply: the wait ends after 5000 ms and the next
		// request may be sent, its reply matched to it.
		_reqsocket.setReceiveTimeOut(5000);
		_reqsocket.setReqRelaxed(true);
		_reqsocket.setReqCorrelate(true);
		_reqsocket.connect("tcp://"+_server+":"+_port);
	}
	@Override
	public void run() {
		String resp;
		// Sends an expire request every 5000 ms for as long as the process runs.
		while(true) {
			_reqsocket.sendMore(":expire".getBytes (ZMQ.CHARSET));
			_reqsocket.sendMore(_tid.getBytes (ZMQ.CHARSET));
			_reqsocket.send(_topic.getBytes (ZMQ.CHARSET),0);
			resp=_reqsocket.recvStr();
			if (":ok".equals(resp)) {
				
			}else {
				// Only ":err" and ":resub" re-register; any other reply except ":ok", or none, is
				// ignored until the next round.
				if (":err".equals(resp) || ":resub".equals(resp)) {
					RocksmqConsumer.RockmqRegSub(_tid);
				}
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
