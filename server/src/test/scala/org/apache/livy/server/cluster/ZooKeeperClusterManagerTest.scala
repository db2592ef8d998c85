/*
 * Runs the cluster manager against an in-process ZooKeeper. The first test puts two Jetty servers
 * behind it and checks that the follower redirects to the leader. The second test closes the
 * leader's client and checks that the other server takes over and sees the shrunken membership.
 */
package org.apache.livy.server.cluster

import java.net.{HttpURLConnection, URL}
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

import org.apache.curator.framework.{CuratorFramework, CuratorFrameworkFactory}
import org.apache.curator.retry.RetryOneTime
import org.apache.curator.test.TestingServer
import org.eclipse.jetty.server.Server
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import org.apache.livy.server.WebServer

class ZooKeeperClusterManagerTest {
  /**
   * Each test instance gets its own ZooKeeper, which is closed after the test.
   */
  private val zk = new TestingServer()

  @AfterEach
  def stopZooKeeper(): Unit = zk.close()

  private def client(): CuratorFramework = {
    val client = CuratorFrameworkFactory.newClient(zk.getConnectString, new RetryOneTime(100))
    client.start()
    client
  }

  private def get(server: Server, path: String): HttpURLConnection = {
    val connection = server.getURI.resolve(path).toURL.openConnection()
      .asInstanceOf[HttpURLConnection]
    // Redirects are not followed, so the 307 status and its Location header can be checked.
    connection.setInstanceFollowRedirects(false)
    connection
  }

  /**
   * Polls every 50 ms and fails once 30 seconds have passed.
   */
  private def eventually(condition: => Boolean): Unit = {
    val deadline = System.nanoTime() + SECONDS.toNanos(30)
    while (!condition) {
      assertTrue(System.nanoTime() < deadline, "timed out")
      Thread.sleep(50)
    }
  }

  @Test
  def followerRedirectsToTheLeader(): Unit = {
    val (a, b) = (new ZooKeeperClusterManager(client()), new ZooKeeperClusterManager(client()))
    val (serverA, serverB) = (WebServer.start(0, Some(a)), WebServer.start(0, Some(b)))
    try {
      // Before register there is no latch and so no leader, and the filter answers 503.
      assertEquals(503, get(serverA, "/sessions").getResponseCode)
      a.register(serverA.getURI.toString)
      b.register(serverB.getURI.toString)
      eventually(a.leader.isDefined && b.leader.isDefined)
      // Exactly one of the two servers holds leadership.
      assertTrue(a.isLeader ^ b.isLeader)
      val (leader, follower) = if (a.isLeader) (serverA, serverB) else (serverB, serverA)

      val redirect = get(follower, "/sessions/1?from=2")
      assertEquals(307, redirect.getResponseCode)
      assertEquals(new URL(leader.getURI.toURL, "/sessions/1?from=2").toString,
        redirect.getHeaderField("Location"))
      // The leader passes the request through to a context with no servlets, which gives 404.
      assertEquals(404, get(leader, "/sessions").getResponseCode)
    } finally {
      serverA.stop()
      serverB.stop()
    }
  }

  @Test
  def anotherServerLeadsWhenTheLeaderLeaves(): Unit = {
    val leaderClient = client()
    val (a, b) = (new ZooKeeperClusterManager(leaderClient), new ZooKeeperClusterManager(client()))
    a.register("http://a:8998")
    eventually(a.isLeader)
    val elected = new LinkedBlockingQueue[Boolean]()
    val liveNodes = new LinkedBlockingQueue[Seq[ServiceNode]]()
    b.onLeadershipChange(isLeader => elected.add(isLeader))
    b.registerClusterMembershipListener(nodes => liveNodes.add(nodes))
    b.register("http://b:8998")
    eventually(b.getNodes() == Set(ServiceNode("http://a:8998"), ServiceNode("http://b:8998")))
    // Drops the events from the two registrations, so only the change after the leader leaves is
    // checked.
    liveNodes.clear()

    // Closing the session removes a's ephemeral node and its latch entry, so b's latch gains
    // leadership.
    leaderClient.close()
    assertEquals(true, elected.poll(30, SECONDS))
    assertTrue(b.isLeader)
    // The listener may fire more than once, so the test polls until a list holding only b arrives.
    eventually(liveNodes.poll(30, SECONDS) == Seq(ServiceNode("http://b:8998")))
  }
}
