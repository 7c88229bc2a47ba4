/*
 * Runs TCP server and client ports on loopback, plain and over TLS, with a test probe standing in
 * for the other side. The server's Service actor gets decoded CheckOutRequests, reports each to
 * the probe and sends itself a CheckOutResponse, which the tests read back framed from the socket.
 * The client's createServiceActor sends the socket actor to the probe and returns the probe, so
 * everything the client port delivers lands on it. Raw sockets and PacketReader check framing on
 * the wire, and a Relay actor joins two TLS adaptors directly to test records arriving in pieces.
 */
package codebook.runtime

import java.io.{File, FileInputStream}
import java.net.{InetAddress, ServerSocket, Socket}
import java.security.KeyStore
import javax.net.ssl._

import akka.actor._
import akka.io.Tcp
import akka.testkit.TestProbe
import akka.util.ByteString
import codebook.runtime.TestUtil._
import codebook.runtime.io.PortConversion._
import codebook.runtime.io.{TLSAdaptor, TcpClientPort, TcpServerPort}
import codebook.runtime.packet._
import codebook.runtime.protocol.Response
import codebook.runtime.protocol.SystemMessages.{Closed, Connected}
import codebook.runtime.server.UserServiceActorBase
import codebook.runtime.server.reservationdesk._
import codebook.runtime.util.ByteStringReader
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.Await
import scala.concurrent.duration._

object TcpTest {
  // A self-signed key made with the JDK's keytool; the client trusts just that certificate.
  lazy val (serverCtx, clientCtx) = {
    // Only the unique temporary name is kept, so keytool creates the keystore file itself.
    val file = File.createTempFile("tls", ".p12"); file.delete(); file.deleteOnExit()
    val keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
      "-alias", "srv", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath,
      "-storepass", "secret", "-keypass", "secret").inheritIO().start()
    // A nonzero keytool exit fails the test before the keystore is loaded.
    assertEquals(0, keytool.waitFor())
    val store = KeyStore.getInstance("PKCS12"); store.load(new FileInputStream(file), "secret".toCharArray)
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm); kmf.init(store, "secret".toCharArray)
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm); tmf.init(store)
    // A null SecureRandom lets the context use its default source.
    def ctx(km: Array[KeyManager], tm: Array[TrustManager]) = { val c = SSLContext.getInstance("TLS"); c.init(km, tm, null); c }
    (ctx(kmf.getKeyManagers, null), ctx(null, tmf.getTrustManagers))
  }
}

class TcpTest {
  import TcpTest._
  implicit val system: ActorSystem = ActorSystem("tcp", quiet)
  private val decoder = new ProtocolDecoder

  @After def shutdown(): Unit = Await.result(system.terminate(), 10.seconds)

  // A user's service actor: answers each check-out with a response, closes the connection on "close".
  class Service(val socket: ActorRef, probe: ActorRef) extends UserServiceActorBase[Int, Int] {
    val decoder = new ProtocolDecoder
    startWith(0, 0)
    addHandlers(0, {
      // The response sent to self goes back out to the client framed; the probe gets the request
      // so the test can count and order them.
      case Event(r: CheckOutRequest, _) => self ! new CheckOutResponse(r.timestamp, 0); probe ! r; stay()
      case Event("close", _) => socket.close(); stay()
    })
    setupHandlers()
    initialize()
    /**
     * Reports to the probe before the base class handles the close, so tests can wait for it.
     */
    override def onClosed(): State = { probe ! "closed"; super.onClosed() }
  }

  class Server(val port: Int, probe: ActorRef, override val sslContext: Option[SSLContext] = None) extends TcpServerPort {
    override def localAddress = Some("127.0.0.1")
    def createUserServiceActor(socket: ActorRef): ActorRef = context.actorOf(Props(new Service(socket, probe)))
  }

