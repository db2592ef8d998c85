package org.apache.livy.test.jobs

/**
 * A serializable object for holding a single value.
 */
case class ValueHolder[T](value: T)
