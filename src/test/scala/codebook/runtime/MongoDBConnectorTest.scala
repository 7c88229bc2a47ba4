/*
 * Runs the connector against an in-memory MongoServer bound to a free loopback port, so no
 * external database is needed. The first test connects, writes and reads a document and checks
 * that use fails after disconnect; the second checks that bad config makes connect answer false.
 */
package codebook.runtime

import codebook.runtime.storage.MongoDBConnector
import com.mongodb.BasicDBObject
import com.typesafe.config.ConfigFactory
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import net.liftweb.mongodb.MongoDB
import org.junit.Assert._
import org.junit.Test

class MongoDBConnectorTest {
  /**
   * One object shared by both tests, so each test must leave it disconnected or with a failed
   * connect.
   */
  object Connector extends MongoDBConnector { def jndiName = "test" }

  @Test def connectsInsertsFindsAndDisconnects(): Unit = {
    val server = new MongoServer(new MemoryBackend)
    val port = TestUtil.freePort()
    server.bind("127.0.0.1", port)
    try {
      // The config names the database and a hosts list of host:port strings.
      val config = ConfigFactory.parseString(s"""dbname = "shop", hosts = ["127.0.0.1:$port"]""")
      assertTrue(Connector.connect(config))
      MongoDB.use(Connector)(_.getCollection("items").insert(new BasicDBObject("name", "pen")))
      val found = MongoDB.use(Connector)(db => (db.getName, db.getCollection("items").findOne(new BasicDBObject("name", "pen"))))
      assertEquals("shop", found._1)
      assertEquals("pen", found._2.get("name"))
      Connector.disconnect()
      // After disconnect, MongoDB.use must throw; reaching fail() would mean the connection was
      // still registered.
      try { MongoDB.use(Connector)(_.getName); fail() } catch { case _: Exception => }
    } finally server.shutdownNow()
  }

  @Test def badPortOrMissingDbnameAnswersFalse(): Unit = {
    // A non-numeric port and a missing dbname both make connect return false instead of throwing.
    assertFalse(Connector.connect(ConfigFactory.parseString("""dbname = "d", hosts = ["127.0.0.1:x"]""")))
    assertFalse(Connector.connect(ConfigFactory.parseString("""hosts = ["127.0.0.1:27017"]""")))
  }
}
