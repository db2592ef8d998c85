/*
 * Runs a real server and client on this host. A registered client with the right secret
 * authenticates, and its message reaches the callback's private handle method. A wrong secret or
 * an unregistered id makes connect fail, and neither attempt records an event.
 */
package org.apache.livy.rsc.rpc;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.livy.rsc.BaseProtocol;
import org.junit.jupiter.api.Test;

class RpcServerTest {
  private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

  /**
   * Acts as both callback and dispatcher. Returning this from onNewClient requires BaseProtocol to
   * be an RpcDispatcher.
   */
  private class Recorder extends BaseProtocol implements RpcServer.ClientCallback {
    @Override
    public RpcDispatcher onNewClient(Rpc client) {
      return this;
    }

    @Override
    public void onSaslComplete(Rpc client) {
      events.add("sasl complete");
    }

    /**
     * A private method works because RpcDispatcher searches declared methods and makes them
     * accessible. The parameter type must be exactly the message's class.
     */
    private void handle(ChannelHandlerContext ctx, RemoteDriverAddress msg) {
      events.add(msg.host + ":" + msg.port);
    }
  }

  @Test
  void authenticatesRegisteredClientsAndDispatchesTheirMessages() throws Exception {
    RpcServer server = new RpcServer();
    try {
      String secret = server.createSecret();
      server.registerClient("driver", secret, new Recorder());
      Rpc rpc = Rpc.connect(server.getEventLoopGroup(), server.getAddress(), server.getPort(),
          "driver", secret);
      rpc.send(new BaseProtocol.RemoteDriverAddress("driver-host", 4242));
      // The message sent right after connect is recorded after "sasl complete". The server swaps
      // in the dispatcher and calls onSaslComplete before it reads the next message on that
      // channel.
      assertEquals("sasl complete", events.poll(10, TimeUnit.SECONDS));
      assertEquals("driver-host:4242", events.poll(10, TimeUnit.SECONDS));
      rpc.close();

      // A new secret differs from the registered one, so the server's SASL step throws and the
      // server closes the channel. The client's promise then fails.
      assertThrows(ExecutionException.class, () -> Rpc.connect(server.getEventLoopGroup(),
          server.getAddress(), server.getPort(), "driver", server.createSecret()));
      server.unregisterClient("driver");
      assertThrows(ExecutionException.class, () -> Rpc.connect(server.getEventLoopGroup(),
          server.getAddress(), server.getPort(), "driver", secret));
      // Neither failed attempt may reach onSaslComplete or the dispatcher.
      assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    } finally {
      server.close();
    }
  }
}
