/*
 * Binds a server socket on a port chosen by the system and gives each connection its own handshake
 * handler. The first message must name a client id registered earlier with its secret and
 * callback. DIGEST-MD5 is then run against that secret. On success the handshake handler is
 * replaced by the dispatcher the callback returned, so later messages go by type to its handle
 * methods. Clients must be registered before they connect. close shuts both the socket and the
 * event loops, which Rpc.connect callers may share.
 */
package org.apache.livy.rsc.rpc;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

/**
 * A netty server on this machine that accepts the registered clients once they have
 * authenticated, and hands their messages to the dispatcher that their callback gives.
 */
public class RpcServer {
  private final SecureRandom random = new SecureRandom();
  /**
   * Keyed by client id. Registering an id again replaces its secret and callback. Unregistering
   * stops new handshakes for that id, but connections that already hold its ClientInfo keep
   * running.
   */
  private final ConcurrentMap<String, ClientInfo> clients = new ConcurrentHashMap<>();
  private final EventLoopGroup group = new NioEventLoopGroup();
  private final String address;
  private final Channel channel;

  public RpcServer() throws IOException, InterruptedException {
    // The reported address is this host's address as the local resolver gives it. bind(0), by
    // contrast, listens on every interface at a port the system picks, and getPort reads that port
    // back.
    this.address = InetAddress.getLocalHost().getHostAddress();
    this.channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel ch) {
            Rpc.addCodec(ch.pipeline());
            // Each connection gets a new handler because the handler keeps that connection's SASL
            // state in its fields.
            ch.pipeline().addLast(new SaslServerHandler());
          }
        }).bind(0).sync().channel();
  }

  public interface ClientCallback {
    /**
     * Called when a registered client connects; gives the dispatcher for its messages.
     */
    RpcDispatcher onNewClient(Rpc client);

    void onSaslComplete(Rpc client);
  }

  public String createSecret() {
    // 32 random bytes encode to a 44-character Base64 string: 11 groups of 4 characters, with one
    // '=' pad because 32 mod 3 = 2.
    byte[] secret = new byte[32];
    random.nextBytes(secret);
    return Base64.getEncoder().encodeToString(secret);
  }

  public void registerClient(String clientId, String secret, ClientCallback callback) {
    clients.put(clientId, new ClientInfo(secret, callback));
  }

  public void unregisterClient(String clientId) {
    clients.remove(clientId);
  }

  public EventLoopGroup getEventLoopGroup() {
    return group;
  }

  public String getAddress() {
    return address;
  }

  public int getPort() {
    return ((InetSocketAddress) channel.localAddress()).getPort();
  }

  public void close() {
    channel.close();
    // shutdownGracefully is not waited on, so the event loops may still be stopping when close
    // returns.
    group.shutdownGracefully();
  }

  private static class ClientInfo {
    final String secret;
    final ClientCallback callback;

    ClientInfo(String secret, ClientCallback callback) {
      this.secret = secret;
      this.callback = callback;
    }
  }

  /**
   * Runs one connection's handshake; an unknown client id or a failed authentication closes it.
   */
  private class SaslServerHandler extends SimpleChannelInboundHandler<Rpc.SaslMessage> {
    private SaslServer sasl;
    private ClientInfo client;
    private Rpc rpc;
    private RpcDispatcher dispatcher;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Rpc.SaslMessage msg) throws Exception {
      // A null SaslServer marks the connection's first message, which is the only one that carries
      // a client id.
      if (sasl == null) {
        client = clients.get(msg.clientId);
        if (client == null) {
          // An unknown or unregistered id closes the channel without a reply. The client's connect
          // then fails through channelInactive.
          ctx.close();
          return;
        }
        sasl = Sasl.createSaslServer(Rpc.SASL_MECHANISM, Rpc.SASL_PROTOCOL, Rpc.SASL_SERVER_NAME,
            null, new Rpc.SaslHandler(msg.clientId, client.secret));
        rpc = new Rpc(ctx.channel());
        // The dispatcher is requested before authentication finishes, so onNewClient runs even for
        // a client whose secret then turns out to be wrong.
        dispatcher = client.callback.onNewClient(rpc);
      }
      byte[] response = sasl.evaluateResponse(msg.payload);
      // The response is sent even on the last step, because for DIGEST-MD5 it carries the server's
      // final proof, which the client checks before it too completes.
      ctx.writeAndFlush(new Rpc.SaslMessage(null, response));
      if (sasl.isComplete()) {
        // The dispatcher is swapped in before onSaslComplete is called, so the dispatcher handles
        // any message read after this one.
        ctx.pipeline().replace(this, "dispatcher", dispatcher);
        client.callback.onSaslComplete(rpc);
      }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      // Any error closes the connection, including evaluateResponse throwing on a wrong secret.
      ctx.close();
    }
  }
}
