/*
 * A Netty pipeline decodes HTTP, aggregates each request and hands it to a fresh StubHandler,
 * whose channelRead0 dispatches by message type. The upgrade request fixes the path for that
 * connection, and the path then selects the framing in onAudio, the replies in onText and the
 * result shape in sendResult. Audio bytes accumulate in the handler: seconds counts the
 * progressive results already sent, and sn numbers every result, the final one included. A request
 * that is neither a known upgrade nor a non-upgrade request to / gets an empty 404, and every HTTP
 * reply closes the connection.
 */
package brarivik.stub;

import com.alibaba.fastjson.JSONObject;

import brarivik.sdk.core.cbb.CbbRes;
import brarivik.sdk.core.cbb.CbbResCn;
import brarivik.sdk.core.cbb.CbbResRt;
import brarivik.sdk.core.cbb.CbbResSt;
import brarivik.sdk.entity.result.LatticeItem;
import brarivik.sdk.entity.result.ResultItem;
import brarivik.sdk.entity.result.ResultWordItem;
import brarivik.sdk.utils.ByteUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身（stub）：语音识别服务的简单替代，仅供本机运行Demo与测试，不是真实服务。
 * 同一端口（默认2232，只监听127.0.0.1）上提供：
 * - 路由：GET /?engine=..&lang=.. 返回RouteResult，proxy_uri指向客户端所用地址的 /pri
 * - /pri：私有化协议，音频帧带8字节头，逐帧以二进制帧确认
 * - /cbb：CBB协议，连接后下发started，裸音频，{"end":true}后返回最后结果并关闭连接
 * - /turing：Turing协议，地址须带签名参数，不回begin确认，裸音频，end后返回最后结果并关闭连接
 * 结果由收到的音频算出（16kHz 16bit 单声道，32字节/ms）：每满1秒一个progressive结果，
 * 每秒一个词，词为该秒的平均绝对振幅；最后结果覆盖全部音频。
 * 启动参数：[端口]
 */
