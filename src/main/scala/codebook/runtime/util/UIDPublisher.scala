/*
 * Builds Long IDs from three parts: the millisecond offset from DATE_BASE shifted left 22 bits,
 * the low 10 bits of unitId shifted left 12, and a 12-bit sequence within each millisecond.
 * publish changes shared fields without a lock; safePublish runs it under this instance's monitor.
 */
package codebook.runtime.util

trait UIDPublisher {
  def unitId: Int

  private var _currentTime: Long = 0
  private var _seq: Int = 0

  /**
   * For example, unitId 5 gives 5 << 12 = 20480.
   */
  private def _unitIdField = (unitId & 0x03FF) << 12

  private var _currentTimeField: Long = 0
  // 2016.2.1
  private val DATE_BASE = 1454252400000L

  private def _newCurrentTime(t: Long) : Unit = {
    _currentTime = t
    _currentTimeField = (_currentTime - DATE_BASE) << 22
    _seq = 0
  }

  def publish: Long = {
    val t = System.currentTimeMillis()
    // If the clock has not moved past the stored time, the sequence goes up by one. Past 4095, the
    // stored time moves one millisecond ahead and the sequence restarts at 0.
    if (_currentTime == 0 || _currentTime < t) {
      _newCurrentTime(t)
    } else {
      _seq += 1
      if (_seq > 4095) {
        _newCurrentTime(_currentTime + 1)
      }
    }
    _currentTimeField + _unitIdField + _seq
  }

  def safePublish: Long = this.synchronized {
    publish
  }
}
