/*
 * Opens one shared MongoClient, either from explicit server addresses or from a Config holding
 * hosts, dbname and optional user and password, and registers it with Lift's MongoDB under this
 * connection identifier. The config path reads the keys, turns host strings into ServerAddress
 * values and hands off to the address-based connect. A missing required key or a non-numeric port
 * makes it return false. Connect and disconnect synchronize on this instance.
 */
package codebook.runtime.storage

import akka.event.slf4j.SLF4JLogging
import com.mongodb._
import com.typesafe.config.Config
import net.liftweb.mongodb._
import net.liftweb.util.ConnectionIdentifier

import scala.collection.JavaConversions._

trait MongoDBConnector extends ConnectionIdentifier with SLF4JLogging {
  private var _mongo: Option[MongoClient] = None

  def mongoOptions = MongoClientOptions.builder().build()

  def connect(hosts: List[ServerAddress], dbName: String, user: Option[String], password: Option[String]): Unit = {
    synchronized {
      // While a client is held, further connects do nothing, so new hosts or credentials are
      // ignored until disconnect.
      if (_mongo == None) {
        // Credentials exist only when both user and password are given; either one alone connects
        // without authentication.
        val creds = for {
          u <- user
          p <- password
        } yield {
          MongoCredential.createMongoCRCredential(u, dbName, p.toCharArray)
        }
        log.info(s"Connecting to database:$dbName at $hosts")
        // Exactly one host uses the single-server constructor; any other count uses the list
        // constructor.
        _mongo = Option(if (hosts.length == 1) {
          creds.map(c =>
            new MongoClient(hosts.head, List(c), mongoOptions)).getOrElse(
            new MongoClient(hosts.head, mongoOptions))
        } else {
          creds.map(c =>
            new MongoClient(hosts, List(c), mongoOptions)).getOrElse(
            new MongoClient(hosts, mongoOptions))
        })
        _mongo.getOrElse(log.error("Create MongoClient failure"))
        _mongo.foreach(m => MongoDB.defineDb(this, m, dbName))
      }
    }
  }

  private def _hostsToServerAddress(hosts: List[String]): Option[List[ServerAddress]] = {
    try {
      Some(hosts.map { host => {
        // "db1:27018" gives ServerAddress("db1", 27018), while "db1" takes the default port;
        // segments after the second are ignored.
        val v = host.split(':')
        if (v.length >= 2) {
          new ServerAddress(v(0).trim, v(1).toInt)
        } else {
          new ServerAddress(v(0).trim)
        }
      }
      })
    } catch {
      case _: Throwable => log.error("invalid port expression"); None
    }
  }

  private def _safe_read[T](config: Config, key: String)(f: (Config, String) => T): Option[T] = {
    try {
      Some(f(config, key))
    } catch {
      case _: Throwable => log.info("key not found on the configuration:" + key); None
    }
  }

  /*
  * { dbname:"", hosts:[], user:"", password:""}*/
  def connect(config: Config): Boolean = {
    val ok = for {
      hosts <- _safe_read(config, "hosts")(_.getStringList(_))
      dbName <- _safe_read(config, "dbname")(_.getString(_))
      addrs <- _hostsToServerAddress(hosts.toList)
    } yield {
      val user = _safe_read(config, "user")(_.getString(_))
      val password = _safe_read(config, "password")(_.getString(_))
      connect(addrs, dbName, user, password)
      true
    }
    ok getOrElse false
  }

  def disconnect(): Unit = {
    synchronized {
      _mongo foreach { m => {
        m.close()
        MongoDB.closeAll()
      }
      }
      // Clearing the client lets a later connect open a new one.
      _mongo = None
    }
  }
}
