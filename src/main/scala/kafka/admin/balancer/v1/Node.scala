/*
 * Computes broker-level disk usage for balancing. accumulateSpaces adds one broker's log-dir
 * capacity and replica bytes into shared running totals. getUtilization works out a single
 * broker's used-to-capacity percentage and leaves those totals untouched.
 */
package kafka.admin.balancer.v1

import scala.collection.mutable
import java.util.Locale

import org.apache.kafka.clients.admin.LogDirDescription

import scala.jdk.CollectionConverters._

class Node extends BalancingPolicy {

  override private[balancer] def getName: String = "brokernode"

  override def accumulateSpaces(logDirsInBroker: mutable.Map[String, LogDirDescription]): Unit = {
    // Capacity is summed over every log dir of the broker, and getAsLong throws if a dir reports
    // no total.
    totalCapacities.addAndGet(logDirsInBroker.map(e => e._2.totalBytes().getAsLong).sum)
    logDirsInBroker.foreach(e => {
      e._2.replicaInfos().asScala.foreach(r => {
        totalUsedSpaces.addAndGet(r._2.size())
      })
    })
  }

  override def getUtilization(logDirsInBroker: mutable.Map[String, LogDirDescription]): Double = {
    var totalCapacity = 0L
    var totalUsed = 0L

    totalCapacity += logDirsInBroker.map(e => e._2.totalBytes().getAsLong).sum
    logDirsInBroker.foreach(e => {
      e._2.replicaInfos().asScala.foreach(r => {
        totalUsed += r._2.size()
      })
    })

    // Zero capacity returns -1.0 instead of dividing by zero; for example, 250 bytes used of 1000
    // gives 25.0.
    if (totalCapacity == 0) {
      -1.0D
    } else {
      // rounded to three decimals; a fixed locale keeps the text parseable
      "%.3f".formatLocal(Locale.ROOT, (totalUsed * 100.0D) / totalCapacity).toDouble
    }
  }
}
