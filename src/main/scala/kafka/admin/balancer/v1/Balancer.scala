/*
 * Plans and runs replica moves for a Kafka cluster from the command options: a preferred leader
 * election, adding partitions, log-dir balancing inside chosen brokers, moving every replica off
 * brokers being removed, or rebalancing brokers whose utilization strays from the cluster average
 * by more than a threshold. balanceImpl opens an Admin client, exits if a reassignment is already
 * running, loads nodes and per-broker log-dir descriptions into shared fields, then runs one
 * planner. The planners fill Source/Target groups and MoveTasks or DiskMoveTasks, which become a
 * printed plan and a reassignment JSON. triggerMovements optionally saves that JSON, waits for
 * confirmation and executes it with throttles. The shared fields are filled in place and never
 * cleared, so every planner relies on initDataInfo having run first.
 */
package kafka.admin.balancer.v1

import kafka.admin.ReassignPartitionsCommand
import kafka.admin.balancer.v1.BalancerCommand.BalancerCommandOptions
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.admin.DescribeLogDirsResult
import org.apache.kafka.clients.admin.LogDirDescription
import org.apache.kafka.clients.admin.ReplicaInfo
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.utils.Utils
import org.apache.kafka.common.TopicPartition

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintStream
import java.nio.charset.StandardCharsets
import java.util
import java.util.Locale

import scala.jdk.CollectionConverters._
import scala.collection.{Map, Seq, immutable, mutable}
import scala.math.Ordered.orderingToOrdered

/**
 * Holds all planning state for one run as mutable fields that the planning methods read and update
 * in sequence.
 */
class Balancer {
  /**
   * changeLogDir never moves replicas of these topics between disks; broker-level moves do not
   * consult this list.
   */
  val systemTopics = Seq("_schemas", "__consumer_offsets")
  /**
   * getUtilization on this policy returning a negative value makes balanceDisks, reBalanceInit and
   * the projection table skip that broker.
   */
  var policy: BalancingPolicy = new Node
  var nodes: Map[Int, org.apache.kafka.common.Node] = _
  /**
   * Broker id to (log dir path to description), loaded by initDataInfo and used as the source of
   * all sizes and capacities.
   */
  var logDirsByBroker: Map[Integer, mutable.Map[String, LogDirDescription]] = _

  /**
   * Filled by reBalanceInit: the over and above lists hold only Sources, the below and under lists
   * only Targets; the chooseStorageGroups passes remove groups from these lists once they have no
   * scheduling space left.
   */
  val overUtilized: util.Collection[StorageGroup] = new util.ArrayList[StorageGroup]
  val aboveAvgUtilized: util.Collection[StorageGroup] = new util.ArrayList[StorageGroup]
  val belowAvgUtilized: util.Collection[StorageGroup] = new util.ArrayList[StorageGroup]
  val underUtilized: util.Collection[StorageGroup] = new util.ArrayList[StorageGroup]
  /**
   * Measured in percentage points of utilization; initDataInfo replaces this default with the
   * threshold option.
   */
  var threshold: Double = 10.0

  /**
   * Sources whose tasks make up the broker-level plan; generateReplicaMovement and
   * generateReassignJsonString both read their tasks.
   */
  val dispatcher = new util.ArrayList[Source]()
  /**
   * Net bytes leaving each broker under the plan: positive for senders, negative for receivers,
   * added to remaining bytes to project utilization.
   */
  val moveSizeByBroker = new util.HashMap[Int, Long]()
  /**
   * Filled by generateReplicaMovement, so that call must come before
   * generateReassignJsonString(topicsToMove.toSeq) or the JSON lookup has no assignments to read.
   */
  val topicsToMove = new mutable.HashSet[String]()

  var adminClient: Admin = null
  var opts: BalancerCommandOptions = null
  /**
   * Cluster-wide average utilization in percent, set by initDataInfo from the policy.
   */
  var average: Double = 0.0

  // (topic-partition, brokerId) -> logDir
  val replicaLogDirMap = new mutable.HashMap[(TopicPartition, Int), String]

  /**
   * Stores opts on the instance first because helpers such as initDataInfo and triggerMovements
   * read this.opts instead of a parameter.
   */
  def balance(opts: BalancerCommandOptions, out: PrintStream): Unit = {
    this.opts = opts
    balanceImpl(opts, out)
  }

  def balanceImpl(opts: BalancerCommandOptions, out: PrintStream): Unit = {
    // The client is created before the try, so a failure here propagates to the caller instead of
    // being printed below.
    adminClient = createAdminClient(opts, out)
    try {
      // Leader election and adding partitions return before the reassignment check and data
      // loading; the finally block still closes the client.
      if (opts.options.has(opts.preferredElectionOpt)) {
        LeaderElectionCommand.preferredElection(opts, adminClient, out)
        return
      } else if (opts.options.has(opts.addPartitionOpt)) {
        TopicCommand.addPartitions(opts, adminClient, out)
        return
      }
      // Must run before any planning, since it ends the process when another reassignment is
      // pending.
      checkExistingAssignment(out)
      initDataInfo(out)

      // disk move in each broker
      if (opts.options.has(opts.balanceDisksInBroker)) {
        balanceDisks(out)
        return
      }
      // broker balancer
      // 1. excluded-broker-ids
      if (opts.options.has(opts.removeBrokerIds)) {
        decommissionInit(out)
        generateReplicaMovement(out)
        // Arguments are evaluated after generateReplicaMovement returns, so topicsToMove already
        // holds every planned topic.
        triggerMovements(generateReassignJsonString(topicsToMove.toSeq), out)
        return
      }

      // 2. re-balance
      if (opts.options.has(opts.reBalanceOpt)) {
        reBalanceInit(out)
        generateReplicaMovement(out)
        triggerMovements(generateReassignJsonString(topicsToMove.toSeq), out)
      }
    }
    catch {
      // Any failure, including errors from the Admin futures, is printed with its stack trace
      // rather than rethrown.
      case e: Throwable =>
        out.println("Error: " + e.getMessage)
        out.println(Utils.stackTrace(e))
    } finally {
      if (adminClient != null) adminClient.close()
    }
  }

