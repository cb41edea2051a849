/*
 * Keeps the current user's identity and anti-addiction settings in one process-wide object that
 * other code reads. Identity is rebuilt from a verify result plus TapComplianceInternal.userId. An
 * anti-addiction config is accepted only when it has a local part, and its holiday list is copied
 * into holidaySet before the config is stored.
 */
package com.taptap.sdk.compilance.model

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.bean.UserInfo
import com.taptap.sdk.compilance.internal.TapComplianceInternal

object UserModel {

    /** 当前用户实名信息 */
    var currentUser: UserInfo? = null
        private set

    /** 用户的防沉迷信息 */
    var currentUserAntiConfig: UserAntiConfig? = null

    /**
     * Holds the holidays from the last accepted config.
     */
    val holidaySet: HashSet<String> = hashSetOf()

    fun unbindUser() {
        currentUser = null
    }

    /** 更新用户实名信息 */
    fun updateCurrentUserInfo(info: UserInfo) {
        currentUser = info
    }

    /** 根据结果刷新用户信息 */
    fun updateIdentifyState(state: IdentityVerifyState) {
        updateCurrentUserInfo(
            UserInfo(
                identifier = TapComplianceInternal.userId,
                adult = state.ageLimit,
                accessToken = state.accessToken
            )
        )
    }

    /** 更新防沉迷信息 */
    fun updateUserAntiConfig(antiConfig: UserAntiConfig) {
        // A config without local is ignored, so the previous config and holiday set stay as they
        // were.
        if (antiConfig.local == null) {
            return
        }

        // Clearing first drops holidays from the prior config, so a new config with no holidays
        // leaves the set empty.
        holidaySet.clear()
        antiConfig.local?.timeRange?.holidays?.let {
            holidaySet.addAll(it)
        }

        currentUserAntiConfig = antiConfig
    }
}
