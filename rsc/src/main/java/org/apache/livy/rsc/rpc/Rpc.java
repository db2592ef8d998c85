/*
 * Builds the client side of a connection, plus the pieces both sides share: the object codec, the
 * handshake message and the callback handler that supplies credentials. connect opens a netty
 * channel and sends a first message carrying only the client id and an empty payload. It then
 * answers each server challenge until SASL completes. At that point the handshake handler removes
 * itself, and the waiting caller gets an Rpc over the same channel. After that, send writes any
 * serializable object for the peer's codec to decode.
 */
package org.apache.livy.rsc.rpc;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.util.concurrent.Promise;

import java.io.Serializable;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * One authenticated connection. Messages cross it as serialized Java objects. A client first
 * names its client id, then authenticates with SASL DIGEST-MD5, the client id as user and the
 * secret as password.
 */
public class Rpc {
  /**
   * These constants must match on both sides, since RpcServer passes the same three to
   * createSaslServer.
   */
  static final String SASL_MECHANISM = "DIGEST-MD5";
  static final String SASL_PROTOCOL = "rsc";
  static final String SASL_SERVER_NAME = "rsc";

  private final Channel channel;

  Rpc(Channel channel) {
    this.channel = channel;
  }

  public Channel getChannel() {
    return channel;
  }

  public ChannelFuture send(Object msg) {
    return channel.writeAndFlush(msg);
  }

  public void close() {
    channel.close();
  }

  /**
   * Connects to an RpcServer as clientId and returns once the server has accepted the secret.
   */
  public static Rpc connect(EventLoopGroup group, String host, int port, String clientId,
      String secret) throws Exception {
    // The handler answers the client's callbacks with clientId as the name and secret as the
    // password. The null properties leave the mechanism's defaults in place.
    final SaslClient sasl = Sasl.createSaslClient(new String[] { SASL_MECHANISM }, null,
        SASL_PROTOCOL, SASL_SERVER_NAME, null, new SaslHandler(clientId, secret));
    // The handler below completes this promise on the event loop. connect blocks on it at the end,
    // so the caller returns only after SASL completes, or else receives the error that ended the
    // handshake.
    final Promise<Rpc> result = group.next().newPromise();
    Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
        .handler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel ch) {
            // The codec goes in first so that this handler sees decoded SaslMessage objects.
            // Decoded objects of any other type are passed on to later handlers untouched.
            addCodec(ch.pipeline());
            ch.pipeline().addLast(new SimpleChannelInboundHandler<SaslMessage>() {
              @Override
              protected void channelRead0(ChannelHandlerContext ctx, SaslMessage msg)
                  throws Exception {
                // Each server message is a challenge. The reply goes back without a client id,
                // because only the first message names it.
                byte[] response = sasl.evaluateChallenge(msg.payload);
                if (sasl.isComplete()) {
                  // The handshake handler is removed before the promise completes, so later
                  // decoded messages go to whatever handlers follow the codec.
                  ctx.pipeline().remove(this);
                  result.trySuccess(new Rpc(ctx.channel()));
                } else {
                  ctx.writeAndFlush(new SaslMessage(null, response));
                }
              }

              @Override
              public void channelInactive(ChannelHandlerContext ctx) {
                // tryFailure does nothing once the promise has succeeded, so closing the channel
                // after authentication does not change the result.
                result.tryFailure(new SaslException("Connection closed before authentication."));
              }

              @Override
              public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                result.tryFailure(cause);
                ctx.close();
              }
            });
          }
        }).connect(host, port).sync().channel();
    // This message starts the handshake: the server looks up clientId, creates its SaslServer and
    // sends back the first challenge. DIGEST-MD5 has no initial client response, which is why the
    // payload is empty.
    channel.writeAndFlush(new SaslMessage(clientId, new byte[0]));
    // Promise.get waits until the handshake ends. A failure is thrown as an ExecutionException
    // wrapping its cause, as RpcServerTest expects.
    return result.get();
  }

  @SuppressWarnings("deprecation")
  static void addCodec(ChannelPipeline pipeline) {
    // The decoder resolves classes with this class's loader and no cache. Every message type must
    // therefore be Serializable and visible to that loader, and both ends must add this same pair.
    pipeline.addLast(new ObjectEncoder(),
        new ObjectDecoder(ClassResolvers.cacheDisabled(Rpc.class.getClassLoader())));
  }

  /**
   * A step of the handshake; the client id is set only on the client's first message.
   */
  static class SaslMessage implements Serializable {
    /**
     * Null on every message after the client's first, and on every message the server sends.
     */
    final String clientId;
    final byte[] payload;

    SaslMessage(String clientId, byte[] payload) {
      this.clientId = clientId;
      this.payload = payload;
    }
  }

  /**
   * Answers the SASL callbacks of both sides with one client's id and secret.
   */
  static class SaslHandler implements CallbackHandler {
    private final String clientId;
    private final String secret;

    SaslHandler(String clientId, String secret) {
      this.clientId = clientId;
      this.secret = secret;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
      for (Callback cb : callbacks) {
        // The client's SaslClient and the server's SaslServer both call this: the client asks for
        // name and password, and the server asks for the named user's password, the realm and the
        // authorization check.
        if (cb instanceof NameCallback) {
          ((NameCallback) cb).setName(clientId);
        } else if (cb instanceof PasswordCallback) {
          ((PasswordCallback) cb).setPassword(secret.toCharArray());
        } else if (cb instanceof RealmCallback) {
          RealmCallback rc = (RealmCallback) cb;
          // The realm the mechanism proposes is kept as is. When a choice of realms is offered,
          // the first one is taken.
          rc.setText(rc.getDefaultText());
        } else if (cb instanceof RealmChoiceCallback) {
          ((RealmChoiceCallback) cb).setSelectedIndex(0);
        } else if (cb instanceof AuthorizeCallback) {
          AuthorizeCallback ac = (AuthorizeCallback) cb;
          // Authorizes only when the identity asked for is the one that authenticated, so one id
          // cannot act as another.
          ac.setAuthorized(ac.getAuthenticationID().equals(ac.getAuthorizationID()));
        } else {
          // Any other callback makes the SASL step throw. On the server that closes the
          // connection; on the client it fails the connect promise.
          throw new UnsupportedCallbackException(cb);
        }
      }
    }
  }
}
