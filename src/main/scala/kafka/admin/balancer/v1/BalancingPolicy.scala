/*
 * Tracks shared totals of capacity and used space, plus an average utilization percentage, for a
 * policy whose subclasses decide how a broker's log directories feed those totals and their own
 * utilization figure. initAvgUtilization derives the average from the totals, so accumulation must
 * finish first; reset zeroes all three for a new pass.
 */
package kafka.admin.balancer.v1

import org.apache.kafka.clients.admin.LogDirDescription

import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import scala.collection.mutable

abstract class BalancingPolicy {
  final protected val totalCapacities = new AtomicLong(0)
  final protected val totalUsedSpaces = new AtomicLong(0)
  final protected val avgUtilizations = new AtomicDouble(0.0d)

  def reset(): Unit = {
    totalCapacities.set(0)
    totalUsedSpaces.set(0)
    avgUtilizations.set(0)
  }

  def accumulateSpaces(logDirsInBroker: mutable.Map[String, LogDirDescription]): Unit

  def getUtilization(logDirsInBroker: mutable.Map[String, LogDirDescription]): Double

  def initAvgUtilization(): Unit = {
    // Zero capacity leaves the previous average unchanged, avoiding division by zero.
    if (totalCapacities.get > 0) {
      // This is a percentage rounded to three decimals. For example, 1 used out of 3 capacity
      // gives 33.333. A fixed locale keeps the text parseable.
      val avgU = "%.3f".formatLocal(Locale.ROOT, totalUsedSpaces.get() * 100.0 / totalCapacities.get()).toDouble
      avgUtilizations.set(avgU)
    }
  }

  def getAvgUtilization(): Double = {
    avgUtilizations.get()
  }

  private[balancer] def getName: String

  override def toString(): String = {
    classOf[BalancingPolicy].getSimpleName + "." + this.getClass.getSimpleName
  }
}
