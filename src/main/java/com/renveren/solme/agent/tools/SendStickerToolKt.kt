package com.renveren.solme.agent.tools

/** 表情落库的占位文字格式：`[表情包：表情名]` */
fun stickerMarker(name: String): String = "[表情包：$name]"
