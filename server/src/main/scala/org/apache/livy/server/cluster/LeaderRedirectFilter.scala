/*
 * Lets only the cluster leader serve requests; other nodes answer with a temporary redirect to the
 * leader, or a 503 error while no leader is known.
 */
package org.apache.livy.server.cluster

import java.net.URL
import javax.servlet.{Filter, FilterChain, FilterConfig, ServletRequest, ServletResponse}

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

case class LeaderRedirectFilter(manager: ClusterManager) extends Filter {

  override def init(filterConfig: FilterConfig): Unit = {}

  override def doFilter(request: ServletRequest, response: ServletResponse,
                        chain: FilterChain): Unit = {
    if (!manager.isLeader) {
      val leader = manager.leader
      val httpServletResponse = response.asInstanceOf[HttpServletResponse]
      leader match {
        case Some(serviceNode) =>
          // A 307 keeps the method and body when the client follows Location; the chain is
          // skipped, so this node does nothing more.
          httpServletResponse.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT)
          val httpServletRequest = request.asInstanceOf[HttpServletRequest]
          httpServletResponse.setHeader("Location", redirectUrl(serviceNode, httpServletRequest))
        case None =>
          httpServletResponse.sendError(
            HttpServletResponse.SC_SERVICE_UNAVAILABLE,
            "No leader selected. Please try again")
      }
    } else {
      chain.doFilter(request, response)
    }
  }

  def redirectUrl(serviceNode: ServiceNode, request: HttpServletRequest): String = {
    val leaderUrl = new URL(serviceNode.url)
    val path = new URL(request.getRequestURL.toString).getPath
    val file = if (request.getQueryString == null) {
      path
    } else {
      path + "?" + request.getQueryString
    }
    // Protocol, host and port come from the leader while path and query come from the request; a
    // leader URL without a port gives -1, which is omitted.
    new URL(leaderUrl.getProtocol, leaderUrl.getHost, leaderUrl.getPort, file).toString
  }

  override def destroy(): Unit = {}
}
