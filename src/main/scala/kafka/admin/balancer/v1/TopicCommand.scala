/*
 * Parses a comma-separated list of topic:total pairs and checks each one. For each topic it reads
 * the current replica assignment through the Admin client and plans the added partitions greedily,
 * so that brokers carrying fewer of that topic's replicas are picked first. The loop fills three
 * mutable maps keyed by topic, which the table printout and alterTopic then read. After the
 * confirmation step, one createPartitions request is sent for all topics. Any bad item exits the
 * process with status 1, and a run with nothing to add exits with 0 before any confirmation.
 */
package kafka.admin.balancer.v1

import java.io.PrintStream
import java.util
import java.util.concurrent.ExecutionException

import kafka.admin.balancer.v1.BalancerCommand.BalancerCommandOptions
import kafka.utils.Implicits._
import kafka.utils._
import org.apache.kafka.clients.admin._
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException
import org.apache.kafka.common.TopicPartition

import scala.collection.{Map, Seq, mutable}
import scala.jdk.CollectionConverters._

object TopicCommand extends Logging  {

  def addPartitions(opts: BalancerCommandOptions, adminClient: Admin, out: PrintStream): Unit = {
    val topicPartition = opts.options.valueOf(opts.addPartitionOpt)
    val existsAssignments = mutable.Map[String, Map[Int, Seq[Int]]]()
    val allNewAssignments = mutable.Map[String, mutable.Map[Int, Seq[Int]]]()
    val topicPartitionMap = mutable.Map[String, Int]()
    out.println("Computing the partition alter plan (this may take a while) ...\n")
    // Empty items are dropped, so "a:4,,b:6" yields two items; a trailing comma is harmless.
    topicPartition.split(",").filter(_.nonEmpty).foreach({ item =>
      val topicPartitions = item.split(":")
      // A bare "a" or "a:" splits to one element, because split drops trailing empty strings, so
      // both fail here; any segments after the second are ignored.
      if (topicPartitions.length < 2) {
        out.println("Fail to execute adding partitions, cannot parse parameter '" + item + "' of"
          + " option " + opts.addPartitionOpt + ".")
        sys.exit(1)
      }
      val topic = topicPartitions(0)
      // The digit check rejects signs such as "-1", and toIntOption rejects digit strings too
      // large for an Int.
      if (!topicPartitions(1).forall(_.isDigit) || topicPartitions(1).toIntOption.isEmpty) {
        out.println("Fail to execute adding partitions, partition parameter '" + topicPartitions(1) + "'"
          + " for topic '" + topic + "' is NAN.")
        sys.exit(1)
      }
      val partitionTotal = topicPartitions(1).toInt
      if (topic == "__consumer_offsets" || topic == "__transaction_state") {
        out.println("Fail to execute adding partitions, increase the partition of internal topic '" + topic + "' is not allowed.")
        sys.exit(1)
      }
      val topicReplicaAssignments = getReplicaAssignmentForTopics(adminClient, Seq(topic))
      // A topic that cannot be described makes describeTopics throw rather than return empty, so
      // this branch covers a result with no entries for the topic.
      if (topicReplicaAssignments.isEmpty || !topicReplicaAssignments.groupBy(_._1.topic).contains(topic)) {
        out.println("Fail to execute adding partitions, topic '" + topic + "' not exist.")
        sys.exit(1)
      }
      // Example: a topic with 3 partitions and a requested total of 5 gives 2 to add, with ids 3
      // and 4.
      val partitionToAdd = partitionTotal - topicReplicaAssignments.size
      if (partitionToAdd < 0) {
        out.println("Fail to execute adding partitions, decrease partition from " + topicReplicaAssignments.size + " to " + partitionTotal + " is not allowed.")
        sys.exit(1)
      }
      if (partitionToAdd == 0) {
        out.println("Found no partition alter for topic '" + topic + "', do nothing.\n")
      } else {
        val allBrokers = adminClient.describeCluster().nodes().get().asScala.map(_.id).toSeq
        var sortedBrokerPartition =
          getSortedBrokerPartitionByPartitions(topicReplicaAssignments.map(e => (e._1.partition(), e._2)))
        // Brokers holding none of this topic's replicas are missing from the count list, so they
        // are prepended with a count of 0 and are chosen first.
        if (allBrokers.size > sortedBrokerPartition.size) {
          val newBrokerToAssign = (allBrokers.toSet -- sortedBrokerPartition.map(e => e.brokerId).toSet)
            .toList.map(new BrokerPartitions(_, 0))
          sortedBrokerPartition = newBrokerToAssign ::: sortedBrokerPartition
        }
        // The replication factor comes from the first partition only, and the new ids start at the
        // current partition count.
        val replicaFactor = topicReplicaAssignments.head._2.size
        val startPartitionId = topicReplicaAssignments.size

        val newAssignment = generateReplicasAssignmentWithBrokerPartition(sortedBrokerPartition,
          startPartitionId, partitionTotal, replicaFactor)
        allNewAssignments(topic) = newAssignment
        existsAssignments(topic) = topicReplicaAssignments.
          map(e => (e._1.partition(), e._2))
        topicPartitionMap(topic) = partitionTotal
      }
    })
    // With nothing to add for every topic, the process exits before printing a plan or asking for
    // confirmation.
    if (existsAssignments.isEmpty) {
      sys.exit(0)
    }
    out.println("\nPartition alter plan:\n")
    existsAssignments.foreach(x => {
      val topic = x._1
      val existsAssignment: Map[Int, Seq[Int]] = x._2
      val newAssignment: mutable.Map[Int, Seq[Int]] = allNewAssignments.get(topic).get

      val partitionTotalCount = existsAssignment.size + newAssignment.size
      out.println("topic: " + topic + " ; total partition count: " + partitionTotalCount)
      out.println(String.format("%-32s", "partition") + String.format("%-32s", "replicas")
        + String.format("%-32s", "isAdd"))
      existsAssignment.foreach(y => {
        val partitionId = y._1
        val replicas = y._2
        // substring(4) strips the leading "List" so the cell reads like "(1, 2, 3)".
        out.println(String.format("%-32s", partitionId.toString)
          + String.format("%-32s", replicas.toList.toString().substring(4))
          + String.format("%-32s", "No"))
      })
      newAssignment.foreach(y => {
        val replicas = y._2
        out.println(String.format("%-32s", "new")
          + String.format("%-32s", replicas.toList.toString().substring(4))
          + String.format("%-32s", "Yes"))
      })
      out.println()
      out.println("=================================================================================================")
      out.println()
    })
    BalancerCommand.waitForConfirm(opts)
    alterTopic(adminClient, topicPartitionMap, allNewAssignments)
    out.println("Successfully increased partitions.")
  }

