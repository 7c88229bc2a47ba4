/*
 * A Request that also carries a result status. The status is appended after the request header as
 * a little-endian short, so the header takes twelve bytes in total.
 */
package codebook.runtime.protocol

import akka.util.ByteString

abstract class Response(timestamp: Long, val resultStatus: Short) extends Request(timestamp) {
  import codebook.runtime.util.ByteStringHelper.LE._

  override def toByteString: ByteString = super.toByteString ++ shortToByteString(resultStatus)

  /**
   * Two responses are equal only when both timestamp and resultStatus match.
   */
  def ==(other: Response) = super.== (other) && resultStatus == other.resultStatus

  override def equals(other: Any): Boolean = other match {
    case other: Response  => this == other
    case _                => false
  }
}
