package brarivik.sdk.core.ws;

import brarivik.sdk.core.common.BrarivikEvent;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

/**
 * Callbacks from BrarivikWsHandler, called on the channel's event loop thread, so blocking here
 * stalls that channel.
 */
public interface BrarivikWsListener {
	
	public void onConnected(Channel channel);
	
    /**
     * Receives every frame after the handshake except close frames.
     */
    public void onWsMessage(Channel channel,WebSocketFrame frame);
    
    public void onWsError(Channel channel,BrarivikEvent event);

    public void onWsClose(Channel channel,BrarivikEvent event);
    
    public void onWriteTimeout(Channel channel);

}