public class BrarivikStubServer {
    private static final Logger logger = LoggerFactory.getLogger(BrarivikStubServer.class);
    public static final int DEF_PORT = 2232;
    private static final int BYTES_PER_SEC = 32000;
    private static final int HEAD_LEN = 8;

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEF_PORT;
        start(port).closeFuture().sync();
    }

    /**
     * 在127.0.0.1上监听，port为0时取空闲端口，返回监听通道
     */
    public static Channel start(int port) throws InterruptedException {
        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(new NioEventLoopGroup(2));
        bootstrap.channel(NioServerSocketChannel.class);
        bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536), new StubHandler());
            }
        });
        Channel channel = bootstrap.bind("127.0.0.1", port).sync().channel();
        logger.info("stub server listening on {}", channel.localAddress());
        return channel;
    }

    public static int port(Channel server) {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    /**
     * 每个连接一个实例，保存该会话收到的全部音频
     */
    private static class StubHandler extends SimpleChannelInboundHandler<Object> {
        private WebSocketServerHandshaker handshaker;
        private String path;
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        private int seconds;
        private int sn;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof FullHttpRequest) {
                onHttp(ctx, (FullHttpRequest) msg);
            } else if (msg instanceof CloseWebSocketFrame) {
                handshaker.close(ctx.channel(), ((CloseWebSocketFrame) msg).retain());
            } else if (msg instanceof BinaryWebSocketFrame) {
                onAudio(ctx, ((BinaryWebSocketFrame) msg).content());
            } else if (msg instanceof TextWebSocketFrame) {
                onText(ctx, ((TextWebSocketFrame) msg).text());
            }
        }

        private void onHttp(ChannelHandlerContext ctx, FullHttpRequest req) {
            QueryStringDecoder query = new QueryStringDecoder(req.uri());
            String host = req.headers().get(HttpHeaderNames.HOST);
            path = query.path();
            boolean known = "/pri".equals(path) || "/cbb".equals(path)
                    || ("/turing".equals(path) && query.parameters().containsKey("signature"));
            if (known && req.headers().contains(HttpHeaderNames.UPGRADE)) {
                handshaker = new WebSocketServerHandshakerFactory("ws://" + host + req.uri(), null, false)
                        .newHandshaker(req);
                if (handshaker == null) {
                    WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
                    return;
                }
                logger.info("{} session from {}", path, ctx.channel().remoteAddress());
                handshaker.handshake(ctx.channel(), req).addListener((ChannelFutureListener) future -> {
                    if (future.isSuccess() && "/cbb".equals(path)) {
                        send(ctx, new JSONObject().fluentPut("action", "started")
                                .fluentPut("sid", UUID.randomUUID().toString()));
                    }
                });
                return;
            }
            HttpResponseStatus status = HttpResponseStatus.NOT_FOUND;
            String body = "";
            if ("/".equals(path) && !req.headers().contains(HttpHeaderNames.UPGRADE)) {
                // 路由：指向客户端所用的地址，引擎与语种原样带上
                status = HttpResponseStatus.OK;
                body = new JSONObject().fluentPut("ok", 0).fluentPut("proxy_identity",
                        new JSONObject().fluentPut("proxy_uri", "ws://" + host + "/pri?" + query.rawQuery()))
                        .toJSONString();
            }
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
            res.headers().set(HttpHeaderNames.CONTENT_LENGTH, res.content().readableBytes());
            ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
        }

        private void onAudio(ChannelHandlerContext ctx, ByteBuf buf) {
            if ("/pri".equals(path)) {
                // 8字节头：0-3为帧序号，确认帧在4-7返回同一序号
                byte[] ack = new byte[HEAD_LEN];
                ByteUtils.int2byte(ack, 4, buf.readInt(), false);
                buf.skipBytes(HEAD_LEN - 4);
                ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(ack)));
            }
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            audio.write(data, 0, data.length);
            while (audio.size() / BYTES_PER_SEC > seconds) {
                seconds++;
                sendResult(ctx, seconds * BYTES_PER_SEC, false);
            }
        }

        private void onText(ChannelHandlerContext ctx, String text) {
            JSONObject msg = JSONObject.parseObject(text);
            String action = msg.getString("action");
            if ("begin".equals(action) && !"/turing".equals(path)) {
                JSONObject context = new JSONObject().fluentPut("session_id", UUID.randomUUID().toString());
                send(ctx, new JSONObject().fluentPut("action", "begin").fluentPut("code", 0)
                        .fluentPut("content", new JSONObject().fluentPut("session_context", context)));
            } else if ("query".equals(action)) {
                send(ctx, new JSONObject().fluentPut("action", "query").fluentPut("code", 0));
            } else if ("end".equals(action) || msg.getBooleanValue("end")) {
                logger.info("{} end, {} bytes of audio", path, audio.size());
                sendResult(ctx, audio.size(), true);
                if (!"/pri".equals(path)) {
                    ctx.writeAndFlush(new CloseWebSocketFrame()).addListener(ChannelFutureListener.CLOSE);
                }
            }
        }

        /**
         * 覆盖前bytes字节音频的结果：CBB为seg_id格式，其余为带lattice的result指令
         */
        private void sendResult(ChannelHandlerContext ctx, int bytes, boolean last) {
            byte[] pcm = audio.toByteArray();
            ResultItem[] ws = new ResultItem[(bytes + BYTES_PER_SEC - 1) / BYTES_PER_SEC];
            for (int i = 0; i < ws.length; i++) {
                int begin = i * BYTES_PER_SEC;
                int end = Math.min(begin + BYTES_PER_SEC, bytes);
                long sum = 0;
                for (int pos = begin; pos + 1 < end; pos += 2) {
                    sum += Math.abs((short) ByteUtils.byte2Short(pcm, pos, true));
                }
                ResultWordItem word = new ResultWordItem();
                word.setW(String.valueOf(sum / Math.max(1, (end - begin) / 2)));
                word.setId(i + 1);
                ws[i] = new ResultItem();
                ws[i].setBg(begin / 32);
                ws[i].setCw(new ResultWordItem[]{word});
            }
            sn++;
            if ("/cbb".equals(path)) {
                CbbRes res = new CbbRes();
                res.seg_id = sn;
                res.ls = last;
                res.cn = new CbbResCn();
                res.cn.st = new CbbResSt();
                res.cn.st.ed = bytes / 32;
                res.cn.st.type = last ? 0 : 1;
                res.cn.st.rt = new CbbResRt[]{new CbbResRt()};
                res.cn.st.rt[0].ws = ws;
                send(ctx, res);
                return;
            }
            LatticeItem lattice = new LatticeItem().setBg(0).setEd(bytes / 32).setSn(sn).setLs(last)
                    .setMsgtype(last ? "sentence" : "progressive").setWs(ws);
            lattice.setPk_ls(last);
            send(ctx, new JSONObject().fluentPut("action", "result").fluentPut("code", 0).fluentPut("content", lattice));
        }

        private void send(ChannelHandlerContext ctx, Object msg) {
            ctx.writeAndFlush(new TextWebSocketFrame(JSONObject.toJSONString(msg)));
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.warn("{} error: {}", path, cause.toString());
            ctx.close();
        }
    }
}
