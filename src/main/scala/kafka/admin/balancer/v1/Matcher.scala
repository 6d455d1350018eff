/*
 * Compares two broker nodes by same broker id, same rack, or different broker id.
 */
package kafka.admin.balancer.v1

import org.apache.kafka.common.Node

abstract class Matcher {
  def matches(left: Node, right: Node): Boolean
}

object Matcher {

  val SAME_BROKER: Matcher = new Matcher {
    override def matches(left: Node, right: Node): Boolean = {
      if (left.id() == right.id()) {
        return true
      }
      return false
    }
  }

  val SAME_RACK: Matcher = new Matcher {
    override def matches(left: Node, right: Node): Boolean = {
      // Two nodes without a rack count as the same rack, and a node with a rack never matches one
      // without.
      if (left.rack() == null && right.rack() == null) {
        return true
      }
      if (left.rack() != null && right.rack() != null) {
        return left.rack().equals(right.rack())
      }
      return false
    }
  }

  val ANY_OTHER: Matcher = new Matcher {
    override def matches(left: Node, right: Node): Boolean = {
      // This is the exact negation of SAME_BROKER, so a node never matches itself.
      if (left.id() != right.id()) {
        return true
      }
      return false
    }
  }
}
