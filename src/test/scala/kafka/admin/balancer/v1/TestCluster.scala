/*
 * Starts a ZooKeeper and three Kafka brokers inside the test JVM under one temporary directory and
 * offers the helpers the balancer tests use: topic creation with a fixed assignment, producing,
 * describing replicas and log dirs, and waits that poll until the cluster settles. The constructor
 * starts everything, and the admin client is made only after the brokers, since its bootstrap list
 * comes from their bound ports. Checks after a change go through waitUntil because metadata
 * spreads with a delay. The companion object launches BalancerCommand in a separate JVM and
 * returns its exit status and combined output.
 */
package kafka.admin.balancer.v1

import kafka.server.{KafkaConfig, KafkaServer}
import org.apache.kafka.clients.admin.{Admin, LogDirDescription, NewTopic, TopicDescription}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.serialization.ByteArraySerializer
import org.apache.kafka.common.utils.{Time, Utils}
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}

import java.io.File
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.TimeUnit
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * A ZooKeeper and three real Kafka brokers in this JVM, on loopback, each broker with two log dirs.
 */
class TestCluster {
  /**
   * Holds ZooKeeper's data and every broker's log dirs; stop deletes it all.
   */
  private val root = Files.createTempDirectory("balancer-cluster").toFile
  private val zk = new ZooKeeperServer(new File(root, "zk"), new File(root, "zk"), 500)
  /**
   * Port 0 lets the OS choose a free port, read back later through getLocalPort.
   */
  private val zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100)
  zkFactory.startup(zk)

  /**
   * Broker ids equal array indices, which restart and the per-broker loops rely on.
   */
  val brokers: Array[KafkaServer] = Array.tabulate(3)(startBroker)
  val admin: Admin = Admin.create(clientProps())

  def startBroker(id: Int): KafkaServer = {
    val props = new Properties()
    props.put("broker.id", id.toString)
    props.put("zookeeper.connect", s"127.0.0.1:${zkFactory.getLocalPort}")
    // Port 0 again; bootstrap asks each server for the port it actually bound.
    props.put("listeners", "PLAINTEXT://127.0.0.1:0")
    // Dir names derive from the id, so a restarted broker finds its old data, and two dirs per
    // broker give balance-disks something to move between.
    props.put("log.dirs", Seq("a", "b").map(d => new File(root, s"broker$id-$d").getPath).mkString(","))
    // Keeps a leader where a test left it until an explicit election.
    props.put("auto.leader.rebalance.enable", "false")
    val server = new KafkaServer(KafkaConfig.fromProps(props), Time.SYSTEM, None, false)
    server.startup()
    server
  }

  def bootstrap: String =
    brokers.map(b => s"127.0.0.1:${b.boundPort(ListenerName.normalised("PLAINTEXT"))}").mkString(",")

  private def clientProps(): Properties = {
    val props = new Properties()
    props.put("bootstrap.servers", bootstrap)
    props
  }

  def restart(id: Int): Unit = {
    brokers(id).shutdown()
    brokers(id).awaitShutdown()
    // The new server replaces the old one in the array, so later bootstrap strings use its new
    // port.
    brokers(id) = startBroker(id)
  }

  def createTopic(topic: String, assignment: Seq[Seq[Int]]): Unit = {
    // Partition index to replica broker ids, e.g. Seq(Seq(0, 1)) puts partition 0 on brokers 0 and
    // 1.
    val replicas = assignment.indices.map(p => Integer.valueOf(p) -> assignment(p).map(Integer.valueOf).asJava).toMap
    admin.createTopics(Seq(new NewTopic(topic, replicas.asJava)).asJava).all().get()
    // Waits for a leader on every partition before the topic is used.
    waitUntil(s"leaders of $topic") {
      describe(topic).partitions().asScala.forall(_.leader() != null)
    }
  }

  /** Writes about `bytes` bytes of records to each given partition. */
  def produce(topic: String, partitions: Seq[Int], bytes: Long): Unit = {
    val props = clientProps()
    // With acks=all, a send is acknowledged only once the in-sync replicas have the record.
    props.put("acks", "all")
    val producer = new KafkaProducer[Array[Byte], Array[Byte]](props, new ByteArraySerializer, new ByteArraySerializer)
    try {
      val value = new Array[Byte](256 * 1024)
      // bytes / 262144 records per partition, with the remainder dropped: 16 MiB gives 64 records
      // of 256 KiB.
      for (p <- partitions; _ <- 0L until bytes / value.length)
        producer.send(new ProducerRecord[Array[Byte], Array[Byte]](topic, p, null, value))
      producer.flush()
    } finally producer.close()
  }

  def describe(topic: String): TopicDescription =
    admin.describeTopics(Seq(topic).asJava).allTopicNames().get().get(topic)

  def replicas(topic: String): Map[Int, Seq[Int]] =
    describe(topic).partitions().asScala
      .map(p => p.partition() -> p.replicas().asScala.map(_.id()).toSeq).toMap

  private def describeDirs(broker: Int): Map[String, LogDirDescription] =
    // Keyed by log dir path, for the single broker asked.
    admin.describeLogDirs(Seq(Integer.valueOf(broker)).asJava).allDescriptions().get().get(broker).asScala.toMap

  /** Log dir name to the partitions it holds, future replicas included, on one broker. */
  def logDirs(broker: Int): Map[String, Set[TopicPartition]] =
    describeDirs(broker).map(e => e._1 -> e._2.replicaInfos().keySet().asScala.toSet)

  /** Capacity of one log dir as the brokers report it: the size of the filesystem it lies on. */
  def dirCapacity: Long = describeDirs(0).head._2.totalBytes().getAsLong

  def awaitReassignments(): Unit =
    waitUntil("the reassignment") {
      // Done only when no partition reassignment is pending and no dir on any broker still holds a
      // future replica, which also covers moves between dirs of one broker.
      admin.listPartitionReassignments().reassignments().get().isEmpty &&
        brokers.indices.forall(describeDirs(_).values.forall(_.replicaInfos().asScala.values.forall(!_.isFuture)))
    }

  /** Deletes every topic and waits until no broker holds a replica. */
  def deleteTopics(): Unit = {
    // Lets any running move finish before the topics it touches are deleted.
    awaitReassignments()
    admin.deleteTopics(admin.listTopics().names().get()).all().get()
    waitUntil("topic deletion") {
      // Only brokers in the array are checked; a broker started separately must be waited on by
      // its caller.
      brokers.indices.forall(b => logDirs(b).values.forall(_.isEmpty))
    }
  }

  def waitUntil(what: String)(condition: => Boolean): Unit = {
    // Gives up after 60 seconds, polling every 200 ms.
    val deadline = System.currentTimeMillis() + 60000
    // metadata reaches every broker a little after a change, so a failed look counts as not yet
    while (!Try(condition).getOrElse(false)) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError(s"Timed out waiting for $what")
      Thread.sleep(200)
    }
  }

  def stop(): Unit = {
    // Client first, then the brokers, then the ZooKeeper they depend on, and the files last once
    // nothing writes to them.
    admin.close()
    brokers.foreach(_.shutdown())
    brokers.foreach(_.awaitShutdown())
    zkFactory.shutdown()
    zk.shutdown()
    Utils.delete(root)
  }
}

object TestCluster {
  /** Runs BalancerCommand in a child JVM with the test classpath; returns its exit status and output. */
  def run(args: Seq[String], input: String = ""): (Int, String) = {
    // The java binary of the running JVM with the same class path, so the child sees the command
    // and test classes.
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val process = new ProcessBuilder((Seq(java, "-cp", System.getProperty("java.class.path"),
      "kafka.admin.balancer.v1.BalancerCommand") ++ args).asJava)
      .redirectErrorStream(true)
      .start()
    process.getOutputStream.write(input.getBytes(StandardCharsets.UTF_8))
    // Closing stdin gives the child end of input after the given answers.
    process.getOutputStream.close()
    // Reads until the child closes its output, which also keeps the pipe from filling while it
    // runs.
    val output = new String(process.getInputStream.readAllBytes(), StandardCharsets.UTF_8)
    // Then waits up to two minutes for the exit, killing the child if it is still alive.
    if (!process.waitFor(2, TimeUnit.MINUTES)) process.destroyForcibly()
    (process.exitValue(), output)
  }
}
