package com.calravex.paymonitor

/** Set per build as Android's build types do: the default build is debug, `mvn -Ddebug=false ...` a release. */
object BuildConfig { const val DEBUG = ${debug} }
