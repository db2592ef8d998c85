package org.apache.livy.server

import java.util.EnumSet
import javax.servlet.DispatcherType

import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.ExponentialBackoffRetry
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.{FilterHolder, ServletContextHandler}

import org.apache.livy.server.cluster.{ClusterManager, LeaderRedirectFilter, ZooKeeperClusterManager}

/**
 * The server start. Settings are JVM system properties: server.port (8998),
 * server.recovery.mode (off, recovery or ha) and, in ha mode, server.zookeeper.address.
 */
object WebServer {

  def main(args: Array[String]): Unit = {
    val mode = RecoveryMode.byName(sys.props.getOrElse("server.recovery.mode", RecoveryMode.Off))
    val manager = if (mode == RecoveryMode.HighAvailability) {
      val zk = CuratorFrameworkFactory.newClient(sys.props("server.zookeeper.address"),
        new ExponentialBackoffRetry(1000, 3))
      zk.start()
      Some(new ZooKeeperClusterManager(zk))
    } else {
      None
    }
    val server = start(sys.props.getOrElse("server.port", "8998").toInt, manager)
    manager.foreach(_.register(server.getURI.toString))
    server.join()
  }

  /**
   * Runs Jetty on port (0 takes a free one), with LeaderRedirectFilter in front of every path
   * when there is a cluster manager.
   */
  def start(port: Int, manager: Option[ClusterManager]): Server = {
    val server = new Server(port)
    val context = new ServletContextHandler()
    manager.foreach { m =>
      context.addFilter(new FilterHolder(LeaderRedirectFilter(m)), "/*",
        EnumSet.of(DispatcherType.REQUEST))
    }
    server.setHandler(context)
    server.start()
    server
  }
}
