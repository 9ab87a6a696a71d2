package com.tordavex.app.sync

import java.io.IOException

/** The account server answered with a non-2xx [status]. */
class ApiHttpException(val status: Int, body: String) : IOException("HTTP $status: $body")