  /**
   * Blocks on the reassignment listing future and ends the process with status 1 if any partition
   * reassignment is in progress.
   */
  def checkExistingAssignment(out: PrintStream) = {
    if (adminClient
      .listPartitionReassignments()
      .reassignments()
      .get()
      .asScala
      .nonEmpty) {
      out.println("There is an existing assignment running. Exiting...")
      sys.exit(1)
    }
  }

  /**
   * Loads nodes, log-dir descriptions and the replica-to-log-dir map, then lets the policy compute
   * the average; every planner depends on these fields.
   */
  def initDataInfo(out: PrintStream): Unit = {
    // init basic info from kafka cluster
    nodes = adminClient.describeCluster().nodes().get.asScala.map(e => (e.id(), e)).toMap
    val brokerList = nodes.map(e => e._2.id()).toArray
    // Asks every node for its log dirs; allDescriptions().get blocks until all brokers answer and
    // throws if any request fails.
    val describeLogDirsResult: DescribeLogDirsResult = adminClient.describeLogDirs(brokerList.toSeq.map(x => Integer.valueOf(x)).asJava)
      logDirsByBroker = describeLogDirsResult.allDescriptions().get().asScala.view.mapValues(_.asScala).toMap

    // format log dirs
    logDirsByBroker.foreach(e => {
      // Space is accumulated per broker before initAvgUtilization, so the average covers every
      // described broker.
      policy.accumulateSpaces(e._2)
      e._2.foreach(f => {
        f._2.replicaInfos().asScala.foreach(t => {
          // Records the current log dir of every replica so the reassignment JSON can keep unmoved
          // replicas in their present directory.
          replicaLogDirMap += ((t._1, e._1.toInt) -> f._1)
        })
      })
    })
    // init others
    policy.initAvgUtilization()
    average = policy.getAvgUtilization()
    // Read after the average is set; it overrides the default threshold.
    threshold = opts.options.valueOf(opts.threshold)
  }

  /**
   * For each partition with tasks, keeps the original replicas that are not task sources and
   * appends the task targets, with log dirs in the same order. Example: replicas [1,2,3] with a
   * task moving 2 to 5 into /d1 give "replicas":[1,3,5] and log_dirs [dir of 1, dir of 3, "/d1"].
   * Partitions are sorted by topic, then partition.
   */
  private def generateReassignJsonString(topicsToMove: Seq[String]) = {
    val partitionReassignments = getPartitionAssignmentForTopics(topicsToMove)
    val taskGroupBy = dispatcher.asScala
      .flatMap(_.getTasks.asScala)
      .map(t => (t.tp, t))
      .groupBy(_._1)
    s"""{"version":1,"partitions":[${
      taskGroupBy.keySet.toBuffer.sortWith(compareTopicPartitions).map(k => {
        val t = taskGroupBy.get(k).get
        val ts = t.map(_._2.target)
        val ss = t.map(_._2.source)
        val originalReplicas = partitionReassignments.get(k).get
        val replicas = originalReplicas.filter(e => !ss.contains(e)) ++ ts
        val newLogDirs = originalReplicas.filter(e => !ss.contains(e)).map(e => "\"" + replicaLogDirMap((k, e)) + "\"") ++ t.map(e => "\"" + e._2.logDir.get + "\"")
        s"""{"topic":"${k.topic}","partition":${k.partition},"replicas":[${replicas.mkString(",")}],"log_dirs":[${newLogDirs.mkString(",")}]}"""
      }).mkString(",")
    }]}"""
  }

  /**
   * Prints each task grouped by topic and sorted by partition, records its topic, and updates
   * moveSizeByBroker with +size on the source and -size on the target. It then prints each
   * broker's projected state.
   */
  private def generateReplicaMovement(out: PrintStream) = {
    out.println("\nReplicas movement plan:\n")
    out.println(f"${"topic"}%-16s${"partition"}%-16s${"source"}%-16s${"target"}%-16s${"move-size"}%-16s")
    dispatcher.asScala
      .flatMap(x => x.getTasks.asScala)
      .groupBy(_.tp.topic())
      .foreach(e => {
        e._2.sortBy(_.tp.partition()).foreach(e => {
          out.println(f"${e.tp.topic()}%-16s${e.tp.partition()}%-16s${e.source}%-16s${e.target}%-16s${e.moveSize}%-16s")
          topicsToMove.add(e.tp.topic())
          if (moveSizeByBroker.containsKey(e.source)) {
            val origin = moveSizeByBroker.get(e.source)
            moveSizeByBroker.put(e.source, origin + e.moveSize)
          } else {
            moveSizeByBroker.put(e.source, e.moveSize)
          }
          if (moveSizeByBroker.containsKey(e.target)) {
            val origin = moveSizeByBroker.get(e.target)
            moveSizeByBroker.put(e.target, origin - e.moveSize)
          } else {
            moveSizeByBroker.put(e.target, 0 - e.moveSize)
          }
        })
      })
    out.println("\nAfter replica movement...\n")
    out.println(f"${"broker"}%-16s${"capacity"}%-16s${"remaining"}%-16s${"util(%)"}%-16s${"util-diff(%)"}%-20s${"threshold-diff(%)"}%-20s")
    out.println(s"[average: ${average}]")
    logDirsByBroker.foreach(e => {
      if (policy.getUtilization(e._2) >= 0.0) {
        val capacity = e._2.map(_._2.totalBytes().getAsLong).sum
        // Adding the net outflow gives projected free bytes; e.g. 100 GB free while sending 20 GB
        // projects 120 GB. A broker with no tasks gets null from get, which unboxes to 0.
        val remaining = getRemaining(e._2) + moveSizeByBroker.get(e._1)
        val utilization = "%.3f".formatLocal(Locale.ROOT, (capacity - remaining) * 100.0 / capacity).toDouble
        val utilizationDiff = "%.3f".formatLocal(Locale.ROOT, utilization - average).toDouble
        // Positive means the projected utilization is still farther from the average than the
        // threshold allows.
        val thresholdDiff = "%.3f".formatLocal(Locale.ROOT, Math.abs(utilizationDiff) - threshold).toDouble
        out.println(f"${e._1.toString}%-16s${capacity.toString}%-16s${remaining.toString}%-16s${utilization.toString}%-16s${utilizationDiff.toString}%-20s${thresholdDiff.toString}%-20s")
      }
    })
  }

