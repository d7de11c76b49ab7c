/*
 * Open NullPointerException subclass, always constructed without a message.
 */
package app.common

open class NullCheckException : NullPointerException()
