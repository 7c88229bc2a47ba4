/*
 * Result codes. Success is the first value and gets id 0, and the others use explicit negative
 * ids.
 */
package codebook.runtime.protocol

object ResultStatus extends Enumeration {
  val Success = Value
  val Failure = Value(-1)
  val InvalidUserId = Value(-9)
  val RetryLater = Value(-10)
}
