package com.intellij.python.dap.subprocess

import com.intellij.openapi.util.Key
import kotlinx.coroutines.Job

/** The job of the session that a tree of subprocess sessions started from; its end stops them all. */
val DAP_ROOT_SESSION_JOB: Key<Job> = Key.create("python.dap.root.session.job")
