/*
 * The TypeToken subclass records List<StickerPackEntity>, letting Gson build typed pack entities,
 * not maps.
 */
package com.renveren.solme.data.migration

import com.renveren.solme.data.local.sticker.StickerPackEntity
import com.google.gson.reflect.TypeToken

class StickerPackListToken internal constructor() : TypeToken<List<StickerPackEntity>>()
