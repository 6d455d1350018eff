/*
 * Command-line front end for a balancer tool: main builds BalancerCommandOptions, whose
 * constructor parses the arguments with joptsimple, then calls validateAndParseArgs, and only then
 * passes the options and System.out to Balancer.balance. Validation requires exactly one of five
 * actions and a bootstrap server, checks each action's required options, and rejects any option
 * the chosen action does not permit, exiting through CommandLineUtils on the first failure.
 * waitForConfirm is a separate helper that reads a y/n answer from standard input unless --force
 * was given.
 */
package kafka.admin.balancer.v1

import org.apache.kafka.server.util.{CommandDefaultOptions, CommandLineUtils}

import java.util.Scanner
import java.util.concurrent.TimeUnit
import joptsimple._

import scala.collection.{Map, Seq}

object BalancerCommand {

  /**
   * Inside BalancerCommandOptions this value is shadowed by the class's own helpText, which is the
   * one passed to maybePrintHelpOrVersion.
   */
  val helpText = "The balance tools."

  /**
   * Validation runs before balance, and every validation failure ends the process, so balance only
   * ever receives a command line with one action and its permitted options.
   */
  def main(args: Array[String]): Unit = {
    val opts = new BalancerCommandOptions(args)
    opts.validateAndParseArgs()
    new Balancer().balance(opts, System.out)
  }

  /**
   * Prompts only when --force is absent. The prompt repeats until the answer is y or n, in either
   * case. Answering n ends the whole process with status 0.
   */
  def waitForConfirm(opts: BalancerCommandOptions): Unit = {
    if (!opts.options.has(opts.forceOpt)) {
      print("Would you like to continue? (y/n): ")
      // A new Scanner is opened on standard input on each call; if input ends before a line is
      // read, nextLine throws NoSuchElementException instead of prompting again.
      val kbd = new Scanner(System.in, "UTF-8")
      var response = kbd.nextLine()
      // The whole line is compared, so an answer such as " y" with a leading space or "yes" is
      // treated as invalid and the prompt repeats.
      while (!response.equalsIgnoreCase("y") && !response.equalsIgnoreCase("n")) {
        print("Invalid, try again (Y/N): ")
        response = kbd.nextLine()
      }
      if (response.equalsIgnoreCase("n")) {
        System.exit(0)
      }
    }
  }

  /**
   * All option specs are registered on the inherited parser as fields, so they must be declared
   * before the parse call further down, which runs during construction.
   */
  class BalancerCommandOptions(args: Array[String]) extends CommandDefaultOptions(args) {

    val helpText = "The balance tools."

    val bootstrapServerOpt: ArgumentAcceptingOptionSpec[String] =
      parser
        .accepts("bootstrap-server",
          "REQUIRED: the server(s) to use for bootstrapping")
        .withRequiredArg()
        .describedAs("The server(s) to use for bootstrapping")
        .ofType(classOf[String])

