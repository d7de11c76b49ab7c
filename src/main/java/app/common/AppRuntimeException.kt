/*
 * Unchecked exception offering RuntimeException's no-argument and message-only constructors.
 */
package app.common

class AppRuntimeException : RuntimeException {
    constructor() : super()
    constructor(message: String) : super(message)
}