  /**
   * Plans moving every replica on the removed brokers to the remaining brokers, with unlimited
   * budgets on both sides, and prints a summary first.
   */
  def decommissionInit(out: PrintStream) = {
    out.println("Computing the decommission plan (this may take a while) ...\n")
    // Ids are comma separated; a non-numeric id throws NumberFormatException.
    val removeBrokerIds = opts.options.valueOf(opts.removeBrokerIds).split(',').map(_.toInt)
    // topic-partition -> replicaInfo
    val tpToDecommission = new mutable.HashMap[TopicPartition, ReplicaInfo]()
    val (toDecommission, remaining) = logDirsByBroker.partition(e => removeBrokerIds.contains(e._1))
    // The map is keyed by TopicPartition, so a partition held by two removed brokers is counted
    // once in numReplicas and moveSize.
    toDecommission.foreach(e => e._2.foreach(t => tpToDecommission.asJava.putAll(t._2.replicaInfos())))
    val numReplicas = tpToDecommission.size
    val numTopics = tpToDecommission.groupBy(_._1.topic()).keys.size
    val numRemainingBrokers = logDirsByBroker.keys.size - removeBrokerIds.length
    val moveSize = tpToDecommission.map(t => t._2.size()).sum

    out.println(s"You are about to move ${numReplicas} replica(s) for ${numTopics} topics to ${numRemainingBrokers} broker(s) with total size ${moveSize} bytes.")
    out.println(s"You have requested all replicas to be moved out of ${removeBrokerIds.length} broker(s) with id(s): ${removeBrokerIds.mkString(",")}.")
    out.println(s"After the decommission, these broker(s) will have no replicas.")

    // decommission
    val topicsToMove = new mutable.HashSet[String]()
    toDecommission.foreach(e => e._2.foreach(f => f._2.replicaInfos().asScala.foreach(t => topicsToMove.add(t._1.topic()))))
    val partitionAssignment = getPartitionAssignmentForTopics(topicsToMove.toSeq)
    // If a partition already has a replica on every node, no broker can take it, e.g. replication
    // factor 3 on a 3-broker cluster, so the process exits with -1.
    if (partitionAssignment.find(_._2.size == nodes.size).isDefined) {
      out.println(s"Please scale up the cluster before you can exclude nodes(${toDecommission.keys.mkString(",")})")
      System.exit(-1)
    }

    // Each remaining broker becomes a Target with an unlimited budget; its free bytes are capacity
    // minus the sizes of its replicas, not a reported free-space figure.
    val targetMap: immutable.Map[Integer, Target] = remaining.map(e => {
      val capacity = e._2.map(_._2.totalBytes().getAsLong).sum
      val remaining = capacity - e._2.map(t => t._2.replicaInfos().asScala.map(_._2.size()).sum).sum
      (e._1, new Target(e._1, nodes(e._1), Long.MaxValue, capacity, remaining, e._2))
    }).toMap
    // init sources
    toDecommission.foreach(e => {
      // Source budgets are Long.MaxValue so nothing limits how much leaves a removed broker.
      val source = new Source(e._1, nodes(e._1), Long.MaxValue, e._2)
      dispatcher.add(source)
      e._2.foreach(t => {
        t._2.replicaInfos().asScala.foreach(f => {
          val moveSize = f._2.size()
          // Current replica list for the partition; get throws if the lookup did not return it.
          val replicas = partitionAssignment.get(f._1).get
          // getCandidateBroker picks the remaining broker with the most remaining bytes that does
          // not already hold or take the partition. maxBy throws if every remaining broker does.
          val target = getCandidateBroker(replicas, targetMap, f._1)
          // The destination log dir is fixed now from the target's least used disk.
          val task = MoveTask(source.id, target.id, moveSize, f._1, Some(target.getMinUsedDisk))
          target.addTask(task)
          // Marking the partition on the target keeps getCandidateBroker from picking it again
          // when another removed broker holds the same partition.
          target.addMovedTopicPartition(f._1)
          source.addTask(task)
        })
      })
    })
  }

  /**
   * Brokers missing from targetMap, such as the removed ones, are filtered out along with current
   * replica holders.
   */
  private def getCandidateBroker(replicas: Seq[Int], targetMap: immutable.Map[Integer, Target], tp: TopicPartition) =
    nodes
      .filterNot(e => replicas.contains(e._1) || !targetMap.contains(e._1) || targetMap(e._1).topicPartitionMoved(tp))
      .map(e => targetMap(e._1))
      .maxBy(_.remaining)

