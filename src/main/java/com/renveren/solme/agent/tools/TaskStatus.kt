package com.renveren.solme.agent.tools

/** A scheduled task's state, stored by SchedulerStore under its name. */
enum class TaskStatus { WAITING, COMPLETED, EXPIRED, CANCELLED }
