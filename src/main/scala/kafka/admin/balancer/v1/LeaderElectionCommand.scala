/*
 * Runs a preferred leader election through the Admin client and prints the outcome for each
 * partition to the given stream. preferredElection turns the topics option into a set of
 * partitions and passes it to electLeaders. electLeaders waits for the result and sorts partitions
 * into succeeded, already elected or failed. It prints each non-empty group and throws if any
 * partition failed.
 */
package kafka.admin.balancer.v1

import org.apache.kafka.clients.admin.Admin
import kafka.utils.Logging
import kafka.utils.Implicits._
import org.apache.kafka.common.{ElectionType, TopicPartition}
import org.apache.kafka.common.errors.{ClusterAuthorizationException, ElectionNotNeededException, TimeoutException}
import org.apache.kafka.server.common.AdminCommandFailedException

import java.io.PrintStream
import scala.jdk.CollectionConverters._
import scala.collection.mutable
import java.util.concurrent.ExecutionException

object LeaderElectionCommand extends Logging {

  def preferredElection(opts: BalancerCommand.BalancerCommandOptions, adminClient: Admin, out: PrintStream): Unit = {
    val electionType = ElectionType.PREFERRED

    // Without the topics option the array is empty, so describeTopics is asked about no topics and
    // the resulting partition set is empty.
    val topics = if (opts.options.has(opts.topics)) opts.options.valueOf(opts.topics).split(",") else Array.empty[String]

    // Option of a non-null Scala Set is always Some, so electLeaders never receives None from this
    // path.
    val topicPartitions = Option(listTopicPartitions(adminClient, topics.toSet.asJavaCollection))

    electLeaders(adminClient, electionType, topicPartitions, out)
  }

  private[this] def listTopicPartitions(client: Admin, topicNames: java.util.Collection[String]): Set[TopicPartition] =
    client.describeTopics(topicNames)
      .allTopicNames()
      .get()
      .values()
      .asScala
      .flatMap { td =>
        td.partitions.iterator.asScala
          .map(p => new TopicPartition(td.name, p.partition))
      }
      .toSet

  private[this] def electLeaders(client: Admin, electionType: ElectionType, topicPartitions: Option[Set[TopicPartition]], out: PrintStream): Unit = {
    val electionResults = try {
      // None becomes a null collection, which Admin.electLeaders takes to mean all partitions.
      val partitions = topicPartitions.map(_.asJava).orNull
      debug(s"Calling AdminClient.electLeaders($electionType, $partitions)")

      client.electLeaders(
        electionType,
        partitions
      ).partitions.get.asScala
    } catch {
      // The future's get wraps failures in ExecutionException. Only timeout and authorization
      // causes get a printed message and a wrapping AdminCommandFailedException; any other cause
      // rethrows the ExecutionException unchanged.
      case e: ExecutionException =>
        e.getCause match {
          case _: TimeoutException =>
            val message = "Timeout waiting for election results"
            out.println(message)
            throw new AdminCommandFailedException(message, e.getCause)
          case _: ClusterAuthorizationException =>
            val message = "Not authorized to perform leader election"
            out.println(message)
            throw new AdminCommandFailedException(message, e.getCause)
          case _ => throw e
        }
      // Exceptions thrown by the ExecutionException case above are not caught again here; this
      // case handles only other errors raised inside the try.
      case t: Throwable =>
        out.println("Error while making request")
        throw t
    }

    val succeeded = mutable.Set.empty[TopicPartition]
    val noop = mutable.Set.empty[TopicPartition]
    val failed = mutable.Map.empty[TopicPartition, Throwable]

    // Each entry's Optional error picks its group. An absent error means success,
    // ElectionNotNeededException means a valid leader was already in place, and anything else is
    // kept as a failure.
    electionResults.foreach { case (topicPartition, error) =>
      if (!error.isPresent) {
        succeeded += topicPartition
      } else if (error.get().isInstanceOf[ElectionNotNeededException]) {
        noop += topicPartition
      } else {
        failed += topicPartition -> error.get()
      }
    }

    if (succeeded.nonEmpty) {
      val partitions = succeeded.mkString(", ")
      out.println(s"Successfully completed leader election ($electionType) for partitions $partitions")
    }

    if (noop.nonEmpty) {
      val partitions = noop.mkString(", ")
      out.println(s"Valid replica already elected for partitions $partitions")
    }

    if (failed.nonEmpty) {
      // Failures are handled after the success lines are printed. For example, two failed
      // partitions print two error lines, then throw "2 replica(s) could not be elected" with both
      // causes suppressed.
      val rootException = new AdminCommandFailedException(s"${failed.size} replica(s) could not be elected")
      failed.forKeyValue { (topicPartition, exception) =>
        out.println(s"Error completing leader election ($electionType) for partition: $topicPartition: $exception")
        rootException.addSuppressed(exception)
      }
      throw rootException
    }
  }

}
