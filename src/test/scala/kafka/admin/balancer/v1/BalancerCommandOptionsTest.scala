/*
 * Runs the balancer command on command lines it must refuse, each paired with a fragment of the
 * message it should print. Each case expects exit status 1 with that fragment in the combined
 * output. No cluster is started; only the child-JVM launcher from TestCluster is used.
 */
package kafka.admin.balancer.v1

import kafka.admin.balancer.v1.TestCluster.run
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The checks in validateAndParseArgs, which end the run before any broker is asked. */
class BalancerCommandOptionsTest {
  @Test def refusedCommandLinesPrintTheirMessageAndExit1(): Unit = {
    val server = Seq("--bootstrap-server", "127.0.0.1:1")
    Seq(
      server -> "Command must include exactly one action",
      (server ++ Seq("--rebalance", "--preferred-election")) -> "Command must include exactly one action",
      Seq("--rebalance") -> "Please specify --bootstrap-server",
      (server :+ "--preferred-election") -> "Missing required argument \"[topics]\"",
      (server ++ Seq("--balance-disks", "1", "--throttle", "1024")) -> "Option \"[throttle]\" can't be used with action \"[balance-disks]\""
    ).foreach { case (args, message) =>
      val (status, output) = run(args)
      // The output is the failure message, so a wrong status still shows what the command printed.
      assertEquals(1, status, output)
      assertTrue(output.contains(message), output)
    }
  }
}