    /**
     * When --throttle is absent, readers of this option get -1; no check in this class enforces
     * the 1 KB/s floor stated in the help text.
     */
    val interBrokerThrottleOpt: ArgumentAcceptingOptionSpec[Long] =
      parser
        .accepts("throttle",
          "The movement of partitions between brokers will be throttled to this value (bytes/sec). " +
            "Rerunning with this option, whilst a rebalance is in progress, will alter the throttle value. The throttle rate should be at least 1 KB/s.")
        .withRequiredArg()
        .describedAs("throttle")
        .ofType(classOf[Long])
        .defaultsTo(-1)
    /**
     * The same -1 default applies when this option is absent, and it is permitted only for
     * --balance-disks and --rebalance.
     */
    val replicaAlterLogDirsThrottleOpt: ArgumentAcceptingOptionSpec[Long] =
      parser
        .accepts("replica-alter-log-dirs-throttle",
          "The movement of replicas between log directories on the same broker will be throttled to this value (bytes/sec). " +
            "Rerunning with this option, whilst a rebalance is in progress, will alter the throttle value. The throttle rate should be at least 1 KB/s.")
        .withRequiredArg()
        .describedAs("replicaAlterLogDirsThrottle")
        .ofType(classOf[Long])
        .defaultsTo(-1L)
    /**
     * The default is TimeUnit.SECONDS.toMillis(60), which is 60000 ms.
     */
    val timeoutOpt: ArgumentAcceptingOptionSpec[Long] =
      parser
        .accepts("timeout",
          "The maximum time in ms allowed to wait for partition reassignment execution to be successfully initiated")
        .withRequiredArg()
        .describedAs("timeout")
        .ofType(classOf[Long])
        .defaultsTo(TimeUnit.SECONDS.toMillis(60))
    /**
     * The default is the number 10, and no code here checks that a given value falls within the
     * range described in the help text.
     */
    val threshold: ArgumentAcceptingOptionSpec[Double] =
      parser
        .accepts("threshold",
          "1. Cluster Disk Balance:" +
            " The threshold parameter is a fraction in the range of (1%, 100%) with a default value of 10%. The threshold sets a target for whether the cluster is balanced." +
            " A cluster is balanced if for each broker, the utilization of the node (ratio of used space at the node to total capacity of the node)" +
            " differs from the utilization of the cluster (ratio of used space in the cluster to total capacity of the cluster) no more than the threshold value." +
            " 2. Broker Disk Balance:" +
            " The threshold parameter is a fraction in the range of (1%, 100%) with a default value of 10%. The threshold sets a target for whether the broker is balanced." +
            " A broker is balanced, the utilization of the disk differs from the utilization of the broker no more than the threshold value.")
        .withRequiredArg()
        .describedAs("threshold")
        .ofType(classOf[Double])
        .defaultsTo(10)
    /**
     * The value is kept as a raw string such as "0,1,2"; this class does not split or check the
     * broker ids.
     */
    val removeBrokerIds: ArgumentAcceptingOptionSpec[String] =
      parser.accepts("remove-broker-ids",
        "The list of brokers whose partitions need to be moved to remaining brokers in the form \"0,1,2\".")
        .withRequiredArg
        .describedAs("The server(s) that will be excluded from cluster")
        .ofType(classOf[String])
    val balanceDisksInBroker: ArgumentAcceptingOptionSpec[String] =
      parser.accepts("balance-disks",
        "There are some unbalanced disks (based on disk usage) in broker and need to be re-balanced, in the form \"[broker-id[,broker-id]]\", like \"1,2\"")
        .withRequiredArg
        .describedAs("The server(s) has unbalanced disks")
        .ofType(classOf[String])
    val clientProps: ArgumentAcceptingOptionSpec[String] =
      parser.accepts("client-props", "Kafka client related configuration properties like security.protocol,client.id etc.")
        .withRequiredArg
        .describedAs("clientProps")
        .ofType(classOf[String])
    /**
     * A flag without an argument; like the other actions it is detected only through options.has.
     */
    val reBalanceOpt: OptionSpecBuilder = parser.accepts("rebalance", "Rebalance the cluster based on usage of disks in brokers.")
    val preferredElectionOpt: OptionSpecBuilder = parser.accepts("preferred-election", "This action causes leadership for each partition to be transferred back to the 'preferred replica'," +
      " it can be used to balance leadership among the servers.")
    val addPartitionOpt: ArgumentAcceptingOptionSpec[String] =
      parser.accepts("add-partitions", "Add partition number for topic, in the form \"topic1:newPartitionNumber1[,topic2:newPartitionNumber2,...]\", like topic1:50,topic2:25, means increasing partition number for topic1 to 50 and partition number for topic2 to 25.")
        .withRequiredArg
        .describedAs("The list of topic and number of partitions for the topic to be altered")
        .ofType(classOf[String])
    val topics: ArgumentAcceptingOptionSpec[String] =
      parser.accepts("topics", "There are some partitions whose leader is not on the preferred replica, in the form \"[topic[,topic]]\", like \"topic1,topic2\"")
        .withRequiredArg
        .describedAs("The topic(s) has partition leader which is not on the preferred replica.")
        .ofType(classOf[String])
    /**
     * Read by waitForConfirm to skip the prompt; it is permitted for every action except
     * --preferred-election.
     */
    val forceOpt: OptionSpecBuilder = parser.accepts("force", "Ignore prompt and force executing command.")
    /**
     * The file name is kept as a plain string, and only the disk, rebalance and broker-removal
     * actions permit it.
     */
    val savePlanOpt: ArgumentAcceptingOptionSpec[String] =
      parser.accepts("save-reassign-plan", "Save kafka reassign plan to given file if needed.").withRequiredArg().ofType(classOf[String])

