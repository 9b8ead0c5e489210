/*
 * Anonymous-free TypeToken subclass giving Gson the full List<ScheduledTask> element type.
 */
package com.renveren.solme.data.migration

import com.renveren.solme.agent.tools.ScheduledTask
import com.google.gson.reflect.TypeToken

class ScheduledTaskListToken internal constructor() : TypeToken<List<ScheduledTask>>()