  /**
   * For each listed broker, sorts its log dirs against the broker's own utilization plus or minus
   * the threshold, plans moves of small replicas from fuller dirs into emptier ones, and prints
   * before and after tables. It then builds a reassignment JSON that keeps the replica lists and
   * changes only log dirs.
   */
  def balanceDisks(out: PrintStream) = {
    // distinct keeps a broker listed twice from being planned twice.
    val brokerLists = opts.options.valueOf(opts.balanceDisksInBroker).split(',').map(_.toInt).distinct
    val diskMoveTasks = new mutable.HashSet[DiskMoveTask]()
    out.println("Computing the rebalance plan (this may take a while) ...\n")
    logDirsByBroker.filter(n => brokerLists.contains(n._1)).foreach(e => {
      var overLoadedBytes, underLoadedBytes = 0L
      val overUtilizedDisks = new util.ArrayList[(Integer, String, Long)]()
      val aboveAvgUtilizedDisks = new util.ArrayList[(Integer, String, Long)]()
      val belowAvgUtilizedDisks = new util.ArrayList[(Integer, String, Long)]()
      val underUtilizedDisks = new util.ArrayList[(Integer, String, Long)]()
      val utilization = policy.getUtilization(e._2)
      val _diskMoveTasks = new mutable.HashSet[DiskMoveTask]()
      if (utilization >= 0.0) {
        out.println(s"[threshold: ${threshold}%]")
        out.println(s"broker disk usage:")
        out.println(f"${"broker"}%-24s${"max(%)"}%-16s${"min(%)"}%-16s${"mean(%)"}%-16s${"stddev(%)"}%-16s")
        // Per-disk usage in percent: sum of replica sizes over that disk's total bytes.
        val usageByDisks = e._2.map(f => f._2.replicaInfos().asScala.map(_._2.size()).sum * 100.0 / f._2.totalBytes().getAsLong)
        val maxUsage = "%.3f".formatLocal(Locale.ROOT, usageByDisks.max).toDouble
        val minUsage = "%.3f".formatLocal(Locale.ROOT, usageByDisks.min).toDouble
        // Population standard deviation of disk usage, measured around the broker utilization from
        // the policy rather than the mean of these values.
        val stddev = "%.3f".formatLocal(Locale.ROOT, Math.sqrt(usageByDisks.map(a => Math.pow(a - utilization, 2)).sum / usageByDisks.size)).toDouble
        out.println(f"${e._1.toString}%-24s${maxUsage.toString}%-16s${minUsage.toString}%-16s${utilization.toString}%-16s${stddev.toString}%-16s")
        out.println()
        out.println(f"${"log-dir"}%-24s${"capacity"}%-16s${"remaining"}%-16s${"util(%)"}%-16s${"util-diff(%)"}%-20s${"threshold-diff(%)"}%-20s${"max-size-to-move"}%-20s")
        e._2.foreach(f => {
          val logDir = f._1
          val capacity = f._2.totalBytes().getAsLong
          val remaining = capacity - f._2.replicaInfos().asScala.map(_._2.size()).sum
          val diskUtilization = "%.3f".formatLocal(Locale.ROOT, (capacity - remaining) * 100.0 / capacity).toDouble
          val utilizationDiff = "%.3f".formatLocal(Locale.ROOT, diskUtilization - utilization).toDouble
          val thresholdDiff = "%.3f".formatLocal(Locale.ROOT, Math.abs(utilizationDiff) - threshold).toDouble
          // Budget for this dir: the bytes that would bring it to the broker mean, capped by free
          // space when it is below the mean.
          val maxSize2Move = computeMaxSize2Move(capacity, remaining, utilizationDiff)
          out.println(f"${logDir}%-24s${capacity.toString}%-16s${remaining.toString}%-16s${diskUtilization.toString}%-16s${utilizationDiff.toString}%-20s${thresholdDiff.toString}%-20s${maxSize2Move.toString}%-20s")

          // With mean 50 and threshold 10: 65 is over, 55 or exactly 60 is above, 45 or exactly 50
          // is below, 38 or exactly 40 is under. The boundaries differ on the two sides of the
          // mean.
          if (utilizationDiff > 0) {
            if (thresholdDiff <= 0) {
              aboveAvgUtilizedDisks.add((e._1, logDir, maxSize2Move))
            } else {
              // These totals only decide whether planning runs; an under dir exactly at the
              // threshold adds 0 bytes.
              overLoadedBytes += percentage2bytes(thresholdDiff, capacity)
              overUtilizedDisks.add((e._1, logDir, maxSize2Move))
            }
          } else {
            if (thresholdDiff < 0) {
              belowAvgUtilizedDisks.add((e._1, logDir, maxSize2Move))
            } else {
              underLoadedBytes += percentage2bytes(thresholdDiff, capacity)
              underUtilizedDisks.add((e._1, logDir, maxSize2Move))
            }
          }
        })
        // calculate disk move tasks for the broker
        val logDirChangedTopicPartitions = new mutable.HashSet[TopicPartition]()
        if (Math.max(overLoadedBytes, underLoadedBytes) != 0L) {
          // 高于阈值的磁盘写入移动的任务信息，用于平衡判断
          val overUtilizedDisksWithTpInfo = overUtilizedDisks
            .asScala
            .map(oud => (oud._1, oud._2, oud._3, e._2(oud._2).replicaInfos()))
            .asJavaCollection
          val aboveAvgUtilizedDisksWithTpInfo = aboveAvgUtilizedDisks
            .asScala
            .map(oud => (oud._1, oud._2, oud._3, e._2(oud._2).replicaInfos()))
            .asJavaCollection
          // over + above -> under
          underUtilizedDisks.asScala.foreach(dst => {
            // Passing the tasks planned so far lets changeLogDir shrink budgets by bytes already
            // scheduled.
            _diskMoveTasks ++= changeLogDir(dst, overUtilizedDisksWithTpInfo, logDirChangedTopicPartitions, _diskMoveTasks)
            _diskMoveTasks ++= changeLogDir(dst, aboveAvgUtilizedDisksWithTpInfo, logDirChangedTopicPartitions, _diskMoveTasks)
          })
          // over + above -> below
          belowAvgUtilizedDisks.asScala.foreach(dst => {
            _diskMoveTasks ++= changeLogDir(dst, overUtilizedDisksWithTpInfo, logDirChangedTopicPartitions, _diskMoveTasks)
            _diskMoveTasks ++= changeLogDir(dst, aboveAvgUtilizedDisksWithTpInfo, logDirChangedTopicPartitions, _diskMoveTasks)
          })
        }
        // print log dir change plan for the broker
        out.println()
        if (_diskMoveTasks.isEmpty) {
          out.println(s"Disks in the broker [${e._1.toString}] is balanced.")
        } else {
          out.println(s"\nReplica log dir change plan:\n")
          out.println(s"broker: ${e._1.toString}")
          out.println(f"${"topic-partition"}%-32s${"from"}%-24s${"to"}%-24s${"size-to-move"}%-16s")
          _diskMoveTasks.groupBy(_.sourceLogDir).foreach(_._2.foreach(t => {
            out.println(f"${t.tp.toString}%-32s${t.sourceLogDir}%-24s${t.destLogDir}%-24s${t.moveSize.toString}%-16s")
          }))
          out.println(s"\nAfter replica log dir change...\n")
          // Net bytes per dir after the plan: -size for the source dir, +size for the destination;
          // subtracting it from remaining gives projected free space.
          val diskSizeChanges = _diskMoveTasks
              .flatMap(t => Seq((t.sourceLogDir, 0L - t.moveSize), (t.destLogDir, t.moveSize)))
              .groupBy(_._1)
              .map(x => (x._1, x._2.map(_._2).sum))
          out.println(f"${"log-dir"}%-24s${"capacity"}%-16s${"remaining"}%-16s${"util(%)"}%-16s${"util-diff(%)"}%-20s${"threshold-diff(%)"}%-20s")
          e._2.foreach(f => {
            val logDir = f._1
            val capacity = f._2.totalBytes().getAsLong
            val remaining = capacity - f._2.replicaInfos().asScala.map(_._2.size()).sum - diskSizeChanges.getOrElse(logDir, 0L)
            val diskUtilization = "%.3f".formatLocal(Locale.ROOT, (capacity - remaining) * 100.0 / capacity).toDouble
            val utilizationDiff = "%.3f".formatLocal(Locale.ROOT, diskUtilization - utilization).toDouble
            val thresholdDiff = "%.3f".formatLocal(Locale.ROOT, Math.abs(utilizationDiff) - threshold).toDouble
            out.println(f"${logDir}%-24s${capacity.toString}%-16s${remaining.toString}%-16s${diskUtilization.toString}%-16s${utilizationDiff.toString}%-20s${thresholdDiff.toString}%-20s")
          })
        }
        out.println()
        out.println("=================================================================================================")
        out.println()
        // Per-broker tasks are merged into the overall set used to build the JSON.
        diskMoveTasks ++= _diskMoveTasks
      }
    })
    // Ends the process with status 0 when no listed broker needs a change.
    if (diskMoveTasks.isEmpty) {
      out.println(s"Disks in these broker [${brokerLists.mkString(",")}] is balanced. Exiting...")
      System.exit(0)
    }
    // generate reassign plan
    val topicsToChangeDir = diskMoveTasks.map(_.tp.topic()).toSeq.distinct
    val partitionAssignments = getPartitionAssignmentForTopics(topicsToChangeDir)
    val diskMoveTasksGroupBy = diskMoveTasks.groupBy(_.tp)
    // Replica lists stay as they are; a moved replica gets its destination dir and every other
    // replica gets "any". Example: replicas [1,2,3] with broker 2 moving to /d2 give log_dirs
    // ["any","/d2","any"].
    val reassignmentJsonString = s"""{"version":1,"partitions":[${
      diskMoveTasksGroupBy.keySet.toBuffer.sortWith(compareTopicPartitions).map(tp => {
        val t = diskMoveTasksGroupBy(tp)
        val originalReplicas = partitionAssignments.get(tp).get
        val changedReplicas = t.map(e => ((tp, e.broker), e.destLogDir)).toMap
        val newLogdirs = originalReplicas.map(e =>
          if (!changedReplicas.contains((tp, e))) "\"any\"" else "\"" + changedReplicas((tp, e)) + "\"")
        s"""{"topic":"${tp.topic()}","partition":${tp.partition()},"replicas":[${originalReplicas.mkString(",")}],"log_dirs":[${newLogdirs.mkString(",")}]}"""
      }).mkString(",")
    }]}"""
    triggerMovements(reassignmentJsonString, out)
  }

