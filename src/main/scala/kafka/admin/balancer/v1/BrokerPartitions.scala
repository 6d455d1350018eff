/*
 * Pairs a broker id with a partition count that callers can update in place.
 */
package kafka.admin.balancer.v1

case class BrokerPartitions(brokerId: Int, var partitions: Int)
