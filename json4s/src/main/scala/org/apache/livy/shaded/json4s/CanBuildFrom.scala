/*
 * Supplies a Builder that gathers Elem values into a To result.
 */
package org.apache.livy.shaded.json4s

import scala.collection.mutable.Builder

/**
 * Contravariant From and Elem let one factory serve narrower source types.
 */
trait CanBuildFrom[-From, -Elem, +To] {
  def apply(): Builder[Elem, To]
}
