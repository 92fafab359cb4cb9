package app.config

import app.util.PreferenceStore

/**
 * The build environment: this is the production build. The other environments (test, demo,
 * partner, ...) only gate screen details and give the defaults of SettingAct's switches.
 */
object AppEnvironment {
    /** "http://" or "https://", as SetBaseurlAct stores it under "httpType". */
    val httpPrefix: String
        get() = PreferenceStore.instance.getStringOrDefault("httpType", "https://")

    /** The Umeng app key. */
    fun getAppId() = "YOUR_UMENG_APP_KEY"

    /** The default theme index when the server sets none. */
    val sourceType = 0

    /** The default WeChat mini-program type: 0 release, 1 test, 2 preview. */
    val envSwitch = 0

    /** The first ERP version whose balance is the account amount (accAmt) instead of czAmt. */
    val versionNumber = 9.1

    /** Stock above this shows as "有库存" instead of a number. */
    val pageLimit = 99.0

    val isNotDevEnv = true
    val isNotGrayEnv = true
    val isPilotEnv = false
    val isRegionEnv = true
    val isPreviewEnv = false

    fun isProductionEnv() = true
    fun isOfficialEnv() = true
    fun isStableEnv() = true
    fun isNotTrialEnv() = true
    fun hasEnvironment() = true
    fun isFeatureEnabled() = true
    fun isAllowedEnv() = true
    fun isPartnerEnv() = false
    fun isPayableEnv() = false
    fun isEnvSet() = false
    fun isTestEnv() = false
    fun isLocalEnv() = false
    fun isDemoEnv() = false
    fun isSalesEnv() = false
    fun isSandboxEnv() = false
    fun isSpecialEnv() = false
    fun isStagingEnv() = false
}
