/*
 * Describes a three-axis position that can become a Float3 or be written as bytes. IntPosition3
 * implements it with ints, and PositionConversion lets any Position stand in for a Float3.
 */
package codebook.runtime.protocol

import codebook.runtime.math.Float3

import akka.util.ByteString

trait Position[T] {
  def x: T
  def y: T
  def z: T
  def toFloat3: Float3

  def toByteString: ByteString
  def size: Int
}

case class IntPosition3(override val x: Int, override val y: Int, override val z: Int) extends Position[Int] {

  import codebook.runtime.util.ByteStringHelper.LE._

  /**
   * Writes x, y and z as little-endian ints, in that order, for 12 bytes, which matches size.
   */
  override def toByteString =
    intToByteString(x) ++
      intToByteString(y) ++
      intToByteString(z)

  override def toFloat3 = Float3(x, y, z)

  /**
   * Compares the three coordinates only, and equals delegates here. For example,
   * IntPosition3(1,2,3) equals IntPosition3(1,2,3).
   */
  def ==(other: IntPosition3): Boolean = {
    x == other.x && y == other.y && z == other.z
  }

  def !=(other: IntPosition3): Boolean = {
    !(this == other)
  }

  override def equals(other: Any): Boolean = other match {
    case other: IntPosition3  => this.==(other)
    case _                    => false
  }

  override def size = 12

  override def toString(): String = s"IntPosition3($x,$y,$z)"
}

object PositionConversion {
  import scala.language.implicitConversions
  /**
   * With this import in scope, any Position can be passed where a Float3 is expected.
   */
  implicit def positionToFloat3[PT](pos: Position[PT]): Float3 = pos.toFloat3
}
