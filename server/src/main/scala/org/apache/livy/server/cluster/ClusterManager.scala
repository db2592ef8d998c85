package org.apache.livy.server.cluster

/**
 * A service registry and leadership election interface
 *
 * All methods of this class must be thread-safe so they can be called by callbacks from
 * registry
 */
abstract class ClusterManager() {

  /**
   * Get the current leader node, if one is selected
   */
  def leader: Option[ServiceNode]

  /**
   * Whether this node is the leader
   */
  def isLeader: Boolean

  /**
   * Add liveness hooks to the handler that will be triggered with true when this server
   * is selected as leader and false when this server is revoked
   */
  def onLeadershipChange(handler: Boolean => Unit): Unit

  /**
   * Register a new Livy service instance to the cluster so it will join the leadership election
   */
  def register(serverUrl: String): Unit

  /**
   * Get the live nodes in the cluster
   */
  def getNodes(): Set[ServiceNode]

  /**
   * Add liveness hooks to the handler that will be triggered when any live node in the
   * registry is changed. The handler will get an update with all live nodes in the cluster
   */
  def registerClusterMembershipListener(listener: Seq[ServiceNode] => Unit): Unit

}

/**
 * Equality comes from url alone, so getNodes holds one entry per distinct url string; redirects
 * keep only this url's protocol, host and port.
 */
case class ServiceNode(url: String)
