/*
 * Sorts apps into category strings by package name and maps those strings to localized display
 * name resources. getCategory checks an exact-name table first, then a list of system prefixes,
 * and otherwise returns the fallback category. isSystemApp uses the prefix list alone. The
 * category strings stored in the table are the same values that categoryDisplayNameRes switches
 * on. A category added to the table without a matching branch there is shown with the "other"
 * resource.
 */
package com.renveren.solme.data.usage

import com.renveren.solme.R

object AppCategoryMapper {
    /**
     * Matching is a case-sensitive startsWith, so most entries end in a dot and only cover
     * packages under that namespace. "com.tencent.mobileqq.arc" has no trailing dot, so it matches
     * names that begin with it, but not "com.tencent.mobileqq" itself. That package is labelled 社交
     * by the table instead.
     */
    private val systemPrefixes = setOf(
        "com.android.", "com.miui.", "com.huawei.", "com.samsung.",
        "com.google.android.", "android.", "com.oplus.", "com.coloros.",
        "com.iqoo.", "com.vivo.", "com.tencent.mobileqq.arc",
    )

    /**
     * Keys must equal the whole package name, case included, so "com.ss.android.ugc.aweme.lite"
     * needs its own entry rather than inheriting from "com.ss.android.ugc.aweme". Because this
     * table is consulted before the prefixes, entries such as "com.android.chrome" and
     * "com.google.android.youtube" get 工具 and 视频 here, not 系统.
     */
    private val categoryMap: Map<String, String> = mapOf(
        "com.tencent.mm" to "社交", "com.tencent.mobileqq" to "社交", "com.qzone" to "社交",
        "com.sina.weibo" to "社交", "com.alibaba.android.rimet" to "社交", "com.ss.lark" to "社交",
        "org.telegram.messenger" to "社交", "com.tencent.wework" to "社交",
        "com.immomo.momo" to "社交", "com.p1.mobile.putong" to "社交", "com.zhihu.android" to "社交",
        "com.baidu.tieba" to "社交", "com.discord" to "社交", "com.instagram.android" to "社交",
        "com.facebook.katana" to "社交", "com.twitter.android" to "社交", "com.linkedin.android" to "社交",
        "com.ss.android.ugc.aweme" to "短视频", "com.ss.android.ugc.aweme.lite" to "短视频",
        "com.smile.gifmaker" to "短视频", "com.kuaishou.nebula" to "短视频",
        "com.xingin.xhs" to "短视频", "com.ss.android.ugc.live" to "短视频",
        "com.yixia.videoeditor" to "短视频", "com.meitu.meipaimv" to "短视频",
        "tv.danmaku.bili" to "视频", "com.bilibili.app.blue" to "视频",
        "com.tencent.qqlive" to "视频", "com.qiyi.video" to "视频",
        "com.youku.phone" to "视频", "com.hunantv.imgo.activity" to "视频",
        "com.cctv.yangshipin.app.androidp" to "视频", "air.tv.douyu.android" to "视频",
        "com.google.android.youtube" to "视频", "com.google.android.videos" to "视频",
        "com.netease.cloudmusic" to "音乐", "com.tencent.qqmusic" to "音乐",
        "com.kugou.android" to "音乐", "cn.kuwo.player" to "音乐",
        "com.luna.music" to "音乐", "fm.xiami.main" to "音乐",
        "com.tencent.karaoke" to "音乐", "com.changba" to "音乐",
        "com.google.android.apps.youtube.music" to "音乐", "com.ximalaya.ting.android" to "音乐",
        "com.tencent.tmgp.sgame" to "游戏", "com.tencent.tmgp.sgamece" to "游戏",
        "com.tencent.tmgp.pubgmhd" to "游戏", "com.tencent.tmgp.cfmobile" to "游戏",
        "com.tencent.tmgp.speedmobile" to "游戏", "com.tencent.tmgp.wuxia" to "游戏",
        "com.tencent.tmgp.supercell.boombeach" to "游戏", "com.tencent.tmgp.gnyx" to "游戏",
        "com.tencent.tmgp.yys.zqb" to "游戏", "com.tencent.sh.peng" to "游戏",
        "com.tencent.jkchess" to "游戏", "com.netease.mrzh" to "游戏",
        "com.netease.dwrg" to "游戏", "com.netease.sky" to "游戏",
        "com.netease.eggypartyhmt" to "游戏", "com.netease.hyxd" to "游戏",
        "com.netease.onmyoji.jp" to "游戏", "com.netease.clzj" to "游戏",
        "com.netease.mc" to "游戏", "com.miHoBox.GenshinImpact" to "游戏",
        "com.miHoBox.hkrpg" to "游戏", "com.miHoBox.mdkZZZ" to "游戏",
        "com.miHoBox.bh3.mihoyo" to "游戏", "com.hypergryph.mdkzn" to "游戏",
        "com.Hypergryph.YoStar" to "游戏", "com.lilithgame.roc.gp" to "游戏",
        "com.lilithgame.hera.gp" to "游戏", "com.papergames.nn" to "游戏",
        "com.papergames.sn" to "游戏", "com.bilibili.azurlane" to "游戏",
        "com.bilibili.fatego" to "游戏", "com.bilibili.deadcells.mobile" to "游戏",
        "com.bilibili.priconne" to "游戏", "com.activision.callofduty.shooter" to "游戏",
        "com.garena.game.codm" to "游戏", "com.dts.freefireth" to "游戏",
        "com.dts.freefiremax" to "游戏", "com.epicgames.fortnite" to "游戏",
        "com.blizzard.wtcg.hearthstone" to "游戏", "com.blizzard.diablo.immortal" to "游戏",
        "com.ea.gp.fifamobile" to "游戏", "com.ea.gp.nfsm" to "游戏",
        "com.gameloft.android.ANMP.GloftA9HM" to "游戏", "com.chucklefish.stardewvalley" to "游戏",
        "com.and.games505.Terraria" to "游戏", "com.mojang.minecraftpe" to "游戏",
        "com.roblox.client" to "游戏", "com.supercell.clashroyale" to "游戏",
        "com.supercell.clashofclans" to "游戏", "com.supercell.boombeach" to "游戏",
        "com.supercell.brawlstars" to "游戏", "com.chillyroom.soulknight" to "游戏",
        "com.ilongyuan.implosion" to "游戏",
        "com.taobao.taobao" to "购物", "com.jingdong.app.mall" to "购物",
        "com.xunmeng.pinduoduo" to "购物", "com.taobao.idlefish" to "购物",
        "com.suning.mobile.ebuy" to "购物", "com.achievo.vipshop" to "购物",
        "com.wuba" to "购物", "com.cainiao.wireless" to "购物",
        "com.tencent.weread" to "阅读", "com.qq.reader" to "阅读",
        "com.qidian.QDReader" to "阅读", "com.dragon.read" to "阅读",
        "com.chaozh.iReaderFree" to "阅读", "com.jianshu.haruki" to "阅读",
        "com.android.chrome" to "工具", "com.UCMobile" to "工具",
        "com.tencent.mtt" to "工具", "com.baidu.browser.apps" to "工具",
        "com.qihoo.browser" to "工具", "org.mozilla.firefox" to "工具",
        "com.quark.browser" to "工具", "com.baidu.searchbox" to "工具",
        "cn.wps.moffice_eng" to "工具", "com.baidu.netdisk" to "工具",
        "com.alicloud.databox" to "工具", "com.google.android.apps.translate" to "工具",
        "com.ss.android.article.news" to "新闻", "com.ss.android.article.lite" to "新闻",
        "com.tencent.news" to "新闻", "com.netease.newsreader.activity" to "新闻",
        "com.sohu.newsclient" to "新闻",
        "com.sankuai.meituan" to "生活", "com.sankuai.meituan.takeoutnew" to "生活",
        "me.ele" to "生活", "com.dianping.v1" to "生活", "com.autonavi.minimap" to "生活",
        "com.baidu.BaiduMap" to "生活", "com.eg.android.AlipayGphone" to "生活",
        "ctrip.android.view" to "生活", "com.MobileTicket" to "生活",
        "com.sdu.didi.psnger" to "生活",
        "com.tencent.edu" to "学习", "com.luojilab.player" to "学习",
        "cn.com.open.mooc" to "学习", "com.hujiang.cctalk" to "学习",
        "cmb.pb" to "金融", "com.bankcomm.maidanba" to "金融",
        "com.deepseek.chat" to "AI助手", "com.aliyun.tongyi" to "AI助手",
        "com.iflytek.spark" to "AI助手",
        "com.mt.mtxx.mtxx" to "拍照", "com.meitu.meiyancamera" to "拍照",
    )

