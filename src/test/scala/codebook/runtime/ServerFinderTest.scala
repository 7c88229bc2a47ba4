/*
 * Runs a ServerFinder over an in-memory map and follows the lists it publishes to a subscribed
 * probe each poll. Every list splits known servers into incoming (new this poll), staying (seen
 * before and still there) and outgoing (gone since the last poll). The finder's own entry and
 * entries that fail to deserialise never appear.
 */
package codebook.runtime

import java.util.concurrent.ConcurrentHashMap

import akka.actor.ActorSystem
import akka.testkit.TestProbe
import codebook.runtime.server.{ClusterServerAddress, ServerFinder, ServerList}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

class ServerFinderTest {
  @Test def publishesIncomingStayingAndOutgoingWithoutItself(): Unit = {
    val system = ActorSystem("finder", TestUtil.quiet)
    try {
      // bad:9 holds a value ClusterServerAddress cannot parse, so it must stay out of every list.
      val known = new ConcurrentHashMap[String, String](Map("other:1" -> "h:1:S:c:5", "bad:9" -> "h:x").asJava)
      val finder = new ServerFinder[ClusterServerAddress] {
        def key = "me"
        override def myId = 2
        override def pollingDuration = 1
        protected def queryServer() = known.asScala.toList
        protected def sendBeacon(sign: String) = known.put(sign, "h:2:S:c:6")
        protected def deserialize(src: String) = ClusterServerAddress.deserialize(src)
      }
      val probe = TestProbe()(system)
      finder.subscribe(probe.ref)
      finder.start()(system)
      def next() = { val l = probe.expectMsgType[ServerList[ClusterServerAddress]](3.seconds); (l.incoming.keySet, l.staying.keySet, l.outgoing.keySet) }
      // First poll: other:1 is new; the finder's own beacon me:2 is left out.
      assertEquals((Set("other:1"), Set(), Set()), next())
      // lastUpdate comes from the last field of the stored value, 5 here.
      assertEquals(5L, finder.servers("other:1").lastUpdate)
      known.put("third:3", "h:3:S:c:7")
      // The poll after third:3 is added: it is incoming and other:1 moves to staying.
      assertEquals((Set("third:3"), Set("other:1"), Set()), next())
      known.remove("other:1")
      assertEquals((Set(), Set("third:3"), Set("other:1")), next())
      // The beacon key joins key and myId with a colon.
      assertTrue(known.containsKey("me:2"))
    } finally Await.result(system.terminate(), 10.seconds)
  }
}
