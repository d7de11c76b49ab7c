package app.http

import c5.u_2
import c5.v_2
import c5.y_2
import c5.z_2
import java.io.IOException

object HttpHelper {
    @JvmStatic
    @Throws(IOException::class)
    fun ping(url: String) {
        val httpClient = v_2().a(
            y_2.a_2()
                .m(url)
                .c()
                .a()
        ).n()
    }

    @JvmStatic
    fun get(url: String): String =
        v_2().a(
            y_2.a_2()
                .m(url)
                .e()
                .a()
        ).n().let {
            // A 404 becomes an ApiException; any other status, including errors, returns the body,
            // or "{}" when there is no body.
            when {
                it.z() == 404 -> throw ApiException()
                else -> it.e()?.J() ?: "{}"
            }
        }


    @JvmStatic
    @Throws(IOException::class)
    fun post(url: String, body: String) =
        v_2().a(
            y_2.a_2()
                .m(url)
                .i(
                    z_2.c(
                        u_2.c("application/json"),
                        body
                    )
                )
                .a()
        ).n().let {
            // The body is returned whatever the status code; a missing body gives "{}".
            it.e()?.J() ?: "{}"
        }

    @JvmStatic
    @Throws(IOException::class)
    fun put(url: String, body: String) {
        v_2().a(
            y_2.a_2()
                .m(url)
                .j(
                    z_2.c(
                        u_2.c("application/json"),
                        body
                    )
                )
                .a()
        ).n()
    }
}
