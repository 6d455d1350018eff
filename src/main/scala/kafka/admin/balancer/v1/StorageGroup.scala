/*
 * Tracks one broker's share of a rebalance: its queued MoveTasks, the partitions already moved,
 * and a byte budget maxSize2Move that scheduled sizes are counted against. Reads and updates of
 * scheduledSize inside the budget methods hold lock, while the task list and moved set are plain
 * collections.
 */
package kafka.admin.balancer.v1

import java.util

import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.Node
import org.apache.kafka.clients.admin.LogDirDescription

import scala.collection.mutable

// StorageGroup represents a broker to hold all TopicPartitions which will be move out or move into.
class StorageGroup(val id: Int, val node: Node, maxSize2Move: Long, logDirsInBroker: mutable.Map[String, LogDirDescription]) {
    /**
     * Bytes already committed to moves on this broker, set back to zero by resetScheduledSize.
     */
    var scheduledSize: Long = 0L
    val lock = new Object()

    protected val tasks = new util.ArrayList[MoveTask]()
    /**
     * Lets topicPartitionMoved report partitions already handled; adding one twice keeps a single
     * entry.
     */
    private val movedTopicPartitions = new mutable.HashSet[TopicPartition]()

    def addTask(task: MoveTask): Unit = tasks.add(task)

    def getTasks: util.ArrayList[MoveTask] = tasks

    def getLogDirsInBroker: mutable.Map[String, LogDirDescription] = logDirsInBroker

    def addMovedTopicPartition(movedPartition: TopicPartition): Unit = {
        movedTopicPartitions.add(movedPartition)
    }

    def topicPartitionMoved(tp: TopicPartition): Boolean = movedTopicPartitions.contains(tp)

    /**
     * With no size given, this is true only while some budget is left.
     */
    def hasSpaceForScheduling(): Boolean = hasSpaceForScheduling(0L)

    /**
     * The test is strictly greater: with a budget of 100 and 60 scheduled, a size of 40 fails
     * here, although checkCanMove(40) passes.
     */
    def hasSpaceForScheduling(size: Long): Boolean = {
        if (availableSizeToMove() > size) {
            true
        } else {
            false
        }
    }

    def availableSizeToMove(): Long = lock synchronized {
        maxSize2Move - scheduledSize
    }

    def incScheduledSize(size: Long): Unit = lock synchronized {
        scheduledSize += size
    }

    def getScheduledSize(): Long = lock synchronized {
        scheduledSize
    }

    def resetScheduledSize(): Unit = lock synchronized {
        scheduledSize = 0L
    }

    /*
    size is the replica size of this TopicPartition
     */
    def checkCanMove(size: Long): Boolean = lock synchronized {
        // Allows filling the budget exactly, and only checks: scheduledSize is left unchanged.
        if (maxSize2Move - (scheduledSize + size) >= 0L) {
            true
        } else {
            false
        }
    }
}
