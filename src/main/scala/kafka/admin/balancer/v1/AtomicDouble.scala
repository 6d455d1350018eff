/*
 * Holds a Double that threads can read and update atomically by storing its bit pattern in an
 * AtomicLong and converting on each access.
 */
package kafka.admin.balancer.v1

import java.lang
import java.util.concurrent.atomic.AtomicLong

class AtomicDouble(initialValue: Double) extends Number {
  private val bits: AtomicLong = new AtomicLong(lang.Double.doubleToLongBits(initialValue))

  def this() {
    this(0.0)
  }

  override def intValue(): Int = get.toInt

  override def floatValue(): Float = get.toFloat

  override def doubleValue(): Double = get

  /**
   * Compares bit patterns, not numeric values, so 0.0 and -0.0 do not match, while any NaN matches
   * a stored NaN because doubleToLongBits makes all NaNs the same bits.
   */
  def compareAndSet(expect: Double, update: Double): Boolean = {
    bits.compareAndSet(java.lang.Double.doubleToLongBits(expect), java.lang.Double.doubleToLongBits(update))
  }

  def set(newValue: Double): Unit = {
    bits.set(java.lang.Double.doubleToLongBits(newValue))
  }

  def get(): Double = java.lang.Double.longBitsToDouble(bits.get())

  def getAndSet(newValue: Double): Double = java.lang.Double.longBitsToDouble(bits.getAndSet(java.lang.Double.doubleToLongBits(newValue)))

  def weakCompareAndSet(expect: Double, update: Double): Boolean = {
    bits.weakCompareAndSet(java.lang.Double.doubleToLongBits(expect), java.lang.Double.doubleToLongBits(update))
  }

  override def longValue(): Long = get.toLong
}
