/*
 * Unit tests of the balancer's building blocks (broker and rack matchers, storage-group space
 * checks, target dir choice, utilization averaging and the rebalance task plan), built from
 * hand-made Kafka Node and LogDirDescription values instead of a cluster. The last test fills
 * Balancer's fields directly, in the order the values depend on each other, then runs
 * reBalanceInit and inspects the planned tasks.
 */
package kafka.admin.balancer.v1

import org.apache.kafka.clients.admin.{LogDirDescription, ReplicaInfo}
import org.apache.kafka.common.{Node => KafkaNode, TopicPartition}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.{ByteArrayOutputStream, PrintStream}
import java.util.Locale
import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** The rules the jobs rest on, without a cluster. */
class BalancingRulesTest {
  private val node = new KafkaNode(1, "127.0.0.1", 9092)

  /** A log dir of `total` bytes holding one replica of `used` bytes per entry. */
  private def dir(total: Long, used: Long*): LogDirDescription =
    // Replicas become partitions 0, 1, ... of topic t in the order given, with no error, zero
    // offset lag, none future, and usable bytes 0.
    new LogDirDescription(null, used.zipWithIndex.map { case (size, p) =>
      new TopicPartition("t", p) -> new ReplicaInfo(size, 0, false)
    }.toMap.asJava, total, 0)

  @Test def matchers(): Unit = {
    val sameId = new KafkaNode(1, "elsewhere", 9093, "r1")
    val other = new KafkaNode(2, "127.0.0.1", 9092, "r1")
    // SAME_BROKER compares ids only: sameId differs in host, port and rack.
    assertTrue(Matcher.SAME_BROKER.matches(node, sameId))
    assertFalse(Matcher.SAME_BROKER.matches(node, other))
    assertFalse(Matcher.ANY_OTHER.matches(node, sameId))
    assertTrue(Matcher.ANY_OTHER.matches(node, other))
    // Two nodes without a rack count as the same rack, but a missing rack never matches a set one,
    // either way round.
    assertTrue(Matcher.SAME_RACK.matches(node, new KafkaNode(3, "h", 1)))
    assertFalse(Matcher.SAME_RACK.matches(node, other))
    assertFalse(Matcher.SAME_RACK.matches(other, node))
    assertTrue(Matcher.SAME_RACK.matches(other, sameId))
    assertFalse(Matcher.SAME_RACK.matches(other, new KafkaNode(3, "h", 1, "r2")))
  }

  @Test def storageGroupSpaceChecks(): Unit = {
    val group = new StorageGroup(1, node, 100, mutable.Map())
    group.incScheduledSize(60)
    // After 60 of 100, scheduling needs strictly less than the 40 left, while checkCanMove accepts
    // exactly 40.
    assertFalse(group.hasSpaceForScheduling(40))
    assertTrue(group.hasSpaceForScheduling(39))
    assertTrue(group.checkCanMove(40))
    assertFalse(group.checkCanMove(41))
    group.incScheduledSize(40)
    assertFalse(group.hasSpaceForScheduling())
  }

  @Test def targetLeastUsedDirFollowsItsTasks(): Unit = {
    val target = new Target(1, node, 100, 200, 160, mutable.Map("a" -> dir(100, 10), "b" -> dir(100, 30)))
    // Dir a holds 10 bytes and b 30; after a 25-byte task into a, a counts 35 and b becomes the
    // least used.
    assertEquals("a", target.getMinUsedDisk)
    target.addTask(MoveTask(0, 1, 25, new TopicPartition("t", 9), Some("a")))
    assertEquals("b", target.getMinUsedDisk)
    // 135 is 160 less the task's 25 bytes.
    assertEquals(135, target.remaining)
  }

  @Test def nodeUtilizationAndAverage(): Unit = {
    val policy = new Node
    // 150 + 100 used of 500 + 500 capacity is 25%; zero capacity gives -1.
    assertEquals(25.0, policy.getUtilization(mutable.Map("a" -> dir(500, 100, 50), "b" -> dir(500, 100))))
    assertEquals(-1.0, policy.getUtilization(mutable.Map("a" -> dir(0))))

    // Totals over both calls are 1 used of 3 capacity, 33.333 after rounding to three decimals.
    policy.accumulateSpaces(mutable.Map("a" -> dir(2, 1)))
    policy.accumulateSpaces(mutable.Map("a" -> dir(1)))
    policy.initAvgUtilization()
    assertEquals(33.333, policy.getAvgUtilization())
    // After reset there is no capacity, and the average comes out 0.0.
    policy.reset()
    policy.initAvgUtilization()
    assertEquals(0.0, policy.getAvgUtilization())
  }

  @Test def rebalanceKeepsTheMovesOfASourceWhoseBudgetIsFull(): Unit = {
    // capacity 1000 each and an average of 20%: broker 0 is over with a budget of 300, which 2 and
    // 3 fill exactly; broker 1 is above the average with 100. A comma locale must not matter.
    val default = Locale.getDefault
    // GERMANY formats decimals with a comma.
    Locale.setDefault(Locale.GERMANY)
    try {
      // Brokers use 500, 300, 0 and 0 of 1000 bytes: 800 of 4000 gives the 20% average.
      val used = Seq(Seq.fill(5)(100L), Seq.fill(3)(100L), Nil, Nil)
      val balancer = new Balancer
      balancer.nodes = used.indices.map(b => b -> new KafkaNode(b, "127.0.0.1", 9092)).toMap
      balancer.logDirsByBroker = used.indices.map(b => Integer.valueOf(b) -> mutable.Map("d" -> dir(1000, used(b): _*))).toMap
      balancer.logDirsByBroker.values.foreach(balancer.policy.accumulateSpaces)
      balancer.policy.initAvgUtilization()
      balancer.average = balancer.policy.getAvgUtilization()

      // The printed plan is discarded; only the dispatcher's tasks are checked.
      balancer.reBalanceInit(new PrintStream(new ByteArrayOutputStream))
      val tasks = balancer.dispatcher.asScala.flatMap(_.getTasks.asScala)
      // Bytes moved per source: 500 - 200 = 300 from broker 0 and 300 - 200 = 100 from broker 1;
      // brokers 2 and 3 source nothing.
      assertEquals(Map(0 -> 300L, 1 -> 100L), tasks.groupBy(_.source).map(e => e._1 -> e._2.map(_.moveSize).sum))
    } finally Locale.setDefault(default)
  }
}
