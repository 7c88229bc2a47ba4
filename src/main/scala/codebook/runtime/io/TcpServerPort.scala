/*
 * Accepts TCP connections and wires each one to a per-connection actor chain. On start the port
 * actor binds with keep-alive and no-delay, then for each Connected builds a TLSAdaptor around the
 * connection and a user service actor around that adaptor. The handler actor parses incoming bytes
 * into packets, forwards them to its handler, and reports Closed when the connection ends.
 */
package codebook.runtime.io

import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

import akka.actor._
import akka.io.Tcp._
import akka.io.{ IO, Tcp }
import codebook.runtime.packet._
import codebook.runtime.protocol.SystemMessages

sealed class TcpPortHandler(connection: ActorRef,
    handler: ActorRef) extends Actor with ActorLogging {
  context watch connection

  private val _reader = new PacketReader()

  def receive = {
    case Received(data) =>
      // The reader lives as long as this actor, so its state carries across Received messages;
      // each packet it yields is sent to the handler in order.
      _reader.pickup(data).map(_.foreach(handler ! _))
    case ErrorClosed(cause) =>
      log.info(s"Serverport:$cause")
      // Tcp.Closed is a ConnectionClosed, so error closes reach the shutdown case below.
      self ! Tcp.Closed
    case _: ConnectionClosed =>
      log.info("ServerPort is going to shut down")
      handler ! SystemMessages.Closed
      context.stop(self)
    case SystemMessages.GoodBy =>
    case x => log.info(s"[TCP]Unknown Message Received:$x")
  }
}

trait TcpServerPort extends Actor with ActorLogging {
  def port: Int
  def localAddress: Option[String] = None
  def sslContext: Option[SSLContext] = None

  override def preStart() = {
    log.info(s"ServerPort is starting with port: $localAddress:$port")
    // Replies come back to this actor; without localAddress it binds the port on the wildcard
    // address.
    IO(Tcp)(context.system) ! Bind(
      self,
      localAddress.map(new InetSocketAddress(_, port)).getOrElse(new InetSocketAddress(port)),
      options = Tcp.SO.KeepAlive(true) :: Tcp.SO.TcpNoDelay(true) :: Nil
    )
  }

  override def preRestart(reason: Throwable, message: Option[Any]) = {
    log.error(reason.getStackTrace.mkString("\n"))
  }

  def createUserServiceActor(socket: ActorRef): ActorRef

  def receive: Actor.Receive = {
    case Bound(localAddress) =>

    case CommandFailed(_: Bind) =>
      log.error("Starting ServerPort Failure")
      context stop self

    case Connected(remote, local) =>
      val connection = sender()
      val handler = context.actorOf(Props(new TLSAdaptor(connection, sslContext)))
      val serv = createUserServiceActor(handler)
      // The adaptor learns its service before the connection is told to deliver to the adaptor.
      handler ! Register(serv)
      connection ! Register(handler)
  }
}