  /**
   * Less-than for sortWith: compares topic names first, then partition numbers, via the tuple
   * ordering from orderingToOrdered.
   */
  def compareTopicPartitions(a: TopicPartition, b: TopicPartition) = {
    (a.topic(), a.partition()) < (b.topic(), b.partition())
  }

  private def getPartitionAssignmentForTopics(topics: Seq[String]) = {
    ReassignPartitionsCommand.getReplicaAssignmentForTopics(adminClient, topics)
  }

  /**
   * Per log dir, total bytes already planned in or out; both ends of a task are credited with its
   * full size. Example: one 5 GB move from /a to /b gives /a -> 5 and /b -> 5.
   */
  private def calculateDiskMoved(diskMoveTasks: mutable.HashSet[DiskMoveTask]): Map[String, Long] = {
    diskMoveTasks
      .flatMap(t => Seq((t.sourceLogDir, t.moveSize), (t.destLogDir, t.moveSize)))
      .groupBy(_._1)
      .map(e => (e._1, e._2.map(_._2).sum))
  }

  /**
   * Greedy fill of one destination dir: walks each source dir's replicas from smallest to largest
   * and plans a move whenever the replica fits both the remaining destination and source budgets.
   * It returns only the new tasks and also adds their partitions to logDirChangedTopicPartitions.
   */
  def changeLogDir(dstDir: (Integer, String, Long),
                   srcDir: util.Collection[(Integer, String, Long, util.Map[TopicPartition, ReplicaInfo])],
                   logDirChangedTopicPartitions: mutable.HashSet[TopicPartition],
                   _diskMoveTasks: mutable.HashSet[DiskMoveTask]): Seq[DiskMoveTask] = {
    val hasMoved = calculateDiskMoved(_diskMoveTasks)
    val tasks = new mutable.HashSet[DiskMoveTask]()
    // The destination budget shrinks by bytes already planned for it; e.g. a 30 GB budget with 10
    // GB already planned leaves 20 GB.
    val dstMaxSizeToMove = dstDir._3 - hasMoved.getOrElse(dstDir._2, 0L)
    // Counts bytes across all source dirs in this call, while srcSizeMoved restarts for each
    // source dir.
    var dstSizeMoved = 0L
    for ((brokerId, logDir, _srcMaxSizeToMove, replicaInfos) <- srcDir.asScala) {
      val srcMaxSizeToMove = _srcMaxSizeToMove - hasMoved.getOrElse(logDir, 0L)
      var srcSizeMoved = 0L
      // Ascending size means a replica too large for the rest of the budget is skipped, but the
      // scan continues.
      replicaInfos.asScala.toSeq.sortBy(_._2.size()).foreach({
        case (tp: TopicPartition, replicaInfo: ReplicaInfo) =>
          if (!logDirChangedTopicPartitions.contains(tp) && // the partition hasn't been moved
            !systemTopics.contains(tp.topic()) && // it's not a system topic
            replicaInfo.size() > 0 && // the partition size is greater than 0
            dstSizeMoved < dstMaxSizeToMove && // haven't moved enough data to dest dir
            srcSizeMoved < srcMaxSizeToMove && // haven't moved enough data from the source dir
            replicaInfo.size() <= dstMaxSizeToMove - dstSizeMoved && // the partition size <= rest size to move of the destination dir
            replicaInfo.size() <= srcMaxSizeToMove - srcSizeMoved // the partition size <= rest size to move of the source dir
          ) {
            tasks.add(DiskMoveTask(brokerId, replicaInfo.size(), tp, logDir, dstDir._2))
            logDirChangedTopicPartitions.add(tp)
            dstSizeMoved += replicaInfo.size()
            srcSizeMoved += replicaInfo.size()
          }
      })
    }
    tasks.toSeq
  }

