package kafka.admin.balancer.v1

import org.apache.kafka.common.TopicPartition

/*
  MoveTask defines the move of a TopicPartition from source broker to target broker.
  The logDir indicates which dir the replica is assigned at target broker.
  
  example:
    MoveTask(0, 1, 2, "test-0", "dir1") means moving 2 bytes data of "test-0" replica from broker 0 to "dir1" of broker 1.
  */
case class MoveTask(source: Int, target: Int, moveSize: Long, tp: TopicPartition, logDir: Option[String] = None) {

}