  class Client(val port: Int, probe: ActorRef, override val retryConnection: Boolean = false,
               override val sslContext: Option[SSLContext] = None) extends TcpClientPort {
    def hostname = "127.0.0.1"
    /**
     * Gives the test the socket actor for raw Tcp commands, then makes the probe the receiver of
     * all client traffic.
     */
    def createServiceActor(socket: ActorRef): ActorRef = { probe ! socket; probe }
  }

  /**
   * Timestamp and uid are both i, so each request and its response can be matched by number.
   */
  private def frame(i: Int) = Packet(new CheckOutRequest(i, i).toByteString).toByteString
  /**
   * Decodes with the dummy cipher then the protocol decoder; either step failing throws through
   * get.
   */
  private def response(p: Packet): Response = decoder.decodeResponse(ByteStringReader(p.decode(new DummyPacketCipher).get.bytes)).get
  private def startServer(probe: TestProbe, ssl: Option[SSLContext] = None): Int = {
    val port = freePort()
    system.actorOf(Props(new Server(port, probe.ref, ssl)))
    port
  }
  private def connect(port: Int): Socket = {
    var s: Socket = null
    // Retries because the server actor binds asynchronously after being created.
    eventually(5)(try { s = new Socket("127.0.0.1", port); true } catch { case _: java.io.IOException => false })
    // A ten-second read timeout makes a missing answer fail the test instead of hanging.
    s.setSoTimeout(10000)
    s
  }
  private def readPackets(s: Socket, n: Int): List[Packet] = {
    val (reader, buf) = (new PacketReader, new Array[Byte](4096))
    var got = List.empty[Packet]
    // Reads until n packets are complete, carrying partial frames across reads in the reader; a
    // read of -1 means the peer closed early and fails the assertion.
    while (got.size < n) { val k = s.getInputStream.read(buf); assertTrue(k > 0); got ++= reader.pickup(ByteString.fromArray(buf, 0, k)).getOrElse(Nil) }
    got
  }

  @Test def serverDecodesFramedRequestsAndAnswersFramed(): Unit = {
    val probe = TestProbe()
    val s = connect(startServer(probe))
    val out = s.getOutputStream
    out.write(frame(1).toArray)
    out.write((frame(2) ++ frame(3)).toArray)
    // Frame 4 is split mid-way with a pause, so the server sees it over two reads.
    out.write(frame(4).take(5).toArray); out.flush(); Thread.sleep(200); out.write(frame(4).drop(5).toArray)
    // Frames sent alone, merged and split all arrive in order as separate requests.
    for (i <- 1 to 4) assertEquals(new CheckOutRequest(i, i), probe.expectMsgType[CheckOutRequest])
    assertEquals((1 to 4).map(i => new CheckOutResponse(i, 0)), readPackets(s, 4).map(response))
    // The sender of the last request is the Service actor, which is watched for its stop.
    val service = probe.lastSender
    probe.watch(service)
    // Closing the client socket runs onClosed and then stops the service actor.
    s.close()
    probe.expectMsg("closed")
    probe.expectTerminated(service)
  }

  @Test def serviceClosesTheConnection(): Unit = {
    val probe = TestProbe()
    val s = connect(startServer(probe))
    s.getOutputStream.write(frame(1).toArray)
    probe.expectMsgType[CheckOutRequest]
    probe.lastSender ! "close"
    probe.expectMsg("closed")
    // The response queued before the close still reaches the client, and the stream then ends.
    assertEquals(new CheckOutResponse(1, 0), response(readPackets(s, 1).head))
    assertEquals(-1, s.getInputStream.read())
  }

