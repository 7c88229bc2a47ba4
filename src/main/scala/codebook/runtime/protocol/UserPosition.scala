/*
 * Pairs a user id with a typed Position, serializable to ByteString.
 */
package codebook.runtime.protocol

import akka.util.ByteString

trait UserPosition[T] {
  def userId: Long

  def pos: Position[T]

  def toByteString: ByteString
}
