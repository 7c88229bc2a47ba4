/*
 * Relays traffic between a TCP connection actor (`before`) and a downstream actor that announces
 * itself with `Tcp.Register`, optionally encrypting it with TLS. When an `SSLContext` is given,
 * `preStart` builds an `SSLEngine` and starts the handshake. Incoming `Received` bytes go through
 * `_doUnwrap`, and outgoing `Write` bytes go through `_doWrap`. Those two methods and
 * `_doHandshaking` call one another and share the four engine buffers. Writes made before the
 * handshake finishes are held in `_pending` and flushed on FINISHED. Decrypted data reaches the
 * downstream actor either as raw `ByteString`s or as `Packet`s cut by a `PacketReader`.
 */
package codebook.runtime.io

import java.nio.ByteBuffer

import akka.actor._
import akka.dispatch.ControlMessage
import akka.io.Tcp
import akka.io.Tcp.{Received, Write}
import akka.util.ByteString
import javax.net.ssl._

import codebook.runtime.packet.{Packet, PacketReader}
import codebook.runtime.protocol.SystemMessages

/**
  * TLS/SSL Adaptor, works between Tcp connection and business logic actor
  * @param before Tcp connection actor
  * @param sslCtx when SSLContext is set, the SSL/TLS handshaking begins as soon as this adaptor starts,
  *               or it will just pass through.
  * @param isSSLClient run the SSL engine in client mode or not
  * @param useRawData true: receive ByteString; false: receive [[codebook.runtime.packet.Packet]]
  */
class TLSAdaptor(before:ActorRef, sslCtx:Option[SSLContext] = None, isSSLClient:Boolean = false, useRawData:Boolean = false) extends Actor with ActorLogging {
  /**
   * Stays None without an `SSLContext`, and every message handler then takes the pass-through
   * branch.
   */
  private var _engine:Option[SSLEngine] = None
  /**
   * Wrap buffers hold TLS records and unwrap buffers hold plain application bytes; they start at
   * the session's packet and application sizes and are replaced by larger copies on overflow.
   */
  private var _sendWrapBuffer:ByteBuffer = null
  private var _sendUnwrapBuffer:ByteBuffer = null
  private var _recvWrapBuffer:ByteBuffer = null
  private var _recvUnwrapBuffer:ByteBuffer = null

  private var _established = false
  /**
   * Bytes are appended here while `_established` is false and wrapped in one go once the handshake
   * reports FINISHED.
   */
  private var _pending = ByteString.empty // written before the handshake ended
  private var _after:Option[ActorRef] = None
  /**
   * Only present when `useRawData` is false; it turns decrypted or pass-through bytes into
   * `Packet`s.
   */
  private val _reader:Option[PacketReader] = if(!useRawData) Some(new PacketReader) else None

  // If the TCP actor dies, the resulting `Terminated` is handled like `Closed` and this actor
  // stops.
  context watch before

  override def preStart(): Unit = {
    sslCtx.foreach{ ctx =>
      _engine = Option(ctx.createSSLEngine())
    }

    _engine match {
      case Some(e) =>
        log.info("Setting up SSLClient")
        e.setUseClientMode(isSSLClient)
        e.beginHandshake()

        val session = e.getSession
        val (wl,uwl) = (session.getPacketBufferSize,session.getApplicationBufferSize)
        _sendWrapBuffer = ByteBuffer.allocate(wl)
        _sendUnwrapBuffer = ByteBuffer.allocate(uwl)
        _recvWrapBuffer = ByteBuffer.allocate(wl)
        _recvUnwrapBuffer = ByteBuffer.allocate(uwl)
        // The receive-side buffers are flipped so they start in read mode with nothing readable,
        // which `_doUnwrap` relies on when it calls `compact` first.
        _recvWrapBuffer.flip()
        _recvUnwrapBuffer.flip()

        // For a client this usually yields NEED_WRAP, so the first handshake record is sent before
        // any data arrives.
        _doHandshaking(e,e.getHandshakeStatus)
      case _ => // nothing to do
    }
  }

  private def _doWrap(e:SSLEngine, src:ByteBuffer):Unit = {
    var loop = false
    var stat = SSLEngineResult.HandshakeStatus.NEED_WRAP
    do {
      loop = false
      try {
        val r = e.wrap(src, _sendWrapBuffer)
        stat = r.getHandshakeStatus // get handshake status after operation.. if BUFFER_OVERFLOW, does it change?

        if (r.bytesProduced() > 0) {
          _sendWrapBuffer.flip()
          before ! Write(ByteString(_sendWrapBuffer))
          _sendWrapBuffer.clear()
        }

        r.getStatus match {
          case SSLEngineResult.Status.OK => // wrap the rest of the source, one record at a time
            // The loop stops when a pass consumed nothing, so an engine that makes no progress
            // cannot spin forever.
            loop = r.bytesConsumed() > 0 && src.hasRemaining
          case SSLEngineResult.Status.BUFFER_OVERFLOW =>
            val appSize = e.getSession.getApplicationBufferSize
            // The new buffer is sized as the bytes already written plus one application-buffer
            // size, and it keeps those bytes. For example, 100 written and 16384 app size gives
            // 16484.
            val b = ByteBuffer.allocate(appSize + _sendWrapBuffer.position())
            _sendWrapBuffer.flip()
            b.put(_sendWrapBuffer)
            _sendWrapBuffer = b
            // retry the operation
            loop = true
          case SSLEngineResult.Status.BUFFER_UNDERFLOW => // should not reach here
          case SSLEngineResult.Status.CLOSED =>
        }
      } catch {
        case e:SSLHandshakeException =>
          log.error(s"${e.getMessage}")
          loop = false
      }
    }
    while(loop)

    // Whatever status the last wrap left drives the next handshake step, which may wrap again or
    // wait for input.
    _doHandshaking(e,stat)
  }

