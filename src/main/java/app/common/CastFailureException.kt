/*
 * ClassCastException subclass that can be extended and always requires a message.
 */
package app.common

open class CastFailureException(message: String) : ClassCastException(message)
