package org.apache.livy.rsc.driver;

import static org.apache.livy.rsc.RSCConf.Entry.*;

import org.apache.livy.rsc.BaseProtocol.RemoteDriverAddress;
import org.apache.livy.rsc.RSCConf;
import org.apache.livy.rsc.rpc.Rpc;
import org.apache.livy.rsc.rpc.RpcServer;

/**
 * The driver's main class. Reads its settings from the "spark.__livy__." system properties,
 * starts its own RpcServer, tells the launcher where it listens and runs until it is ended.
 */
public final class RSCDriverBootstrapper {
  private static final String PREFIX = "spark.__livy__.";

  public static void main(String[] args) throws Exception {
    RSCConf conf = new RSCConf();
    for (String key : System.getProperties().stringPropertyNames()) {
      if (key.startsWith(PREFIX)) {
        conf.set(key.substring(PREFIX.length()), System.getProperty(key));
      }
    }
    RpcServer server = new RpcServer();
    try {
      Rpc launcher = Rpc.connect(server.getEventLoopGroup(), conf.get(LAUNCHER_ADDRESS),
          Integer.parseInt(conf.get(LAUNCHER_PORT)), conf.get(CLIENT_ID), conf.get(CLIENT_SECRET));
      launcher.send(new RemoteDriverAddress(server.getAddress(), server.getPort())).sync();
    } catch (Exception e) {
      server.close();
      throw e;
    }
  }
}
