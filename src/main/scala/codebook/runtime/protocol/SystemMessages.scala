/*
 * Message objects and case classes, all Akka ControlMessages so a control-aware mailbox queues
 * them ahead of ordinary messages; TransmitTo pairs a payload with ids, Broadcast carries one
 * alone.
 */
package codebook.runtime.protocol

import akka.dispatch.ControlMessage

object SystemMessages {

  object Connected extends ControlMessage

  object ConnectFailed extends ControlMessage

  object Retry extends ControlMessage

  object Closed extends ControlMessage

  object GoodBy extends ControlMessage

  object Hello extends ControlMessage

  object Tick extends ControlMessage

  trait MessageWithID extends ControlMessage{
    def id: Long
  }

  case class TransmitTo(ids: List[Long],msg: AnyRef) extends  ControlMessage

  case class Broadcast(msg: AnyRef) extends  ControlMessage

}
