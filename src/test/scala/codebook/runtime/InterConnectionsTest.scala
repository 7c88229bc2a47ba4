/*
 * Two actor systems find each other through a shared in-memory map and link their
 * InterConnectionFinder actors across the network. Each Node's finder writes host:port under its
 * system name and parses entries back into Addr, so the servers map is keyed by the other system's
 * name. After both links exist, A's finder actor is told SysB has gone; A drops its link while a
 * probe checks that B's own finder actor keeps running.
 */
package codebook.runtime

import java.util.concurrent.ConcurrentHashMap

import akka.actor.ActorSystem
import akka.testkit.TestProbe
import codebook.runtime.TestUtil._
import codebook.runtime.server.{InterConnectionAddress, InterConnections, ServerAddressBase, ServerFinder, ServerList}
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

class InterConnectionsTest {
  /**
   * serialize gives host:port, the same form sendBeacon writes and deserialize splits on the
   * colon.
   */
  class Addr(val interConnectionAddress: String, val interConnectionPort: Int) extends ServerAddressBase[Addr] with InterConnectionAddress {
    def serialize = s"$interConnectionAddress:$interConnectionPort"
  }
  private val known = new ConcurrentHashMap[String, String]()

  // A node whose signature is its actor system's name.
  class Node(name: String) extends InterConnections[Addr] {
    val host = "127.0.0.1"
    val port = freePort()
    val serverFinder = new ServerFinder[Addr] {
      def key = name
      // The signature is the system name, so a.servers is keyed by SysB and b.servers by SysA.
      override lazy val signature = name
      override def pollingDuration = 1
      protected def queryServer() = known.asScala.toList
      protected def sendBeacon(sign: String) = known.put(sign, s"$host:$port")
      protected def deserialize(src: String) = Some(src.split(':')).map(a => new Addr(a(0), a(1).toInt))
    }
    val system = ActorSystem(name, ConfigFactory.parseString(akkaConfig).withFallback(quiet))
  }

  @Test def twoSystemsFindEachOthersWorker(): Unit = {
    val nodes = List(new Node("SysA"), new Node("SysB"))
    try {
      nodes.foreach(n => n.start()(n.system))
      nodes.foreach(n => n.serverFinder.start()(n.system))
      val List(a, b) = nodes
      eventually(20)(a.servers.contains("SysB") && b.servers.contains("SysA"))
      val (addr, worker) = a.servers("SysB")
      assertEquals(b.port, addr.interConnectionPort)
      // The worker A holds is B's InterConnectionFinder actor, reached remotely at B's own port.
      assertEquals(s"akka.tcp://SysB@127.0.0.1:${b.port}/user/InterConnectionFinder", worker.path.toString)
      // SysB leaving drops only A's link: B's worker lives on.
      val probe = TestProbe()(b.system)
      // Watching B's finder means its termination would reach the probe within the expectNoMessage
      // window below.
      probe.watch(Await.result(b.system.actorSelection("/user/InterConnectionFinder").resolveOne(5.seconds), 5.seconds))
      // A list naming SysB only in its third map is handled by A as SysB leaving.
      a.system.actorSelection("/user/InterConnectionFinder") ! ServerList(Map(), Map(), Map("SysB" -> addr))
      eventually(5)(!a.servers.contains("SysB"))
      probe.expectNoMessage(1.second)
    } finally nodes.foreach(n => Await.result(n.system.terminate(), 10.seconds))
  }
}
