/*
 * Immutable 3D float vector with component-wise arithmetic, min and max, squared and true length,
 * and a partial order. Equality compares the three components with Float ==, not the case-class
 * default.
 */
package codebook.runtime.math
import java.lang.Math._

import codebook.runtime.protocol.Position

// 3D vector with Float values
case class Float3(x: Float, y: Float, z: Float) {
  /** Min value, element-wise. */
  def min(other: Float3): Float3 = Float3.min(this, other)
  /** Max value, element-wise. */
  def max(other: Float3): Float3 = Float3.max(this, other)

  // Partial ordering, v1 < v2 iff for all components, v1[i] < v2[i]
  def <(other: Float3): Boolean = x < other.x && y < other.y && z < other.z
  /**
   * Every component must hold, so (1,5,3) and (2,3,4) are incomparable: neither <= holds in either
   * direction.
   */
  def <=(other: Float3): Boolean = x <= other.x && y <= other.y && z <= other.z

  def +(other: Float3): Float3 = Float3(x + other.x, y + other.y, z + other.z)
  def -(other: Float3): Float3 = Float3(x - other.x, y - other.y, z - other.z)
  def +(n: Float): Float3 = Float3(x + n, y + n, z + n)
  /**
   * The Int divisor is widened to Float, so dividing by 0 yields Infinity or NaN components, not
   * an exception.
   */
  def /(div: Int): Float3 = Float3(x / div, y / div, z / div)

  /**
   * Skips the square root, which is enough for comparing distances.
   */
  def length2: Float = x*x + y*y + z*z
  def length: Double = sqrt(length2)

  def abs: Float3 = Float3(Math.abs(x), Math.abs(y), Math.abs(z))

  def ==(other: Float3) = x == other.x && y == other.y && z == other.z
  override def equals(other: Any) = other match{
    case that: Float3 => this == that
    case _ => false
  }
}

object Float3{
  /**
   * For example, min((1,5,2),(3,0,2)) = (1,0,2).
   */
  def min(a: Float3, b: Float3): Float3 = Float3(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z))
  def max(a: Float3, b: Float3): Float3 = Float3(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z))

  // allow to convert Position to Float3
  def apply[PT](pos: Position[PT]): Float3 = pos.toFloat3
}