  private def _doUnwrap(e:SSLEngine, src:ByteBuffer):Unit = {
    var loop = false
    var stat = SSLEngineResult.HandshakeStatus.NEED_UNWRAP
    var unwrapStat = SSLEngineResult.Status.OK

    // `compact` keeps unread leftovers from an earlier read at the front. If 10 are left, capacity
    // is 30 and 50 arrive, the buffer is replaced by one of 60.
    _recvWrapBuffer.compact()
    if (_recvWrapBuffer.remaining() < src.remaining()) {
      val b = ByteBuffer.allocate(_recvWrapBuffer.position() + src.remaining())
      _recvWrapBuffer.flip()
      b.put(_recvWrapBuffer)
      _recvWrapBuffer = b
    }
    _recvWrapBuffer.put(src)
    _recvWrapBuffer.flip()

    do {
      loop = false
      val r = e.unwrap(_recvWrapBuffer,_recvUnwrapBuffer)

      if(r.bytesProduced() > 0) {
        _recvUnwrapBuffer.flip()
        _reader match {
          case Some(reader) =>
            reader.pickup(ByteString(_recvUnwrapBuffer)).toList.flatten.foreach { pkt =>
              _after.foreach(_ ! pkt)
            }
          case None =>
            _after.foreach(_ ! ByteString(_recvUnwrapBuffer))
        }
        _recvUnwrapBuffer.clear()
      }

      stat = r.getHandshakeStatus
      unwrapStat = r.getStatus

      unwrapStat match {
        case SSLEngineResult.Status.OK => // do nothing
        case SSLEngineResult.Status.BUFFER_OVERFLOW =>
          val appSize = e.getSession.getApplicationBufferSize
          val b = ByteBuffer.allocate(appSize + _recvUnwrapBuffer.position())
          _recvUnwrapBuffer.flip()
          b.put(_recvUnwrapBuffer)
          _recvUnwrapBuffer = b
          // retry the operation
          loop = true
        case SSLEngineResult.Status.BUFFER_UNDERFLOW =>
        case SSLEngineResult.Status.CLOSED =>
      }

      if(!loop) {
        _doHandshaking(e,stat)
        // Keeps unwrapping while whole records remain from one TCP read; on BUFFER_UNDERFLOW the
        // partial record waits in the buffer for the next `Received`.
        loop = unwrapStat == SSLEngineResult.Status.OK && _recvWrapBuffer.position() < _recvWrapBuffer.limit()
      }
    }
    while (loop)
  }

  private def _runDelegateTask(e:SSLEngine):Unit = {
    Option(e.getDelegatedTask).foreach(_.run())
  }

  private def _doHandshaking(e:SSLEngine, res:SSLEngineResult.HandshakeStatus): Unit = {
    var loop = true
    var r = res

    while (loop) {
      r match {
        // The empty send buffer is the source here, so only handshake records are produced.
        case SSLEngineResult.HandshakeStatus.NEED_WRAP => _doWrap(e, _sendUnwrapBuffer)
        // The handshake resumes from `_doUnwrap` when the peer's next bytes arrive.
        case SSLEngineResult.HandshakeStatus.NEED_UNWRAP => loop = false // wait for incoming data
        case SSLEngineResult.HandshakeStatus.NEED_TASK =>
          _runDelegateTask(e)
        case SSLEngineResult.HandshakeStatus.FINISHED =>
          log.info(s"[${if(isSSLClient) "client" else "server"}]TLS handshaking done")
          // Guarded by `_established` so `Connected` goes out only once, even if FINISHED is seen
          // again.
          if (!_established) _after.foreach(_ ! SystemMessages.Connected)
          _established = true
          // `_pending` is cleared before wrapping, so a nested pass through this method cannot
          // send the same bytes twice.
          if (_pending.nonEmpty) { val p = _pending; _pending = ByteString.empty; _doWrap(e, p.asByteBuffer) }
        case _ =>
          loop = false
      }

      // The status is re-read from the engine after each step, because running a task or a wrap
      // changes it.
      r = e.getHandshakeStatus
    }
  }

  def receive: Receive = {
    case Received(bytes) => // decrypt
      _engine match {
        case Some(e) =>
          _doUnwrap(e,bytes.asByteBuffer)
        case None =>
          _reader match {
            case Some(reader) =>
              reader.pickup(bytes).toList.flatten.foreach{ pkt => _after.foreach(_ ! pkt)}
            case None =>
              _after.foreach(_ ! bytes)
          }
      }
    case write @ Write(bytes,_) => // encrypt
      _engine match {
        case Some(e) if !_established =>
          _pending ++= bytes
        case Some(e) =>
          _doWrap(e, bytes.asByteBuffer)
        case None =>
          before ! write
      }
    case SystemMessages.Closed | Terminated(_) =>
      _after.foreach(_ ! SystemMessages.Closed)
      context stop self
    case Tcp.Register(after,_,_) =>
      _after= Some(after)
      // without SSLContext the connection is ready right away
      sslCtx.getOrElse {
        after ! SystemMessages.Connected
      }
    case cmd:Tcp.CloseCommand =>
      before ! cmd
    case msg:ControlMessage =>
      // Control messages from the TCP side go downstream, and those from anyone else go to the
      // connection.
      if(sender() == before) _after.foreach{_ ! msg}
      else before ! msg
    case msg:Packet =>
      // The `Packet` is sent back to `self` as a `Write`, so it goes through the same pending,
      // encrypt or pass-through path as raw writes.
      self ! Write(msg.toByteString)
  }
}
