/*
 * Marks a broker that replicas move out of, and adds nothing to StorageGroup's budget tracking.
 */
package kafka.admin.balancer.v1

import scala.collection.mutable
import org.apache.kafka.common.Node
import org.apache.kafka.clients.admin.LogDirDescription

class Source(id: Int, node: Node, maxSize2Move: Long, logDirsInBroker: mutable.Map[String, LogDirDescription])
  extends StorageGroup(id, node, maxSize2Move, logDirsInBroker)
