/*
 * Holds one planned replica move: moveSize for partition tp between two log directories on a
 * broker.
 */
package kafka.admin.balancer.v1

import org.apache.kafka.common.TopicPartition

case class DiskMoveTask(broker: Int, moveSize: Long, tp: TopicPartition, sourceLogDir: String, destLogDir: String)
