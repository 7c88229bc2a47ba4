package codebook.runtime.io

import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

import akka.actor._
import akka.io.{IO, Tcp}
import codebook.runtime.packet.Packet
import codebook.runtime.protocol.{Request, SystemMessages}
import codebook.runtime.util.TimeLimits

trait TcpClientPort extends Actor with ActorLogging {
  
  import Tcp._
  import PortConversion._
  import SystemMessages._
  import context.system

  def hostname: String
  def port: Int

  val retryConnection: Boolean = false

  def useRawData = false
 
  private var _listener: Option[ActorRef] = None

  def sslContext: Option[SSLContext] = None

  override def preStart() {
    connect()
  }

  def createServiceActor(socket: ActorRef) : ActorRef

  def connect() {
    IO(Tcp) ! Connect(new InetSocketAddress(hostname, port))  
  } 

  // schedules a Retry message to self when reconnecting is enabled
  private def _setRetry() {
    if (retryConnection) system.scheduler.scheduleOnce(TimeLimits._5s, self, Retry)(system.dispatcher)
  }

  def receive = {
  
    // Without retryConnection a failed connect is never retried and the actor stays idle.
    case CommandFailed(_: Connect) =>
      _setRetry()
    
    case Tcp.Connected(remote, local) =>
      log.info("The Client Connected")

      val connection = this.sender
      // The raw connection reports to this actor, which forwards Received data to the handler; the
      // handler in turn delivers to the service actor. It is registered before the adaptor starts,
      // since a TLS handshake writes to the connection at once.
      connection ! Register(self)

      val handler = system.actorOf(Props(new TLSAdaptor(connection, sslContext, true, useRawData)))       

      val serv = createServiceActor(handler)

      _listener = Some(handler)

      handler ! Register(serv)

      context.become({
      case data: Received => _listener foreach {_ ! data}
      case cc: ConnectionClosed =>
        log info "The Client Disconnected"
        _listener foreach (_ ! SystemMessages.Closed)
        _setRetry() 
        _listener = None
        // This returns to the initial behaviour, so a scheduled Retry or a new Connected is
        // handled again.
        context unbecome()
      case req: Request => 
        _listener foreach {_ send Packet(req.toByteString)}
      case x => log.info(s"Client Socket receive $x")
      })
    
    case Retry => 
      log.info("Retying Connection")
      connect()
  } 
}
