package codebook.runtime.server

import akka.actor._
import codebook.runtime.util.{HasAkkaConfig, TimeLimits}

import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.util.{Failure, Success}

/**
  * make connection among codebook server
  */
trait InterConnections[T <: ServerAddressBase[T] with InterConnectionAddress] extends HasAkkaConfig {

  def actroName: String = "InterConnectionFinder"

  def serverFinder: ServerFinder[T]

  def host: String
  def port: Int

  override def akkaConfig: String =
    s"""
akka {
  actor {
    provider = "akka.remote.RemoteActorRefProvider"
  }
  remote {
    transport = "akka.remote.netty.NettyRemoteTransport"
    enabled-transports = ["akka.remote.netty.tcp"]
    netty.tcp {
      hostname = "${host}"
      port = ${port}
    }
  }
}
"""

  private var _servers: Map[String, (T, ActorRef)] = Map.empty
  def servers: Map[String, (T, ActorRef)] = _servers

  def toIterable: Iterable[(T, ActorRef)] = _servers.values

  private class Worker extends Actor with ActorLogging {
    // futures below run on this actor's dispatcher
    implicit val exec: ExecutionContextExecutor = context.dispatcher

    private def _connectIncomingServers(remotes: Iterator[(String, T)]) {
      log.info(s"_connectIncomingServers:${remotes}")

      remotes foreach { r =>
        /* try connect */
        log.info(s"connecting:$r")
        // The remote path uses the entry's key as the actor system name and finds the peer's worker,
        // which start names actroName; resolving fails after 10 seconds if the peer is not up.
        context.system.actorSelection(s"akka.tcp://${r._1}@${r._2.interConnectionAddress}:${r._2.interConnectionPort}/user/${actroName}").resolveOne(TimeLimits._10s)
          .zip(Future{r}) onComplete {
          case Success(v) => {
            log.info("Success")
            // This callback runs outside the actor's message handling, so map updates are locked on
            // the Worker.
            synchronized {
              _servers += (v._2._1 -> (v._2._2, v._1))
            }
          }
          case Failure(e) => {
            log.error(e.getMessage)
          }
        }
      }
    }

    private def _disconnectOutgoingServers(outgoings: Iterator[(String, T)]) {
      outgoings foreach { r =>
        synchronized { _servers -= r._1 }
      }
    }

    def receive: Receive = {
      // Erasure means T is not checked at runtime.
      case list: ServerList[T @unchecked] => {
        log.info("receive")
        _connectIncomingServers(list.incoming.iterator)
        _disconnectOutgoingServers(list.outgoing.iterator)
      }
    }
  }

  def start()(implicit system: ActorSystem) {
    val act = system.actorOf(Props(new Worker), actroName)
    serverFinder.subscribe(act)
  }
}

trait InterConnectionAddress {
  def interConnectionAddress: String
  def interConnectionPort: Int
}