    /**
     * The order here sets the order of names in the usage message, which reads
     * --remove-broker-ids, --balance-disks, --rebalance, --add-partitions, --preferred-election.
     */
    val ACTIONS = Seq(removeBrokerIds, balanceDisksInBroker, reBalanceOpt, addPartitionOpt, preferredElectionOpt)

    // Parsing happens in the constructor, so a malformed command line fails before
    // validateAndParseArgs is ever called.
    options = parser.parse(args: _*)

    /**
     * Checks run in a fixed order: help or version, action count, bootstrap server, required
     * options, then disallowed options, and the first failure prints usage and exits.
     */
    def validateAndParseArgs(): Unit = {
      // If help or version was requested, this prints it and exits before any action check.
      CommandLineUtils.maybePrintHelpOrVersion(this, helpText)
      // check required args
      val actions = ACTIONS.filter(options.has)
      // Exactly one of the five actions must be given. Passing none, or for example both
      // --rebalance and --preferred-election, prints usage and exits.
      if (actions.size != 1)
        CommandLineUtils.printUsageAndExit(parser,
          s"Command must include exactly one action: ${ACTIONS.map(a => s"--${a.options().get(0)}").mkString(", ")}")

      // Indexing is only reached with a one-element list, because printUsageAndExit above ends the
      // process.
      val action = actions(0)
      // The bootstrap server is checked separately because it appears only in permittedArgs, never
      // in requiredArgs, yet every action needs it.
      if (!options.has(bootstrapServerOpt)) {
        CommandLineUtils.printUsageAndExit(parser, "Please specify --bootstrap-server")
      }

      // This lists the options each action needs. --preferred-election must come with --topics.
      // Entries that list the action itself are already satisfied by choosing that action. Every
      // action key here must also appear in permittedArgs, since both maps are looked up with it.
      val requiredArgs: Map[OptionSpec[_], List[OptionSpec[_]]] = Map(
        preferredElectionOpt -> List(topics),
        balanceDisksInBroker -> List(balanceDisksInBroker),
        reBalanceOpt -> List(),
        removeBrokerIds -> List(removeBrokerIds),
        addPartitionOpt -> List()
      )
      // For example, --preferred-election given without --topics fails here, which exits before
      // the permitted-options loop.
      CommandLineUtils.checkRequiredArgs(parser, options, requiredArgs(action): _*)

      // check invalid args
      val permittedArgs: Map[OptionSpec[_], List[OptionSpec[_]]] = Map(
        preferredElectionOpt -> List(
          bootstrapServerOpt,
          clientProps
        ),
        balanceDisksInBroker -> List(
          bootstrapServerOpt,
          replicaAlterLogDirsThrottleOpt,
          threshold,
          forceOpt,
          timeoutOpt,
          clientProps,
          savePlanOpt
        ),
        reBalanceOpt -> List(
          bootstrapServerOpt,
          interBrokerThrottleOpt,
          replicaAlterLogDirsThrottleOpt,
          threshold,
          forceOpt,
          timeoutOpt,
          clientProps,
          savePlanOpt
        ),
        removeBrokerIds -> List(
          bootstrapServerOpt,
          interBrokerThrottleOpt,
          forceOpt,
          timeoutOpt,
          clientProps,
          savePlanOpt
        ),
        addPartitionOpt -> List(
          bootstrapServerOpt,
          forceOpt,
          clientProps
        )
      )

      // options.specs holds only the specs actually present on the command line, so defaulted
      // options such as --timeout never trip this check when they are omitted.
      options.specs.forEach {
        opt => {
          // Any option given must be the action itself, one of its required options, or one of its
          // permitted options. For example, --throttle with --balance-disks is rejected, because
          // that action permits only the log-dir throttle.
          if (opt != action && !requiredArgs(action).contains(opt) && !permittedArgs(action).contains(opt)) {
            CommandLineUtils.printUsageAndExit(parser, s"""Option "$opt" can't be used with action "$action"""")
          }
        }
      }

    }

  }
}
