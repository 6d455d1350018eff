/*
 * A destination broker that also tracks its remaining capacity and the bytes placed on each log
 * dir, so callers can pick the least-used dir. addTask records a task and charges its size both to
 * the chosen dir and to remaining.
 */
package kafka.admin.balancer.v1

import scala.collection.mutable
import org.apache.kafka.common.Node
import org.apache.kafka.clients.admin.LogDirDescription

import scala.jdk.CollectionConverters._

class Target(id: Int, node: Node, maxSize2Move: Long, private[this] val capacity: Long, 
    var remaining: Long, logDirsInBroker: mutable.Map[String, LogDirDescription])
    extends StorageGroup(id, node, maxSize2Move, logDirsInBroker) {

    /**
     * Starts from the replica bytes now held in each log dir; for example, dirs holding 5 and 3
     * bytes make the second the minimum.
     */
    private val diskUsage = {
        val m = new mutable.HashMap[String, Long]()
        logDirsInBroker.foreach(e => {
            m += e._1 -> e._2.replicaInfos().asScala.map(r => r._2.size()).sum
        })
        m
    }
    /**
     * minBy throws on an empty map, so a target needs at least one log dir.
     */
    private var minUsedDisk = diskUsage.minBy(_._2)._1

    override def addTask(task: MoveTask): Unit = {
        tasks.add(task)
        updateMinUsedDisk(task)
        remaining -= task.moveSize
    }

    private def updateMinUsedDisk(task: MoveTask): Unit = {
        // If the task names no log dir, require throws before disk usage or remaining is updated,
        // and an unknown dir throws on lookup.
        require(task.logDir.isDefined)
        diskUsage(task.logDir.get) += task.moveSize
        minUsedDisk = diskUsage.minBy(_._2)._1
    }

    def getMinUsedDisk: String = minUsedDisk
}
