package com.tordavex.core.runtime

/** An `Effect` with an `op` outside the whitelist reached the executor. */
class ForbiddenEffectException(op: String?) :
  IllegalStateException("effect op '$op' is outside the SPEC §8.3 whitelist and will not execute")
