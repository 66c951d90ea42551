/*
 * Drives one websocket session with a Brarivik host over Netty, using the host-specific
 * IBrarivikBiz protocol chosen in the constructor. connect gets a route, opens the channel with up
 * to CONN_TRY_MAX attempts and waits for the handshake, then sends the begin message and waits for
 * its ack before entering WRITE. Callers then push audio or text, and finish with sendEndAction,
 * which blocks until the last result arrives, a query fails, or teardown happens. Incoming frames
 * reach onWsMessage, which updates state and sessionId and signals the shared waitEvent that each
 * blocking call waits on. closeChannle tears everything down, resets to IDLE and releases any
 * waiter.
 */
package brarivik.sdk.core;

import com.alibaba.fastjson.JSONObject;

import brarivik.sdk.BrarivikListener;
import brarivik.sdk.BrarivikRequest;
import brarivik.sdk.core.common.BrarivikError;
import brarivik.sdk.core.common.BrarivikEvent;
import brarivik.sdk.core.common.BrarivikHostEnv;
import brarivik.sdk.core.ws.ActionResult;
import brarivik.sdk.core.ws.ActionType;
import brarivik.sdk.core.ws.BrarivikWsHandler;
import brarivik.sdk.core.ws.BrarivikWsListener;
import brarivik.sdk.utils.ManualResetEvent;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrarivikSession implements BrarivikWsListener {
	
	protected static Logger logger = LoggerFactory.getLogger(BrarivikSession.class);
	/**
	 * Writer-idle time given to IdleStateHandler, so 15000 ms without an outbound write counts as
	 * a write timeout.
	 */
	private final static int IDLE_TIME_OUT = 1000 * 15;
	/**
	 * Used when the route URI has no explicit port, where getPort() returns -1.
	 */
	private final static int DEF_PORT = 80;
	private final static int NETTY_THREAD_NUM = 2; 
	private static final int CONN_TRY_MAX = 3;
	
	protected BrarivikListener brarivikListener;
	protected BrarivikRequest request;
	protected BrarivikHostEnv hostEnv;

	/**
	 * IDLE before connect and after teardown, BEGIN while connecting and awaiting the begin ack,
	 * WRITE once data may be sent, END after the end message until results finish.
	 */
	private enum ClientState {
		IDLE, BEGIN, WRITE, END
	};

	/**
	 * 不同交互环境下的业务协议
	 */
	public interface IBrarivikBiz {
		/**
		 * A null route makes connect fail and return to IDLE before any connection is made.
		 */
		URI getRoute(BrarivikHostEnv host, BrarivikRequest req);

		String getBeginMsg(BrarivikRequest req);

		byte[] getDataMsg(byte[] data, int offset, int len);

		/**
		 * A null query message makes onWriteTimeout do nothing.
		 */
		String getQueryMsg();

		String getEndMsg();

		ActionResult convertResult(WebSocketFrame frame);

		/**
		 * When false, sendBeginAction enters WRITE right after sending begin without waiting.
		 */
		boolean isNeedBeginAck();

		/**
		 * True for a result releases the wait in sendEndAction.
		 */
		boolean isLast(String content);

		/**
		 * Null means no ack is written for that result.
		 */
		String getResAck(String content);
	}

	private Channel channel;//收发数据实际使用的通道
	private NioEventLoopGroup workGroup;//netty中的执行线程进程组
	private IBrarivikBiz brarivikBiz;
	
	private ClientState state = ClientState.IDLE;
	/**
	 * Single shared signal; each blocking phase resets it first, and it is set by the handshake,
	 * the begin ack, the last result, a failed query or teardown.
	 */
	private ManualResetEvent waitEvent = new ManualResetEvent(false);
	/**
	 * Stays empty until a begin ack supplies an id, and is cleared again on teardown.
	 */
	private String sessionId = "";
	
	/**
	 * 构造函数
	 * @param host：交互环境
	 * @param listener：回调接口
	 */
	public BrarivikSession(BrarivikHostEnv host,BrarivikListener listener){ 
		brarivikListener = listener;
		hostEnv = host;
		// Any host type other than CBB_PUB and TURING_PRI uses BrarivikBizPri.
		if(host.getType()==BrarivikHostEnv.HostType.CBB_PUB){
			brarivikBiz = new BrarivikBizCbb();
		}else if(host.getType()==BrarivikHostEnv.HostType.TURING_PRI){	
			brarivikBiz = new BrarivikBizTuring();		
		}else{
			brarivikBiz = new BrarivikBizPri();
		}
	}
	
	/**
	 * 连接并发送开始指令
	 * @param req：开始的请求参数
	 * @return 是否成功
	 */
	public synchronized boolean connect(BrarivikRequest req) {
		// Leaving IDLE first lets checkAndSendData accept the begin message and keeps closeChannle
		// from returning early if connecting fails.
		setState(ClientState.BEGIN);
		request = req;
		URI uri = brarivikBiz.getRoute(hostEnv, req);
		if(null==uri){
			logger.info("get rount failed.");
			setState(ClientState.IDLE);
			return false;
		}
		logger.info("connect start ,uri is {}",uri);
		boolean ret = doConnect(hostEnv.getTimeout(),uri);//发起连接
		if(!ret){
			logger.info("connect failed");
			// Besides closing, this shuts down the worker group that doConnect created.
			closeChannle("CONNNECT_FAILED");
			return ret;
		}
		//开始会话，发送begin指令
		ret = sendBeginAction(req);
		if(!ret){
			logger.info("sendBeginAction failed");
			closeChannle("SEND_BEGIN_FAILD");
			return ret;
		}
		return ret;
	}
	
	/**
	 * 发送结束指令
	 * @return 是否发送成功
	 */
	public synchronized boolean sendEndAction(){
		// Ending is only allowed once begin succeeded; otherwise nothing is sent.
		if(state != ClientState.WRITE){
			logger.info("sendEndAction error state: {}", state);
			return false;
		}
		setState( ClientState.END);
		// Reset before sending so an earlier signal from the begin phase cannot let the wait
		// return at once.
		waitEvent.reset();
		String msg = brarivikBiz.getEndMsg();
		logger.info("sendEndAction --1-- {}",msg);
		boolean ret = checkAndSendData(msg); //发送end指令
		if(ret){
			// No timeout: this returns only when onWsMessage sees the last result or a failed
			// query, or closeChannle runs on error or close.
			waitEvent.waitOne();
			logger.info("sendEndAction --2--wait finish.");
			brarivikListener.onSessionClose(new BrarivikEvent(BrarivikError.OK));
		}
		// The channel is closed whether or not the end message went out; onSessionClose with OK is
		// reported only if it did.
		closeChannle("SESSION_END");
		return ret;
	}

	/**
	 * 发送文本消息
	 */
	public synchronized boolean sendMessage(String msg){
		return checkAndSendData(msg);
	}
	
	
	/**
	 * 发送音频数据
	 * @param data：原始数据
	 * @param offset：偏移
	 * @param len：数据长度
	 * @return 是否发送成功
	 */
	public synchronized boolean sendData(byte[] data, int offset, int len){
		byte[] buffer = brarivikBiz.getDataMsg(data, offset, len);
		return checkAndSendData(buffer);
	}
	

	/**
	 * 关闭连接通道
	 * @param reason 原因描述
	 */
	public void closeChannle(String reason){
		// A second call is a no-op once the session is IDLE.
		if(ClientState.IDLE==state)return;
		logger.info("closeChannle channel={},reason={}",channel,reason);
		if (channel != null) {
			// Clearing the field before closing makes the resulting onWsClose or onWsError fail
			// the channel comparison and be ignored.
			Channel old = channel;
			channel = null;
			old.close();
		}
		if (workGroup != null) {
			workGroup.shutdownGracefully();
		}
		setState(ClientState.IDLE);
		sessionId = "";
		// This wakes any thread blocked in connect or sendEndAction after teardown, so a woken
		// connect sees IDLE.
		waitEvent.set();
	}

	@Override
	public void onWriteTimeout(Channel ch) {
		String msg = brarivikBiz.getQueryMsg();
		if(null!=msg){
			// During END the query is sent as a keep-alive while results are awaited; in any other
			// state an idle writer closes the channel.
			if(state!=ClientState.END){
				logger.warn("onWriteTimeout force close,{}",state);
				ch.close();
			}else{
				logger.info("onWriteTimeout send query {}",msg);
				checkAndSendData(msg);
			}
		}
	}

	@Override
	public void onConnected(Channel ch) {
		// Releases the wait in doConnect once the handshake completes.
		waitEvent.set();
		logger.info("{} onConnected",request.getTrackId());
	}

	@Override
	public void onWsMessage( Channel ch, WebSocketFrame message) {
		ActionResult res = brarivikBiz.convertResult(message);
		if(null==res){
			return;
		}
		if(ActionType.BEGIN.equals(res.action) || ActionType.CBB_STARTED.equals(res.action)){
			logger.info("BEGIN ack:{}",res);
			// CBB的started消息内容即为session_id
			sessionId = ActionType.CBB_STARTED.equals(res.action) ? res.content : parseSessionId(res.content);
			// A nonzero code leaves the state at BEGIN, so sendBeginAction sees no WRITE and
			// reports failure.
			if (res.code == 0) {
				setState(ClientState.WRITE);
			}
			waitEvent.set();
		}else if(ActionType.END.equals(res.action)){
			//end ack暂时没有回调消息
			logger.info("END ack:{}",res);
		}else if(ActionType.RESULT.equals(res.action)){
			//构建请求结果内容，并转交给HiseeListner
			BrarivikEvent event = buildBrarivikEvent(res);
			// Any ack is written before the listener is called with the result.
			String msg = brarivikBiz.getResAck(res.content);
			if(null!=msg){
				logger.info("write res_ack:{}",msg);
				checkAndSendData(msg);
			}
			brarivikListener.onSessionMessage(event);
			if(brarivikBiz.isLast(res.content)){
				waitEvent.set();
			}
		}else if(ActionType.QUERY.equals(res.action)){
			logger.info("QUERY ack:{}",res);
			// A nonzero query code also ends the wait in sendEndAction.
			if(res.code!=0){
				waitEvent.set();
			}
		}
	}
	
	/**
	 * 解析请求返回数据，获取session_id
	 * @param content 返回数据
	 * @return session_id
	 */
	private String parseSessionId(String content) {
		// Any failure, including a missing session_context object, falls through to the catch and
		// yields an empty id.
		try{
			JSONObject obj = JSONObject.parseObject(content);
			JSONObject sub = obj.getJSONObject("session_context");
			String ret = sub.getString("session_id");
			logger.info("parseSessionId ret:{}",ret);
			return ret;
		}catch(Exception e){
			logger.info("parseSessionId error:{},org:{}",e.getMessage(),content);
			return "";
		}
	}

	@Override
	public void onWsError(Channel ch, BrarivikEvent event) {
		// Events for a channel other than the current one, including any after closeChannle
		// cleared it, are ignored.
		if(!ch.equals(channel)){
			logger.info("onWsError no deal, {}",ch);
			return;
		}
		logger.error("onWsError :{}",event);
		// Teardown runs before the listener call, so the listener sees an IDLE session.
		closeChannle("WS_ERROR");
		brarivikListener.onSessionError(event);
	}
	
	@Override
	public void onWsClose(Channel ch, BrarivikEvent event) {
		if(!ch.equals(channel)){
			logger.info("onWsClose no deal, {}",ch);
			return;
		}
		logger.info("onWsClose:{}",event);
		closeChannle("WS_PASSIVE_CLOSE");
		brarivikListener.onSessionClose(event);
	}
		
	public String getSessionId(){
		return sessionId;
	}

	/**
	 * 执行连接函数。按CONN_TRY_MAX尝试建连
	 * @param timeout 连接超时
	 * @param uri 路由地址
	 * @return 是否连接成功
	 */
	private boolean doConnect(int timeout,URI uri) {
		// Reset so the handshake wait below blocks until onConnected or closeChannle sets it.
		waitEvent.reset();
		
		Bootstrap bootstrap = new Bootstrap();
		// A new group per connect; closeChannle shuts it down.
		workGroup = new NioEventLoopGroup(NETTY_THREAD_NUM);
		logger.info("create workGroup {}",workGroup);
		bootstrap.group(workGroup);
		bootstrap.channel(NioSocketChannel.class);
		bootstrap.option(ChannelOption.TCP_NODELAY, true);
		bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeout);
		bootstrap.handler(new ChannelInitializer<SocketChannel>() {
		    @Override
		    public void initChannel(SocketChannel ch) {
		        ChannelPipeline pipeline = ch.pipeline();
		        pipeline.addLast(new IdleStateHandler(0L, IDLE_TIME_OUT, 0L, TimeUnit.MILLISECONDS));//写超时15s
		        pipeline.addLast("http-codec", new HttpClientCodec());
		        // Aggregates the HTTP handshake response into one message of up to 65535 bytes.
		        pipeline.addLast("aggregator", new HttpObjectAggregator(65535));
		        pipeline.addLast(WebSocketClientCompressionHandler.INSTANCE);
		        // 每次连接尝试新建处理器，它不是@Sharable，重试时不能重复添加
		        pipeline.addLast("ws-handler", new BrarivikWsHandler(BrarivikSession.this,uri));//自定义websocket逻辑处理器
		    }
		});
		int port = uri.getPort();
		if(port<0){
			port = DEF_PORT;
		}
		for(int i=1;i<=CONN_TRY_MAX;i++){
			try {
				logger.info("connect --1--... try:{}",i);
				// await() returns once the attempt succeeds or fails, bounded by
				// CONNECT_TIMEOUT_MILLIS, so three failed attempts can take about three times the
				// timeout.
				ChannelFuture future = bootstrap.connect(uri.getHost(), port).await();
				if(future.isSuccess()) {
					channel = future.channel();
					break;
				}
			} catch (Exception e) {
				channel = null;
				logger.error("", e);
			}
		}
		if(channel!=null){
			// If a failure path calls closeChannle instead of onConnected, the wait still ends
			// with the state set to IDLE.
			waitEvent.waitOne();//等待握手完成
			// 握手被拒绝时closeChannle已将状态置为IDLE
			if(state==ClientState.IDLE){
				logger.info("connect --4-- handshark failed.");
				return false;
			}
			logger.info("connect --2-- handshark ok.");
			return true;
		}else{
			logger.info("connect --3-- failed.");
			return false;
		}
	}

	private boolean sendBeginAction(BrarivikRequest req) {
		// Reset so the wait below lasts until the begin ack or teardown.
		waitEvent.reset();
		//发送开始指令
		String msg = brarivikBiz.getBeginMsg(req);
		if(null!=msg){
			logger.info("begin --1--send:{}",msg);
			checkAndSendData(msg);
		}
		boolean isNeedWait = brarivikBiz.isNeedBeginAck();
		if(isNeedWait){
			// CBB的started可能在reset之前就已到达并置为WRITE，此时不再等待
			if(state!=ClientState.WRITE){
				waitEvent.waitOne();//等待开始指令完成
			}
			logger.info("begin --2--wait finish. {}",state);
			if (state != ClientState.WRITE) {
				return false;
			}
		}else{
			// 无begin确认的协议发送begin后即可写入
			setState(ClientState.WRITE);
		}
		return true;
	}

	/**检测连接，并发送数据
	 * @param msg：待发送消息.byte[]或string
	 * @return 是否发送成功
	 */
	private boolean checkAndSendData(Object msg) {
		// Sending is allowed in BEGIN, WRITE and END.
		// closeChannle可能在其他线程将channel置空，故取一次到局部变量
		Channel ch = channel;
		// A true result means the frame was handed to Netty's asynchronous writeAndFlush, not that
		// it was delivered.
		if (state == ClientState.IDLE || null == ch) {
			logger.info("send data error: channel NULL or IDLE");
			return false;
		}
		if(msg instanceof byte[]){
			byte[] byteArray = (byte[])msg;
			// The bytes are copied into a new buffer, so the caller's array can be reused after
			// the call.
			ch.writeAndFlush(new BinaryWebSocketFrame(Unpooled.copiedBuffer(byteArray)));
		}else if(msg instanceof String){
			ch.writeAndFlush(new TextWebSocketFrame(msg.toString()));
		}
		return true;
	}

	/**
	 * Returns null only for null input; otherwise the code is always OK and the current sessionId
	 * is attached.
	 */
	private BrarivikEvent buildBrarivikEvent(ActionResult event){
		BrarivikEvent ret = null;
		if(null!=event){
			ret = new BrarivikEvent();
			ret.setContent(event.content);
			ret.setSessionId(sessionId);
			ret.setCode(BrarivikError.OK);
		}
		return ret;
	}
	
	private void setState(ClientState newState){
		logger.info("state: {} ==> {}",state,newState);
		state = newState;
	}
}