  /**
   * Runs the same-rack matching pass before the any-other pass, moves every over and above Source
   * into the dispatcher, and returns the total bytes scheduled.
   */
  private def chooseStorageGroups(): Long = {
    // The passes drop a Source from its list once its budget is full, so the Sources are taken
    // before them.
    val sources = (overUtilized.asScala ++ aboveAvgUtilized.asScala).toList
    // Pairs accepted by the SAME_RACK matcher are scheduled first, so they use budgets before the
    // ANY_OTHER pass.
    chooseStorageGroups(Matcher.SAME_RACK)
    chooseStorageGroups(Matcher.ANY_OTHER)

    sources
      .foreach(e => {
        // Only Sources are put in the over and above lists, and require enforces this.
        require(e.isInstanceOf[Source])
        dispatcher.add(e.asInstanceOf[Source])
      })

    // Sources without tasks add 0, so a result of 0 means nothing could be scheduled.
    dispatcher.asScala.map(e => e.getTasks.asScala.map(e => e.moveSize).sum).sum
  }

  /**
   * Three pairings: over to under, over to below, then under Targets against above Sources;
   * chooseCandidate accepts either order of Source and Target.
   */
  private def chooseStorageGroups(matcher: Matcher): Unit = {
    chooseStorageGroups(overUtilized, underUtilized, matcher)
    chooseStorageGroups(overUtilized, belowAvgUtilized, matcher)
    chooseStorageGroups(underUtilized, aboveAvgUtilized, matcher)
  }

  /**
   * it.asScala wraps the same iterator, so it.remove drops the group just visited once it has no
   * scheduling space left.
   */
  private def chooseStorageGroups(groups: util.Collection[_ <: StorageGroup],
                                  candidates: util.Collection[_ <: StorageGroup],
                                  matcher: Matcher): Unit = {
    val it = groups.iterator()
    it.asScala.foreach(g => {
      chooseCandidate(g, candidates.iterator(), matcher)
      if (!g.hasSpaceForScheduling()) it.remove()
    })
  }

  /**
   * Walks the candidates, removes those without scheduling space from their collection, and for
   * each pair the matcher accepts lets generateMoveTasks schedule moves. It stops early once the
   * Source in the pair reports no space.
   */
  private def chooseCandidate(g: StorageGroup, candidates: util.Iterator[_ <: StorageGroup], matcher: Matcher): Unit = {
    if (!g.hasSpaceForScheduling()) return
    candidates.asScala.foreach(c => {
      if (!c.hasSpaceForScheduling()) {
        candidates.remove()
      } else if (matcher.matches(c.node, g.node)) {
        val sourceHasSpace = (g, c) match {
          case (source: Source, target: Target) => generateMoveTasks(source, target)
          case (target: Target, source: Source) => generateMoveTasks(source, target)
          // Both sides being Sources or both Targets means the lists were filled wrongly, so the
          // pass fails.
          case _ => throw new IllegalStateException("Can not find a (Source, Target) match.")
        }
        if (!sourceHasSpace) return
      }
    })
  }

