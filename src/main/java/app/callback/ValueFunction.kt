/*
 * Declares a one-argument callable type mapping a P1 value to R.
 */
package app.callback

interface ValueFunction<P1, R> {
    operator fun invoke(value: P1): R
}
