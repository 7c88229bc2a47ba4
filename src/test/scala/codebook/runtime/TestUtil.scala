/*
 * Small helpers shared by the tests: quiet Akka settings, byte strings from ints, a free port and
 * a polling wait.
 */
package codebook.runtime

import akka.util.ByteString
import com.typesafe.config.ConfigFactory

object TestUtil {
  /**
   * Errors only, and cluster JMX off, so many actor systems in one JVM stay quiet.
   */
  val quiet = ConfigFactory.parseString("akka.loglevel = ERROR, akka.cluster.jmx.enabled = off")

  /**
   * Each int keeps only its low eight bits, so 300 becomes 44.
   */
  def bs(xs: Int*): ByteString = ByteString(xs.map(_.toByte): _*)

  def freePort(): Int = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }

  /**
   * The condition is re-evaluated every 100 ms; past the deadline an AssertionError fails the
   * test.
   */
  def eventually(seconds: Int)(cond: => Boolean): Unit = {
    val end = System.currentTimeMillis + seconds * 1000
    while (!cond) { assert(System.currentTimeMillis < end, "condition not met in time"); Thread.sleep(100) }
  }
}
