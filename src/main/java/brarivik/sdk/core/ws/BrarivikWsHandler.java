/*
 * A Netty inbound handler that runs a WebSocket client over one channel. When the channel becomes
 * active it builds a V13 handshaker for the URI and sends the handshake. The first message that
 * follows is taken as the HTTP handshake response, which completes the handshake and calls
 * onConnected. After that, frames go to the listener, except close frames, which close the
 * channel. Exceptions, channel shutdown and writer-idle events are each turned into listener
 * callbacks, and that shutdown event also follows any close frame.
 */
package brarivik.sdk.core.ws;

import brarivik.sdk.core.common.BrarivikError;
import brarivik.sdk.core.common.BrarivikEvent;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrarivikWsHandler extends SimpleChannelInboundHandler<Object> {

    private BrarivikWsListener listener;
    private WebSocketClientHandshaker handshaker;
    private Logger                    logger                   = LoggerFactory.getLogger(BrarivikWsHandler.class);
    /**
     * The URI used both as the handshake target and to pick its Host header and path.
     */
    private URI host;


    public BrarivikWsHandler(BrarivikWsListener listener,URI uri){
        this.listener = listener;
		this.host = uri;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg)
            throws Exception {
        Channel ch = ctx.channel();
        // Any message that arrives before channelActive has created the handshaker is dropped
        // without being read.
        if (handshaker == null) {
            return;
        }
        if (!handshaker.isHandshakeComplete()) {
            // The cast requires the pipeline to combine the HTTP response into a FullHttpResponse.
            // If the handshake fails, finishHandshake throws, which ends up in exceptionCaught and
            // skips onConnected.
            handshaker.finishHandshake(ch, (FullHttpResponse) msg);
            listener.onConnected(ch);
            return;
        }

        if (msg instanceof WebSocketFrame) {
            WebSocketFrame frame = (WebSocketFrame) msg;
            if (frame instanceof CloseWebSocketFrame) {
                // Closing here fires channelInactive, which reports the close through onWsClose.
                ch.close();
            } else {
                listener.onWsMessage(ch, frame);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Channel ch = ctx.channel();
        logger.warn("exceptionCaught {},session : {} ", ch, cause);
        BrarivikEvent event = new BrarivikEvent(BrarivikError.CONN_EXCEP, BrarivikError.DES_CONN_EXCEP);
        // The channel is left open here, so closing it is the listener's job if it wants to.
        listener.onWsError(ch,event);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
    	DefaultHttpHeaders defaultHttpHeaders = new DefaultHttpHeaders();

        // The arguments are no subprotocol, extensions allowed and no extra headers.
        handshaker = WebSocketClientHandshakerFactory.newHandshaker(host,
                WebSocketVersion.V13, null, true, defaultHttpHeaders);
        Channel channel = ctx.channel();
        logger.debug("channelActive start {}", channel);
        handshaker.handshake(channel);
        logger.debug("handshake: complete {}", channel);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Channel ch = ctx.channel();
        logger.debug("channelInactive :{}", ch);
        // This reports CONN_EXCEP and not CONN_CLOSE, so a listener can only tell a close from an
        // error by which callback it gets.
        BrarivikEvent event = new BrarivikEvent(BrarivikError.CONN_EXCEP, BrarivikError.DES_CONN_EXCEP);
        listener.onWsClose(ch,event);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        Channel ch = ctx.channel();
        logger.debug("userEventTriggered:{},{}",ch,evt);
        // These events come only from an IdleStateHandler placed earlier in the pipeline. Only
        // WRITER_IDLE is acted on, and reader-idle and all-idle events are ignored.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            switch (e.state()) {
                case WRITER_IDLE:
                    listener.onWriteTimeout(ch);
                    break;
                default:
                    break;
            }
        }
    }

}
