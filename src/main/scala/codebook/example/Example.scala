package codebook.example

import java.net.ServerSocket

import akka.actor._
import akka.pattern.pipe
import akka.util.Timeout
import codebook.runtime.io.{TcpClientPort, TcpServerPort}
import codebook.runtime.packet.{DummyPacketCipher, Packet}
import codebook.runtime.protocol.SystemMessages
import codebook.runtime.server._
import codebook.runtime.server.reservationdesk._
import codebook.runtime.util.{AkkaConfigBuilder, ByteStringReader, HasAkkaConfig, UUIDUtil}
import com.typesafe.config.ConfigFactory

import scala.collection.concurrent.TrieMap
import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * One node on 127.0.0.1: a one-node cluster with a reservation desk and an arranger, a TCP server
 * whose service actors take reservation requests, and a TCP client that makes a reservation for
 * the uid given on the command line and checks in with its token.
 */
object Example {
  implicit val timeout: Timeout = Timeout(5.seconds)
  private val host = "127.0.0.1"
  private def freePort() = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
  private def now = System.currentTimeMillis

  // The server addresses are kept in memory, as one process holds the whole example.
  private val addresses = TrieMap.empty[String, String]

  val desk = new ReservationDesk {}
  val arranger = new HasAkkaConfig with ReservationArranger { def serviceRole = "desk" }
  val node = new ClusterManager {
    val host = Example.host
    val port = freePort()
    def roles = List("desk")
    def category = "example"
    override def services = Set(desk, arranger)
    protected def queryServer() = addresses.toList
    protected def sendBeacon(sign: String) = myAddress.foreach(a => addresses.put(sign, a.serialize))
  }

  // The server's service actor: a reservation goes to the arranger, a check-in to the desk, and
  // each answer back to the client.
  class Service(val socket: ActorRef) extends UserServiceActorBase[Int, Int] {
    import context.dispatcher
    val decoder = new ProtocolDecoder
    startWith(0, 0)
    addHandlers(0, {
      case Event(r: MakeReservationRequest, _) => arranger.makeReservation(r.uid) pipeTo self; stay()
      case Event(r: CheckInRequest, _) => desk.front.foreach(_ ! r); stay()
      case Event(SystemMessages.Connected, _) => stay()
    })
    setupHandlers()
    initialize()
  }

  class Server(val port: Int) extends TcpServerPort {
    override def localAddress = Some(host)
    def createUserServiceActor(socket: ActorRef) = context.actorOf(Props(new Service(socket)))
  }

  // The client's service actor: reserves, checks in with the token, prints each answer.
  class Guest(port: ActorRef, uid: Long) extends Actor {
    private val decoder = new ProtocolDecoder
    def receive = {
      case SystemMessages.Connected => port ! new MakeReservationRequest(now, uid)
      case pkt: Packet =>
        pkt.decode(new DummyPacketCipher).flatMap(p => decoder.decodeResponse(ByteStringReader(p.bytes))).foreach {
          case r: MakeReservationResponse =>
            println(s"$r token=${UUIDUtil.ArrayConverter(r.token.bytes).asUuid}")
            port ! new CheckInRequest(now, r.token)
          case r =>
            println(r)
            context.system.terminate()
        }
    }
  }

  class Client(val port: Int, uid: Long) extends TcpClientPort {
    def hostname = host
    def createServiceActor(socket: ActorRef) = context.actorOf(Props(new Guest(self, uid)))
  }

  def main(args: Array[String]): Unit = {
    val uid = args.headOption.map(_.toLong).getOrElse(42L)
    implicit val system: ActorSystem = ActorSystem("Example",
      AkkaConfigBuilder(node, desk, arranger).toConfig.withFallback(ConfigFactory.parseString("akka.loglevel = WARNING")))
    node.start()
    val serverPort = freePort()
    system.actorOf(Props(new Server(serverPort)))
    while (!arranger.isReady) Thread.sleep(100)
    system.actorOf(Props(new Client(serverPort, uid)))
    Await.result(system.whenTerminated, 60.seconds)
  }
}
