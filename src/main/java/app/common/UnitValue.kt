/*
 * Singleton object whose string form is the same text Kotlin's Unit prints.
 */
package app.common

object UnitValue {
    override fun toString() = "kotlin.Unit"
}