  def getReplicaAssignmentForTopics(adminClient: Admin, topics: Seq[String]) : Map[TopicPartition, Seq[Int]] = {
    describeTopics(adminClient, topics.toSet).flatMap { case (topicName, topicDescription) =>
      topicDescription.partitions.asScala.map { info =>
        (new TopicPartition(topicName, info.partition), info.replicas.asScala.map(_.id))
      }
    }
  }

  private def describeTopics(adminClient: Admin, topics: Set[String])
  : Map[String, TopicDescription] = {
    // An unknown topic is rethrown with a message that names it, and any other failure from get
    // propagates unchanged.
    adminClient.describeTopics(topics.asJava).topicNameValues.asScala.map { case (topicName, topicDescriptionFuture) =>
      try topicName -> topicDescriptionFuture.get
      catch {
        case e: ExecutionException if e.getCause.isInstanceOf[UnknownTopicOrPartitionException] =>
          throw new ExecutionException(new UnknownTopicOrPartitionException(s"Topic $topicName not found."))
      }
    }
  }

  def alterTopic(adminClient: Admin, topicTotalPartitions: Map[String, Int],
                 allNewAssignments: Map[String, Map[Int, Seq[Int]]]): Unit = {
    if (allNewAssignments.nonEmpty) {
      val newPartitions = allNewAssignments
        .map(ts => {
          val topicName = ts._1
          // This lookup needs every key of allNewAssignments to be present in
          // topicTotalPartitions; addPartitions fills both maps together.
          val partitionTotalCount = topicTotalPartitions.get(topicName).get
          topicName ->
            NewPartitions.increaseTo(partitionTotalCount, new util.ArrayList[util.List[Integer]](ts._2.map(p => {
              p._2.toList.asJava.asInstanceOf[util.List[Integer]]
            }).asJavaCollection))
        })
        .toMap
      // retryOnQuotaViolation(false) fails at once on a quota error instead of retrying, and
      // all().get() blocks until the request finishes, throwing ExecutionException if it fails.
      adminClient.createPartitions(newPartitions.asJava, new CreatePartitionsOptions().retryOnQuotaViolation(false))
        .all()
        .get()
    }
  }

  // each new partition goes to the brokers currently holding the fewest partitions
  private def generateReplicasAssignmentWithBrokerPartition(sortedBrokerPartition: List[BrokerPartitions],
                                                    startPartitionId:Int, partitionTotal: Int,
                                                    replicaFactor: Int) = {
    // Example with counts 4:0, 1:2, 2:2, 3:2 and replication factor 2: id 3 gets [4, 1], and the
    // counts become 4:1, 2:2, 3:2, 1:3. The stable re-sort then gives id 4 the replicas [4, 2].
    // The counts are incremented on the shared BrokerPartitions objects in place, so the caller's
    // list also sees them change.
    var sortedBrokerPartitionDump = sortedBrokerPartition
    val newAssignment = mutable.Map[Int, Seq[Int]]()
    for (id <- startPartitionId until partitionTotal) {
      // With fewer brokers than the replication factor, take returns them all, and the partition
      // gets fewer replicas.
      newAssignment(id) = sortedBrokerPartitionDump.take(replicaFactor).map(e => e.brokerId)
      sortedBrokerPartitionDump.take(replicaFactor).foreach(_.partitions += 1)
      sortedBrokerPartitionDump = sortedBrokerPartitionDump.sortWith((a, b) => a.partitions < b.partitions)
    }
    newAssignment
  }

  private def getSortedBrokerPartitionByPartitions(partitionReplicas: Map[Int, Seq[Int]])
  : List[BrokerPartitions] = {
    val brokerPartitions = mutable.Map[Int, Int]()
    // calculate broker's partitions
    for ((_, brokers) <- partitionReplicas) {
      brokers.foreach { broker =>
        if (brokerPartitions.contains(broker)) {
          brokerPartitions(broker) = brokerPartitions(broker) + 1
        } else {
          brokerPartitions(broker) = 1
        }
      }
    }
    // Each broker's count is the number of this topic's replicas it holds, and it is sorted
    // ascending. Brokers with equal counts keep the map's iteration order.
    brokerPartitions.toList.sortWith((a, b) => a._2 < b._2).map(x => new BrokerPartitions(x._1, x._2))
  }
}