  /**
   * Collects source replicas whose partition is on none of the target's log dirs, then schedules
   * each one that neither side has moved yet and that fits both the target's available size and
   * the source's budget. It returns whether the source still has space.
   */
  private def generateMoveTasks(s: Source, t: Target): Boolean = {
    val logDirsInSource = s.getLogDirsInBroker
    val logDirsInTarget = t.getLogDirsInBroker
    // replicas which do not exist in the target is used when source and target are not in the same node
    // should trigger cross-node move when the nodes do not contain the same replica
    val nonExistingTopicPartitionInTarget = new util.HashMap[TopicPartition, ReplicaInfo]().asScala
    logDirsInSource.foreach(e => e._2.replicaInfos().asScala.foreach(f => {
      // contains checks the partition key, so a partition in any of the target's log dirs excludes
      // it.
      if (logDirsInTarget.find(t => t._2.replicaInfos().asScala.contains(f._1)).isEmpty) {
        nonExistingTopicPartitionInTarget += f
      }
    }))

    // if two nodes contain the same replicas, then do not need to generate move
    if (s.hasSpaceForScheduling() && nonExistingTopicPartitionInTarget.size == 0) return true
    nonExistingTopicPartitionInTarget.foreach(e => {
      if (!s.topicPartitionMoved(e._1) &&
        !t.topicPartitionMoved(e._1) &&
        s.hasSpaceForScheduling()
      ) {
        // choose min used disk as the destination
        if (e._2.size() <= t.availableSizeToMove() && s.checkCanMove(e._2.size())) {
          val task = MoveTask(s.id, t.id, e._2.size(), e._1, Some(t.getMinUsedDisk))
          s.incScheduledSize(task.moveSize)
          s.addTask(task)
          // Marking the partition on both sides keeps later pairings from scheduling the same
          // partition again.
          s.addMovedTopicPartition(e._1)
          t.addMovedTopicPartition(e._1)
          t.incScheduledSize(task.moveSize)
        }
      }
    })
    s.hasSpaceForScheduling()
  }

  /**
   * Sorts brokers against the cluster average: above the average they become Sources, otherwise
   * Targets, each with a budget from computeMaxSize2Move. It prints the table and the buckets,
   * then exits with 0 if every broker is within the threshold or nothing could be scheduled.
   */
  def reBalanceInit(out: PrintStream) = {
    out.println("Computing the rebalance plan (this may take a while) ...\n")
    var overLoadedBytes, underLoadedBytes = 0L
    out.println(s"[average: ${average}][threshold: ${threshold}%]")
    out.println(f"${"broker"}%-16s${"capacity"}%-16s${"remaining"}%-16s${"util(%)"}%-16s${"util-diff(%)"}%-20s${"threshold-diff(%)"}%-20s${"max-size-to-move"}%-20s${"disk-usages(max, min, mean, stddev)(%)"}%-20s")
    logDirsByBroker.foreach(e => {
      val utilization = policy.getUtilization(e._2)
      if (utilization >= 0.0) {
        val utilizationDiff = "%.3f".formatLocal(Locale.ROOT, utilization - average).toDouble
        val capacity = e._2.map(_._2.totalBytes().getAsLong).sum
        // calculate disk usage
        val usageByDisks = e._2.map(f => f._2.replicaInfos().asScala.map(_._2.size()).sum * 100.0 / f._2.totalBytes().getAsLong)
        val maxUsage = "%.3f".formatLocal(Locale.ROOT, usageByDisks.max).toDouble
        val minUsage = "%.3f".formatLocal(Locale.ROOT, usageByDisks.min).toDouble
        // Spread of the broker's disk usages, measured around the broker utilization from the
        // policy.
        val stddev = "%.3f".formatLocal(Locale.ROOT, Math.sqrt(usageByDisks.map(a => Math.pow(a - utilization, 2)).sum / usageByDisks.size)).toDouble

        val thresholdDiff = "%.3f".formatLocal(Locale.ROOT, Math.abs(utilizationDiff) - threshold).toDouble
        val remaining = getRemaining(e._2)
        val maxSize2Move = computeMaxSize2Move(capacity, remaining, utilizationDiff)

        out.println(f"${e._1.toString}%-16s${capacity.toString}%-16s${remaining.toString}%-16s${utilization.toString}%-16s${utilizationDiff.toString}%-20s${thresholdDiff.toString}%-20s${maxSize2Move.toString}%-20s${s"(${maxUsage}, ${minUsage}, ${utilization}, ${stddev})"}%-20s")

        // Same boundaries as the disk case: with average 50 and threshold 10, a broker at 62 is
        // over, at 60 above, at 50 below, at 40 under.
        if (utilizationDiff > 0) {
          val s = new Source(e._1, nodes(e._1), maxSize2Move, e._2)
          if (thresholdDiff <= 0) { // within the threshold
            aboveAvgUtilized.add(s)
          } else {
            overLoadedBytes += percentage2bytes(thresholdDiff, capacity)
            overUtilized.add(s)
          }
        } else {
          val t = new Target(e._1, nodes(e._1), maxSize2Move, capacity, remaining, e._2)
          if (thresholdDiff < 0) { // within the threshold
            belowAvgUtilized.add(t)
          } else {
            underLoadedBytes += percentage2bytes(thresholdDiff, capacity)
            underUtilized.add(t)
          }
        }
      }
    })
    printDiskUsageInfo(out)
    // No broker lies beyond the threshold on either side, so no plan is made.
    if (Math.max(overLoadedBytes, underLoadedBytes) == 0L) {
      out.println("The cluster is balanced. Exiting...")
      System.exit(0)
    }
    // match nodes
    val bytesBeingMoved = chooseStorageGroups()
    if (bytesBeingMoved == 0L) {
      out.println("No block can be moved. Exiting...")
      System.exit(0)
    } else {
      out.println(s"Will move ${bytesBeingMoved} in this iteration.")
    }
  }

