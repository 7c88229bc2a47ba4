/*
 * Adds implicit send and close methods to any ActorRef, turning packets, requests and responses
 * into ByteStrings that reach that actor as Tcp.Write messages.
 */
package codebook.runtime.io

import akka.actor.ActorRef
import akka.io.Tcp
import akka.util.ByteString
import codebook.runtime.packet.Packet
import codebook.runtime.protocol.{Request, Response}
import codebook.runtime.protocol.SystemMessages.GoodBy

object PortConversion {
  
  implicit class TcpPort(port: ActorRef) {  
    
    def send(bytes: ByteString): Unit = port ! Tcp.Write(bytes)

    /**
     * Each typed overload funnels into the ByteString send, so one payload becomes one Tcp.Write.
     */
    def send(packet: Packet) : Unit = this.send(packet.toByteString)

    def send(req: Request) : Unit = this.send(req.toByteString)

    def send(res: Response) : Unit = this.send(res.toByteString)
    
    /**
     * Tcp.Close is sent before GoodBy, and Akka keeps that order between one sender and one
     * receiver.
     */
    def close() : Unit = { port ! Tcp.Close; port ! GoodBy }

  }
}