    /**
     * The order is exact table, then prefix, then fallback. For example, "com.android.chrome"
     * returns 工具 from the table. "com.android.settings" has no entry but starts with
     * "com.android.", so it returns 系统. "com.example.app" matches neither and returns 其他. An empty
     * name also ends at 其他.
     */
    fun getCategory(packageName: String): String {
        // The return inside let is non-local and leaves getCategory with the table value, so the
        // prefix loop runs only for unlisted packages.
        categoryMap[packageName]?.let { return it }
        // Every prefix yields the same result, so the iteration order of the set does not affect
        // the outcome. The first match is enough.
        for (prefix in systemPrefixes) {
            if (packageName.startsWith(prefix)) return "系统"
        }
        // Unknown, non-system packages land here. categoryDisplayNameRes also sends any
        // unrecognized string to the same "other" resource.
        return "其他"
    }

    /** Map a stored category string to its localized display name resource. */
    fun categoryDisplayNameRes(category: String): Int = when (category) {
        "社交" -> R.string.app_category_social
        "短视频" -> R.string.app_category_short_video
        "视频" -> R.string.app_category_video
        "音乐" -> R.string.app_category_music
        "游戏" -> R.string.app_category_game
        "购物" -> R.string.app_category_shopping
        "阅读" -> R.string.app_category_reading
        "工具" -> R.string.app_category_tools
        "新闻" -> R.string.app_category_news
        "生活" -> R.string.app_category_lifestyle
        "学习" -> R.string.app_category_learning
        "金融" -> R.string.app_category_finance
        "AI助手" -> R.string.app_category_ai_assistant
        "拍照" -> R.string.app_category_photography
        "系统" -> R.string.app_category_system
        else -> R.string.app_category_other
    }

    /**
     * This check ignores categoryMap, so it can disagree with getCategory. "com.android.chrome"
     * and "com.google.android.youtube" are reported as system here, while getCategory labels them
     * 工具 and 视频. An empty name matches no prefix and returns false.
     */
    fun isSystemApp(packageName: String): Boolean =
        systemPrefixes.any { packageName.startsWith(it) }
}