  /**
   * Printed before chooseStorageGroups removes groups from these lists, so it shows the full
   * classification.
   */
  private def printDiskUsageInfo(out: PrintStream) = {
    out.println()
    out.println(s"                     Over-Utilized: ${overUtilized.asScala.map(_.id).mkString(",")}")
    out.println("Average + Threshold ----------------------------------------------------------------------------")
    out.println(s"                     Above-Average: ${aboveAvgUtilized.asScala.map(_.id).mkString(",")}")
    out.println("Average ----------------------------------------------------------------------------------------")
    out.println(s"                     Below-Average: ${belowAvgUtilized.asScala.map(_.id).mkString(",")}")
    out.println("Average - Threshold ----------------------------------------------------------------------------")
    out.println(s"                     Under-Utilized: ${underUtilized.asScala.map(_.id).mkString(",")}")
    out.println()
  }

  /**
   * Prints the reassignment JSON, saves it when a save path is given, waits on
   * BalancerCommand.waitForConfirm, then executes it with the throttle and timeout options.
   */
  private def triggerMovements(reassignmentJsonString: String, out: PrintStream) = {
    out.println("\nCurrent partition replica movement: \n")
    out.println(s"${reassignmentJsonString}\n")
    if (opts.options.has(opts.savePlanOpt)) {
      saveReassignPlan(reassignmentJsonString, out)
    }

    BalancerCommand.waitForConfirm(opts)
    val interBrokerThrottle = opts.options.valueOf(opts.interBrokerThrottleOpt)
    val replicaAlterLogDirsThrottle = opts.options.valueOf(opts.replicaAlterLogDirsThrottleOpt)
    val timeoutMs = this.opts.options.valueOf(opts.timeoutOpt)

    ReassignPartitionsCommand.executeAssignment(
      adminClient,
      false,
      reassignmentJsonString,
      interBrokerThrottle,
      replicaAlterLogDirsThrottle,
      timeoutMs,
      Time.SYSTEM
    )
  }

  /**
   * Builds Admin properties from comma-separated key=value pairs; a pair that does not split into
   * exactly two parts is reported and skipped, including a value containing '='.
   */
  private def createAdminClient(opts: BalancerCommandOptions, out: PrintStream): Admin = {
    val props = new util.Properties()
    val clientProps = opts.options.valueOf(opts.clientProps)
    if (clientProps != null && !"".equals(clientProps)) {
      clientProps.split(",").foreach(eachOne => {
        val kv = eachOne.split("=")
        if (kv.length != 2) {
          out.println(s"Invalid config ${eachOne}")
        } else {
          props.put(kv(0), kv(1))
        }
      })
    }
    // Bootstrap servers and client id are set after the user pairs, so they override the same keys
    // given there.
    props.put(org.apache.kafka.clients.admin.AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, opts.options.valueOf(opts.bootstrapServerOpt))
    props.put(org.apache.kafka.clients.admin.AdminClientConfig.CLIENT_ID_CONFIG, "balancer-tool")
    Admin.create(props)
  }

  /**
   * Bytes that would move a broker or dir to the mean: |diff| percent of capacity, capped by free
   * bytes when below the mean. Example: capacity 1000, diff -20 gives 200, capped to 150 if only
   * 150 are free.
   */
  private def computeMaxSize2Move(capacity: Long, remaining: Long, utilizationDiff: Double) = {
    var maxSizeToMove = percentage2bytes(Math.abs(utilizationDiff), capacity)
    if (utilizationDiff < 0) {
      maxSizeToMove = Math.min(remaining, maxSizeToMove)
    }
    maxSizeToMove
  }

  /**
   * Rejects negative percentages and truncates toward zero, e.g. 2.5% of 1000 gives 25.
   */
  private def percentage2bytes(percentage: Double, capacity: Long) = {
    if (percentage < 0) throw new IllegalArgumentException(s"percentage = ${percentage} < 0")
    (percentage * capacity / 100.0).toLong
  }

  /**
   * Free bytes summed over a broker's dirs, each computed as total bytes minus the sizes of its
   * replicas.
   */
  private def getRemaining(logDirsInBroker: mutable.Map[String, LogDirDescription]) = {
    logDirsInBroker
      .map(e => e._2.totalBytes().getAsLong - e._2.replicaInfos().asScala.map(x => x._2.size()).sum)
      .sum
  }

  /**
   * Refuses to overwrite an existing file, exiting with -1, and otherwise writes the plan as
   * UTF-8.
   */
  private def saveReassignPlan(reassignmentJsonString: String, out: PrintStream) = {
    val savePath = opts.options.valueOf(opts.savePlanOpt)
    if (new File(savePath).exists()) {
      out.println(s"File ${savePath} exists, can not save current reassign plan.")
      System.exit(-1)
    }
    val writer = new BufferedWriter(new OutputStreamWriter(
      new FileOutputStream(savePath), StandardCharsets.UTF_8))
    try
      writer.write(reassignmentJsonString)
    catch {
      case e: Exception =>
        out.println("Failed to save current reassign plan.", e.getMessage)
        System.exit(-1)
    } finally {
      writer.flush()
      writer.close()
    }
  }
}
