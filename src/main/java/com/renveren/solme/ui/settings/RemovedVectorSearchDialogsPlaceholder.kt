package com.renveren.solme.ui.settings

// 空占位对象
private object RemovedVectorSearchDialogsPlaceholder
