package org.apache.livy.rsc.rpc;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.lang.reflect.Method;

/**
 * Takes a connection's messages and calls the subclass's handle(ChannelHandlerContext, M)
 * method whose M is the message's class, whatever the method's visibility.
 */
public abstract class RpcDispatcher extends SimpleChannelInboundHandler<Object> {

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
    for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        Class<?>[] params = m.getParameterTypes();
        if (m.getName().equals("handle") && params.length == 2
            && params[0] == ChannelHandlerContext.class && params[1] == msg.getClass()) {
          m.setAccessible(true);
          m.invoke(this, ctx, msg);
          return;
        }
      }
    }
    throw new IllegalArgumentException("No handler for " + msg.getClass().getName());
  }
}
