/*
 * Adds a catch-all handler to an Akka FSM. Packets are decoded into requests that the actor sends
 * to itself, `Response` events go to the socket as encoded packets, and `Tcp` commands are
 * forwarded to the socket. Closing stops the actor.
 */
package codebook.runtime.server

import akka.actor.{ActorRef, FSM}
import akka.io.Tcp
import codebook.runtime.io.PortConversion._
import codebook.runtime.protocol._
import codebook.runtime.packet._

import codebook.runtime.util._

trait UserServiceActorBase[S, D] extends FSM[S, D] with ApiHandlerSetter[S, D] {
  def decoder: Decoder
  def socket: ActorRef

  def onClosed(): State = {
    stop()
  }

  def commandDecoder: StateFunction = {
    case Event(pkt: Packet, _) => {
      // Each decoded command is sent back to `self`, so state-specific handlers process it as a
      // later event. Bytes that decode to `None` are dropped.
      pkt.decode(new DummyPacketCipher) foreach { pkt =>
        decoder.decodeRequest(new ByteStringReader(pkt.bytes)) foreach (cmd => self ! cmd)
      }
      stay()
    }
    case Event(res: Response, _) => {
      socket send Packet(res.toByteString).encode(new DummyPacketCipher)
      stay()
    }
    case Event(SystemMessages.Closed, _) => onClosed()
    case Event(cmd: Tcp.Command, _) => socket ! cmd; stay()
  }

  // initialization
  this.addUncategorizedHandlers(commandDecoder)
  this.setupHandlers()
}
