/*
 * Holds List<StickerEntity> as a reified Gson type, since generics erase at runtime.
 */
package com.renveren.solme.data.migration

import com.renveren.solme.data.local.sticker.StickerEntity
import com.google.gson.reflect.TypeToken

class StickerListToken internal constructor() : TypeToken<List<StickerEntity>>()
