package com.renveren.solme.agent.tools

/** What a scheduled task does when it fires: send its text as it is, or have the TA carry it out. */
enum class TaskMode { MESSAGE, AI_TASK }
