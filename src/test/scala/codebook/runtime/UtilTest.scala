/*
 * Covers the utility layer: joining Akka configs, SafeConfig getters with defaults, JValue
 * conversions, UID layout and uniqueness, and the user service actor pool.
 */
package codebook.runtime

import akka.actor.ActorSystem
import akka.testkit.TestProbe
import codebook.runtime.server.UserServiceActorPool
import codebook.runtime.util._
import com.typesafe.config.ConfigFactory
import net.liftweb.json.JsonAST._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

class UtilTest {
  @Test def akkaConfigBuilderJoinsConfigsAndExtensions(): Unit = {
    // Configs are joined as text and extensions merged as a set, so E2 from both parts appears
    // once.
    val a = new HasAkkaConfig { override def akkaConfig = "a.x = 1\n"; override def akkaExtensions = Set("E1", "E2") }
    val b = new HasAkkaConfig { override def akkaConfig = "b.y = two\n"; override def akkaExtensions = Set("E2") }
    val config = AkkaConfigBuilder(a, b, new HasAkkaConfig {}).toConfig
    assertEquals(1, config.getInt("a.x"))
    assertEquals("two", config.getString("b.y"))
    assertEquals(Set("E1", "E2"), config.getStringList("akka.extensions").asScala.toSet)
    // With no parts the builder still writes an empty akka.extensions list.
    assertTrue(AkkaConfigBuilder().toConfig.getStringList("akka.extensions").isEmpty)
  }

  @Test def safeConfigFallsBackOnMissingOrBadValues(): Unit = {
    import SafeConfig._
    val c = ConfigFactory.parseString("n = 3, s = abc, nil = null, l = [1, 2], bad = [1, x], b = yes, ls = [a, b]")
    // A missing key or a value of the wrong type, such as abc for an Int, gives the default.
    assertEquals((3, 7, 7), (c.getInt("n", 7), c.getInt("s", 7), c.getInt("missing", 7)))
    // A list with one bad element falls back to the whole default list.
    assertEquals((List(1, 2), List(9)), (c.getIntList("l", List(9)), c.getIntList("bad", List(9))))
    // An explicit null reads as None, the same as a missing key.
    assertEquals((Some(List(1L, 2L)), None), (c.getLongListOpt("l"), c.getStringOpt("nil")))
    // yes is read as true; abc as a Long falls back to 5 but is returned as a String.
    assertEquals((true, 5L, "abc"), (c.getBoolean("b", false), c.getLong("s", 5L), c.getString("s", "d")))
    // A list of ints is not a config list, so the Opt getter gives None.
    assertEquals((List("a", "b"), None), (c.getStringList("ls", Nil), c.getConfigListOpt("l")))
  }

  @Test def jValueGettersConvertAndReject(): Unit = {
    import JValueHelper._
    // Only the string 1 and true convert to true here; 256 and 0.9 give false.
    assertEquals(List(false, false, true, true), List(JInt(256).getBoolean, JDouble(0.9).getBoolean, JString("1").getBoolean, JBool(true).getBoolean))
    // 300 wraps to 44 as a byte and 2.7 truncates to 2.
    assertEquals((44: Byte, 2: Short, 7, 8L), (JInt(300).getByte, JDouble(2.7).getShort, JString("7").getInt, JString("8").getLong))
    assertEquals((1.5f, 2.0, "s"), (JDouble(1.5).getFloat, JInt(2).getDouble, JString("s").getString))
    // Each of these conversions is rejected by throwing.
    for (f <- List(() => JString("1.5").getBoolean, () => JString("1").getFloat, () => JInt(1).getString, () => JNothing.getInt))
      try { f(); fail() } catch { case _: RuntimeException => }
  }

  @Test def uidsAreUniqueAndCarryTimeAndUnit(): Unit = {
    val p = new UIDPublisher { def unitId = 0x405 }
    val before = System.currentTimeMillis
    val ids = (1 to 10000).map(_ => p.publish)
    // Ids from one publisher come out sorted and distinct over ten thousand calls.
    assertEquals(ids.sorted, ids)
    assertEquals(ids.size, ids.distinct.size)
    // The unit id sits in bits 12 to 21, so 0x405 keeps only its low ten bits, 5.
    assertEquals(5, (ids.head >> 12) & 0x3FF)
    // The low twelve bits are a per-millisecond sequence, starting at 0 for the first id.
    assertEquals(0, ids.head & 0xFFF)
    // The top bits hold milliseconds since a fixed offset, within one second of the call.
    assertTrue(Math.abs((ids.head >> 22) + 1454252400000L - before) < 1000)
    val shared = new UIDPublisher { def unitId = 1; var seen = Vector.empty[Long]
      override def publish = { val id = super.publish; seen :+= id; id } }
    // Four threads call safePublish 2000 times each, so 8000 distinct ids are expected.
    val workers = (1 to 4).map(_ => new Thread(new Runnable { def run() = (1 to 2000).foreach(_ => shared.safePublish) }))
    workers.foreach(_.start()); workers.foreach(_.join())
    assertEquals(8000, shared.seen.distinct.size)
  }

  @Test def poolRegistersAndUnregistersActors(): Unit = {
    val system = ActorSystem("pool")
    try {
      val (a, b) = (TestProbe()(system).ref, TestProbe()(system).ref)
      val pool = new UserServiceActorPool
      pool.register(1, a)
      val snapshot = pool()
      // Registering the same key again replaces its actor.
      pool.register(1, b)
      pool.register(2, a)
      assertEquals((Some(b), true), (pool(1), pool.contains(2)))
      pool.unregister(2)
      // The snapshot taken earlier still shows only key 1 with a, so later registers and
      // unregisters do not change it.
      assertEquals((None, false, Map(1L -> a)), (pool(2), pool.contains(2), snapshot))
    } finally Await.result(system.terminate(), 10.seconds)
  }
}
