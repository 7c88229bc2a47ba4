/*
 * Builds a three-node cluster on loopback whose nodes find each other through an in-memory beacon
 * map, then checks membership, service startup, how the arranger picks a desk and a router client.
 * setUp starts node 1 alone with a one-room desk and the arranger, books and checks in uid 1 so
 * that room is taken, and records the answer for uid 2 while no other desk exists. Only then do
 * node 2 (three rooms, roles desk and extra) and node 3 (no roles, a router desk) join. The tests
 * read the values recorded in setUp, so that order must stay as it is.
 */
package codebook.runtime

import java.util.concurrent.ConcurrentHashMap

import akka.actor.ActorSystem
import akka.cluster.Member
import akka.pattern.ask
import akka.routing.{GetRoutees, Routees}
import akka.util.Timeout
import codebook.runtime.TestUtil._
import codebook.runtime.server._
import codebook.runtime.server.reservationdesk._
import codebook.runtime.util.{AkkaConfigBuilder, HasAkkaConfig}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

object ClusterTest {
  implicit val timeout: Timeout = Timeout(5.seconds)
  /**
   * Shared by every Node: sendBeacon stores the node's serialised address under its sign, and
   * queryServer lists all entries, which is how later nodes find node 1.
   */
  private val beacons = new ConcurrentHashMap[String, String]()

  class Node(id: Int, val roles: List[String], svcs: Set[ClusterService], parts: HasAkkaConfig*) extends ClusterManager {
    val host = "127.0.0.1"
    val port = freePort()
    def category = "test"
    override def myId = id
    override def pollingDuration = 1
    override def services = svcs
    override def terminationWaitingDuration = 20.seconds
    /**
     * Volatile because onMemberUp adds to it from cluster threads while the test thread reads it;
     * each member-up event is prepended.
     */
    @volatile var ups = List.empty[Member]
    override def onMemberUp(member: Member): Unit = ups ::= member
    protected def queryServer() = beacons.asScala.toList
    protected def sendBeacon(sign: String) = myAddress.foreach(a => beacons.put(sign, a.serialize))
    /**
     * Building a Node starts it: the system's config joins this node's config with the given
     * parts' configs, falling back to the quiet settings, and start runs right after.
     */
    val system = ActorSystem("Cluster", AkkaConfigBuilder(this +: parts: _*).toConfig.withFallback(quiet))
    start()(system)
  }

  def arranger() = new HasAkkaConfig with ReservationArranger { def serviceRole = "desk" }
  val (desk1, desk2, routerDesk, arranger1) =
    (new ReservationDesk { override def initialRoomSize = 1 }, new ReservationDesk { override def initialRoomSize = 3 }, new ReservationDesk {}, arranger())
  var nodes = List.empty[Node]
  var (checkedIn1, noRoom) = (Option.empty[Long], Option.empty[ReservationResponse])

  @BeforeClass def setUp(): Unit = {
    nodes = List(new Node(1, List("desk"), Set(desk1, arranger1), desk1, arranger1))
    eventually(20)(arranger1.isReady) // the desk on the arranger's own node
    val made = Await.result(arranger1.makeReservation(1), 5.seconds).asInstanceOf[MakeReservationResponse]
    // Checking in uid 1 fills desk1's only room, which the later tests rely on as the free-room
    // count of zero.
    checkedIn1 = desk1.blockCheckIn(made.token.bytes)
    // Asked while desk1 is the only desk and has no free room, so the answer is kept to be
    // asserted as NoRoom.
    noRoom = Some(Await.result(arranger1.makeReservation(2), 5.seconds))
    // Nodes 2 and 3 can only join through node 1's beacon, so it must be in the map before they
    // are built.
    eventually(5)(beacons.containsKey("cluster_node:1"))
    nodes :+= new Node(2, List("desk", "extra"), Set(desk2), desk2)
    nodes :+= new Node(3, Nil, Set(), routerDesk)
    // Each node counts its own member-up as well, so three ups per node means every node has seen
    // all three.
    eventually(30)(nodes.forall(_.ups.size == 3))
  }

  @AfterClass def tearDown(): Unit = nodes.map(_.system.terminate()).foreach(Await.result(_, 20.seconds))
}

class ClusterTest {
  import ClusterTest._
  private def st(v: ResultStatus.Value) = v.id.toShort

  @Test def nodesJoinThroughKnownServersAndStartTheirServices(): Unit = {
    val addresses = nodes.map(_.cluster.get.selfAddress).toSet
    for (n <- nodes) assertEquals(addresses, n.ups.map(_.address).toSet)
    assertTrue(desk1.front.isDefined && desk2.front.isDefined && arranger1.operator.isDefined)
  }

  @Test def arrangerPicksTheDeskWithMostFreeRooms(): Unit = {
    // A fresh arranger that was never started answers NotInitialized instead of failing the
    // future.
    assertEquals(st(ResultStatus.NotInitialized), Await.result(arranger().makeReservation(9), 1.second).resultStatus)
    assertEquals(Some(1L), checkedIn1)
    assertEquals(st(ResultStatus.NoRoom), noRoom.get.resultStatus)
    // With desk1 at zero free rooms and desk2 at three, the next reservation must land on desk2,
    // so checking its token in there returns uid 3.
    eventually(10)(arranger1.numReservationDesk == 2)
    val made = Await.result(arranger1.makeReservation(3), 5.seconds).asInstanceOf[MakeReservationResponse]
    assertEquals(Some(3L), desk2.blockCheckIn(made.token.bytes))
  }

  @Test def routerClientReachesDesksOnOtherNodes(): Unit = {
    // Started on node 3's system with the role extra, which of the three nodes only node 2
    // carries.
    routerDesk.startAsLoadBalancedRouterClient(Some("extra"))(nodes(2).system)
    val router = routerDesk.front.get
    // Sending before the router has any routee could lose the request, so the test waits for a
    // non-empty routee list.
    eventually(10)(Await.result((router ? GetRoutees).mapTo[Routees], 5.seconds).routees.nonEmpty)
    val made = Await.result((router ? new MakeReservationRequest(0, 20)).mapTo[MakeReservationResponse], 5.seconds)
    assertEquals(Some(20L), routerDesk.blockCheckIn(made.token.bytes))
    assertTrue(routerDesk.blockCheckOut(20))
  }
}
