package app.http

import java.io.IOException

/**
 * Thrown when the server answers that the requested resource does not exist (HTTP 404).
 */
class ApiException : IOException()
