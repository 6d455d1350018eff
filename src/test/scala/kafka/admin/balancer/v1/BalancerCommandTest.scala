/*
 * Drives each BalancerCommand job end to end in a child JVM against one shared three-broker
 * TestCluster, then checks the cluster through its admin client: replica placement, log-dir
 * contents, leaders and pending reassignments. The PER_CLASS lifecycle keeps a single instance, so
 * the cluster starts once and stops after the last test, while deleteTopics after every test
 * empties the brokers again. Most jobs run with --force; the saved-plan test answers the prompt
 * through the child's standard input instead.
 */
package kafka.admin.balancer.v1

import kafka.admin.balancer.v1.TestCluster.run
import org.apache.kafka.common.TopicPartitionReplica
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, AfterEach, Test, TestInstance}

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Locale
import scala.jdk.CollectionConverters._

/** Each job run as a user runs it, against the real test cluster. */
@TestInstance(Lifecycle.PER_CLASS)
class BalancerCommandTest {
  /**
   * Built with the single test instance, so every test talks to the same brokers 0, 1 and 2.
   */
  private val cluster = new TestCluster
  /**
   * 16 << 20 is 16777216 bytes (16 MiB), written to each partition in the size-driven tests.
   */
  private val partitionBytes = 16L << 20

  @AfterEach def deleteTopics(): Unit = cluster.deleteTopics()

  @AfterAll def stop(): Unit = cluster.stop()

  private def tool(args: String*): Seq[String] = Seq("--bootstrap-server", cluster.bootstrap) ++ args

  @Test def rebalanceMovesPartitionsOffTheFullBroker(): Unit = {
    cluster.createTopic("full", Seq.fill(4)(Seq(0)))
    cluster.produce("full", 0 until 4, partitionBytes)
    // half of what one partition adds to a broker's utilization, in percent
    val threshold = "%.3f".formatLocal(Locale.ROOT, partitionBytes * 100.0 / (2 * cluster.dirCapacity) / 2)

    val (status, output) = run(tool("--rebalance", "--threshold", threshold, "--force"))
    assertEquals(0, status, output)
    // Each printed move line starts with the topic, then the partition, source broker and target
    // broker; those three numbers are collected.
    val moves = """(?m)^full\s+(\d+)\s+(\d+)\s+(\d+)\s""".r.findAllMatchIn(output)
      .map(m => (m.group(1).toInt, m.group(2).toInt, m.group(3).toInt)).toSeq
    assertTrue(moves.nonEmpty, output)
    // Only broker 0 held data, so it must be the source of every move.
    assertTrue(moves.forall(_._2 == 0), output)
    cluster.awaitReassignments()
    val replicas = cluster.replicas("full")
    // Replication factor 1, so a moved partition ends with its target as the sole replica.
    moves.foreach { case (partition, _, target) => assertEquals(Seq(target), replicas(partition)) }
    // Both empty brokers must receive at least one partition.
    assertEquals(Set(1, 2), moves.map(_._3).toSet)
  }

  @Test def removeBrokerMovesEveryReplicaOff(): Unit = {
    cluster.createTopic("spread", Seq(Seq(0, 1), Seq(1, 2), Seq(2, 0)))

    val (status, output) = run(tool("--remove-broker-ids", "2", "--force"))
    assertEquals(0, status, output)
    cluster.awaitReassignments()
    assertTrue(cluster.replicas("spread").values.forall(r => r.size == 2 && !r.contains(2)), output)
    // Checks that the data left broker 2's dirs, not only the metadata.
    assertTrue(cluster.logDirs(2).values.forall(_.isEmpty))
  }

  @Test def removeTwoBrokersThatShareAPartition(): Unit = {
    // a fourth broker, so that the partition on 0 and 1 has two brokers to go to
    val extra = cluster.startBroker(3)
    try {
      cluster.createTopic("shared", Seq(Seq(0, 1)))

      val (status, output) = run(tool("--remove-broker-ids", "0,1", "--force"))
      assertEquals(0, status, output)
      cluster.awaitReassignments()
      // With 0 and 1 removed, only 2 and 3 can hold the two replicas.
      assertEquals(Set(2, 3), cluster.replicas("shared")(0).toSet, output)
      // Deleted here because the deleteTopics after each test only waits on brokers 0 to 2, so
      // broker 3's copy must be seen gone before it shuts down.
      cluster.deleteTopics()
      cluster.waitUntil("deletion on broker 3")(cluster.logDirs(3).values.forall(_.isEmpty))
    } finally {
      extra.shutdown()
      extra.awaitShutdown()
      // Waits until the cluster lists three nodes again, so the next test sees only the original
      // brokers.
      cluster.waitUntil("broker 3 gone")(cluster.admin.describeCluster().nodes().get().size == 3)
    }
  }

  @Test def removeBrokerRefusesWhenEveryBrokerHoldsAPartition(): Unit = {
    // Replication factor 3 on three brokers leaves nowhere for broker 1's replica to go.
    cluster.createTopic("everywhere", Seq(Seq(0, 1, 2)))

    val (status, output) = run(tool("--remove-broker-ids", "1", "--force"))
    assertNotEquals(0, status)
    assertTrue(output.contains("Please scale up the cluster before you can exclude nodes(1)"), output)
    // The refused run must leave the assignment untouched.
    assertEquals(Seq(0, 1, 2), cluster.replicas("everywhere")(0))
  }

