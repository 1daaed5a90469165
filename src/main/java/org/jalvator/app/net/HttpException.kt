package org.jalvator.app.net

import java.io.IOException

/** A non-2xx response, preserving the HTTP status code. */
class HttpException(
    val code: Int,
    message: String,
) : IOException(message)