  @Test def tlsCarriesRequestsAndResponsesLargerThanARecord(): Unit = {
    val (serverProbe, clientProbe) = (TestProbe(), TestProbe())
    val port = startServer(serverProbe, Some(serverCtx))
    // retryConnection lets the client keep trying until the TLS server is listening.
    val client = system.actorOf(Props(new Client(port, clientProbe.ref, retryConnection = true, sslContext = Some(clientCtx))))
    // The socket actor is sent to the probe first, then Connected once the handshake is done.
    val socket = clientProbe.expectMsgType[ActorRef](10.seconds)
    clientProbe.expectMsg(10.seconds, Connected)
    // A request sent to the client port is framed and written over TLS.
    client ! new CheckOutRequest(7, 7)
    assertEquals(new CheckOutResponse(7, 0), response(clientProbe.expectMsgType[Packet]))
    val n = 3000 // about 63 KB of framed requests in one write, several TLS records
    socket ! Tcp.Write((1 to n).map(frame).reduce(_ ++ _))
    assertEquals((1 to n).map(i => new CheckOutResponse(i, 0)),
      clientProbe.receiveN(n, 30.seconds).map(p => response(p.asInstanceOf[Packet])))
    // The server saw the first request plus the n bulk ones.
    assertEquals(n + 1, serverProbe.receiveN(n + 1, 5.seconds).size)
    socket ! Tcp.Close
    clientProbe.expectMsg(Closed)
    serverProbe.expectMsg("closed")
  }

  @Test def tlsRecordsArrivingInPiecesStillDecode(): Unit = {
    val (serverProbe, clientProbe) = (TestProbe(), TestProbe())
    // Joins two adaptors, cutting every write into received pieces of 7 bytes.
    class Relay extends Actor {
      val server = context.actorOf(Props(new TLSAdaptor(self, Some(serverCtx))))
      val client = context.actorOf(Props(new TLSAdaptor(self, Some(clientCtx), true)))
      server ! Tcp.Register(serverProbe.ref); client ! Tcp.Register(clientProbe.ref)
      def receive = {
        // Writes from the client adaptor go to the server adaptor and the other way round, each
        // cut into seven-byte Received messages.
        case Tcp.Write(b, _) => val to = if (sender() == client) server else client; b.grouped(7).foreach(to ! Tcp.Received(_))
        // A packet sent to the relay is written by the client adaptor toward the server.
        case p: Packet => client ! p
      }
    }
    val relay = system.actorOf(Props(new Relay))
    relay ! Packet(bs(1)) // written before the handshake ends
    clientProbe.expectMsg(10.seconds, Connected)
    serverProbe.expectMsg(10.seconds, Connected)
    // The packet written before the handshake is delivered once the connection is up.
    serverProbe.expectMsg(Packet(bs(1)))
    // Four thousand bytes so the packet spans many seven-byte pieces.
    val big = Packet(ByteString(Array.tabulate(4000)(_.toByte)))
    relay ! big
    serverProbe.expectMsg(big)
    serverProbe.expectNoMessage(300.millis) // Connected comes once
  }

  /**
   * Starts the client before anything listens on the port, so its first attempts must fail and be
   * retried.
   */
  @Test def clientPortRetriesAndExchangesFramedPackets(): Unit = {
    val (port, probe) = (freePort(), TestProbe())
    val client = system.actorOf(Props(new Client(port, probe.ref, retryConnection = true)))
    // Gives the client time to fail at least once before the server socket opens.
    Thread.sleep(500)
    val server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))
    try {
      server.setSoTimeout(10000)
      val s = server.accept()
      probe.expectMsgType[ActorRef](5.seconds)
      probe.expectMsg(Connected)
      // A raw framed packet from the plain socket reaches the probe as a Packet.
      s.getOutputStream.write(Packet(bs(1, 2)).toByteString.toArray)
      probe.expectMsg(Packet(bs(1, 2)))
      client ! new CheckOutRequest(5, 6)
      // A request sent to the client port appears on the wire as one framed packet.
      assertEquals(List(Packet(new CheckOutRequest(5, 6).toByteString)), readPackets(s, 1))
      s.close()
      // Closing the server-side socket makes the client port report Closed.
      probe.expectMsg(Closed)
    } finally server.close()
  }
}