  @Test def savedPlanMatchesThePrintedOneAndIsNeverOverwritten(): Unit = {
    cluster.createTopic("leaving", Seq(Seq(2)))
    val plan = new File(Files.createTempDirectory("plan").toFile, "plan.json")

    // an answer other than y or n asks again; n ends the run with status 0 and moves nothing
    val (status, output) = run(tool("--remove-broker-ids", "2", "--save-reassign-plan", plan.getPath), "maybe\nn\n")
    assertEquals(0, status, output)
    assertTrue(output.contains("Invalid, try again (Y/N)"), output)
    val saved = new String(Files.readAllBytes(plan.toPath), StandardCharsets.UTF_8)
    // The file must hold exactly the plan text printed on its own lines, starting with a version 1
    // JSON object.
    assertTrue(saved.startsWith("{\"version\":1") && output.contains(s"\n$saved\n"), output)

    // Same plan path, now with --force: the run fails rather than overwrite, the file keeps its
    // bytes and no reassignment is started.
    val (again, refused) = run(tool("--remove-broker-ids", "2", "--save-reassign-plan", plan.getPath, "--force"))
    assertNotEquals(0, again)
    assertTrue(refused.contains(s"File ${plan.getPath} exists, can not save current reassign plan."), refused)
    assertEquals(saved, new String(Files.readAllBytes(plan.toPath), StandardCharsets.UTF_8))
    assertTrue(cluster.admin.listPartitionReassignments().reassignments().get().isEmpty)
    assertEquals(Seq(2), cluster.replicas("leaving")(0))
  }

  @Test def balanceDisksMovesAReplicaToTheEmptyDir(): Unit = {
    cluster.createTopic("disks", Seq.fill(3)(Seq(1)))
    // Broker 1's dir paths ordered as strings; whichever sorts first is filled, the other left
    // empty.
    val full = cluster.logDirs(1).keys.min
    val empty = cluster.logDirs(1).keys.max
    // Puts all three replicas into one dir first, so the job has something to balance.
    cluster.admin.alterReplicaLogDirs((0 until 3).map(p =>
      new TopicPartitionReplica("disks", p, 1) -> full).toMap.asJava).all().get()
    // Also waits for the future replicas of this move between dirs to finish.
    cluster.awaitReassignments()
    cluster.produce("disks", 0 until 3, partitionBytes)
    // one partition's share of a dir, in percent: over it before the move, within it after
    val threshold = "%.3f".formatLocal(Locale.ROOT, partitionBytes * 100.0 / cluster.dirCapacity)

    val (status, output) = run(tool("--balance-disks", "1", "--threshold", threshold, "--force"))
    assertEquals(0, status, output)
    cluster.awaitReassignments()
    // One of the three replicas went to the empty dir, leaving 2 and 1.
    assertEquals(2, cluster.logDirs(1)(full).size, output)
    assertEquals(1, cluster.logDirs(1)(empty).size, output)

    // A second run with the same threshold finds nothing to move and still exits 0.
    val (again, balanced) = run(tool("--balance-disks", "1", "--threshold", threshold, "--force"))
    assertEquals(0, again, balanced)
    assertTrue(balanced.contains("Disks in these broker [1] is balanced. Exiting..."), balanced)
  }

  @Test def preferredElectionPutsLeadersBack(): Unit = {
    cluster.createTopic("leaders", Seq(Seq(0, 1)))
    // Restarting broker 0 hands leadership to 1; TestCluster turns auto leader rebalance off, so
    // it stays there until the election.
    cluster.restart(0)
    // A def, so each use fetches the partition's state anew.
    def partition = cluster.describe("leaders").partitions().get(0)
    // The election can only pick broker 0 once it is in sync again.
    cluster.waitUntil("broker 0 back in the ISR")(partition.isr().asScala.exists(_.id() == 0))
    assertEquals(1, partition.leader().id())

    val (status, output) = run(tool("--preferred-election", "--topics", "leaders"))
    assertEquals(0, status, output)
    assertTrue(output.contains("Successfully completed leader election (PREFERRED) for partitions leaders-0"), output)
    assertEquals(0, partition.leader().id())

    // a client property without '=' is reported and the run goes on
    val (again, elected) = run(tool("--preferred-election", "--topics", "leaders", "--client-props", "request.timeout.ms=20000,bogus"))
    assertEquals(0, again, elected)
    assertTrue(elected.contains("Invalid config bogus"), elected)
    // The leader is already the preferred one, so this run reports that instead of electing.
    assertTrue(elected.contains("Valid replica already elected for partitions leaders-0"), elected)
  }

  @Test def addPartitionsPlacesNewReplicasOnTheEmptiestBrokers(): Unit = {
    // Both existing partitions sit on broker 0 alone, leaving 1 and 2 as the emptiest brokers.
    cluster.createTopic("grow", Seq(Seq(0), Seq(0)))

    val (status, output) = run(tool("--add-partitions", "grow:4", "--force"))
    assertEquals(0, status, output)
    assertTrue(output.contains("Successfully increased partitions."), output)
    val replicas = cluster.replicas("grow")
    assertEquals(4, replicas.size)
    // Compared as a set, so the order in which 1 and 2 are picked does not matter.
    assertEquals(Set(Seq(1), Seq(2)), Set(replicas(2), replicas(3)))
  }

  @Test def addPartitionsRefusals(): Unit = {
    cluster.createTopic("fixed", Seq(Seq(0), Seq(1)))
    Seq(
      "fixed" -> "cannot parse parameter 'fixed'",
      "fixed:two" -> "partition parameter 'two' for topic 'fixed' is NAN",
      "fixed:1" -> "decrease partition from 2 to 1 is not allowed",
      "__consumer_offsets:60" -> "increase the partition of internal topic '__consumer_offsets' is not allowed"
    ).foreach { case (arg, message) =>
      val (status, output) = run(tool("--add-partitions", arg, "--force"))
      assertEquals(1, status, output)
      assertTrue(output.contains(message), output)
    }
    // None of the refused runs changed the partition count.
    assertEquals(2, cluster.replicas("fixed").size)
  }
}
