/*
 * Tracks which servers are in the cluster and which one leads, using ZooKeeper through a started
 * Curator client. Construction starts a cache of the nodes path, so getNodes and membership
 * listeners see every server registered in that ZooKeeper. register stores this server's url in an
 * ephemeral sequential node and joins a leader latch under that url. leader and isLeader report
 * nothing until register has run.
 */
package org.apache.livy.server.cluster

import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.CopyOnWriteArrayList

import scala.jdk.CollectionConverters._

import org.apache.curator.framework.CuratorFramework
import org.apache.curator.framework.recipes.cache.CuratorCache
import org.apache.curator.framework.recipes.leader.{LeaderLatch, LeaderLatchListener}
import org.apache.zookeeper.CreateMode

/**
 * A ClusterManager on ZooKeeper, through the given started Curator client: each registered
 * server has an ephemeral node holding its url, and joins a leader latch under that url.
 */
class ZooKeeperClusterManager(client: CuratorFramework) extends ClusterManager {
  import ZooKeeperClusterManager._

  private val handlers = new CopyOnWriteArrayList[Boolean => Unit]()
  private val nodes = CuratorCache.build(client, NodesPath)
  @volatile private var latch: LeaderLatch = _

  nodes.start()

  override def leader: Option[ServiceNode] =
    // The latch id is the server url, so the leader's node is its url. Curator reports a
    // participant with isLeader false while no leader is elected, and the filter turns that into
    // None.
    Option(latch).map(_.getLeader).filter(_.isLeader).map(p => ServiceNode(p.getId))

  override def isLeader: Boolean = latch != null && latch.hasLeadership

  override def onLeadershipChange(handler: Boolean => Unit): Unit = handlers.add(handler)

  override def register(serverUrl: String): Unit = synchronized {
    client.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL_SEQUENTIAL)
      .forPath(NodesPath + "/node-", serverUrl.getBytes(UTF_8))
    latch = new LeaderLatch(client, LeaderPath, serverUrl)
    latch.addListener(new LeaderLatchListener {
      override def isLeader(): Unit = handlers.forEach(_(true))
      override def notLeader(): Unit = handlers.forEach(_(false))
    })
    latch.start()
  }

  /**
   * The cache also holds the root node, which carries no url, so it is dropped. Each child's bytes
   * are read back as the url it was registered with.
   */
  override def getNodes(): Set[ServiceNode] = nodes.stream().iterator().asScala
    .filter(_.getPath != NodesPath).map(data => ServiceNode(new String(data.getData, UTF_8)))
    .toSet

  override def registerClusterMembershipListener(listener: Seq[ServiceNode] => Unit): Unit =
    nodes.listenable().addListener((_, _, _) => listener(getNodes().toSeq))
}

object ZooKeeperClusterManager {
  val NodesPath = "/cluster/nodes"
  val LeaderPath = "/cluster/leader"
}
