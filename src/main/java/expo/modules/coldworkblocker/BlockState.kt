/*
 * Holds the blocking configuration in a singleton whose volatile fields mirror one private
 * SharedPreferences file: blocked packages, domains and short-form targets, per-app daily minute
 * limits, timed bypasses and an uninstall-protection flag. Each setter normalizes its input,
 * builds a new immutable collection, swaps the reference, and then writes it with apply(). Because
 * of the swap, other threads see either the old value or the new one, not a half-built one.
 * refresh() rebuilds all seven cached fields from storage. Query methods normalize their argument
 * the same way as stored entries before matching.
 */
package expo.modules.coldworkblocker

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * In-memory + persisted blocking state.
 *
 * SharedPreferences is the source of truth; the in-memory volatiles are a
 * local cache that refresh() reloads from it.
 */
object BlockState {
    /**
     * These names form the stored format; renaming any of them makes refresh() fall back to
     * defaults for data already saved.
     */
    private const val PREFS = "privomex_block_state"
    private const val KEY_PACKAGES = "packages"
    private const val KEY_DOMAINS = "domains"
    private const val KEY_SHORT_FORM_TARGETS = "short_form_targets"
    private const val KEY_ACTIVE = "active"
    private const val KEY_LIMITS = "app_limits"
    private const val KEY_BYPASS = "limit_bypass"
    private const val KEY_UNINSTALL_PROTECTION = "uninstall_protection"

    /**
     * This is only a flag: isPackageBlocked, isDomainBlocked and isShortFormTargetBlocked match
     * against the sets without checking it.
     */
    @Volatile var active: Boolean = false
    @Volatile var blockedPackages: Set<String> = emptySet()
    @Volatile var blockedDomains: Set<String> = emptySet()
    @Volatile var uninstallProtection: Boolean = false
    @Volatile var blockedShortFormTargets: Set<String> = emptySet()

    // Per-app daily limits: packageName -> allowed minutes/day
    @Volatile var appLimits: Map<String, Int> = emptyMap()
    // packageName -> epoch-ms until which blocking is bypassed
    @Volatile private var bypassUntil: Map<String, Long> = emptyMap()

    val hasLimits: Boolean
        get() = appLimits.isNotEmpty()

    fun start(context: Context, packages: List<String>, domains: List<String>, shortFormTargets: List<String>) {
        // Entries that trim to empty are dropped and case variants collapse, e.g. [" Com.A ",
        // "com.a", ""] becomes {"com.a"}. The same sets are cached and persisted, so a later
        // refresh() returns identical values.
        val nextPackages = packages.mapNotNull { normalizePackage(it) }.toSet()
        val nextDomains = domains.mapNotNull { normalizeDomain(it) }.toSet()
        val nextShortFormTargets = shortFormTargets.mapNotNull { normalizeShortFormTarget(it) }.toSet()
        blockedPackages = nextPackages
        blockedDomains = nextDomains
        blockedShortFormTargets = nextShortFormTargets
        active = true
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, true)
            .putStringSet(KEY_PACKAGES, nextPackages)
            .putStringSet(KEY_DOMAINS, nextDomains)
            .putStringSet(KEY_SHORT_FORM_TARGETS, nextShortFormTargets)
            .apply()
    }

    /**
     * Clears only the three block lists and the active flag; limits, bypasses and uninstall
     * protection stay in memory and in storage.
     */
    fun stop(context: Context) {
        active = false
        blockedPackages = emptySet()
        blockedDomains = emptySet()
        blockedShortFormTargets = emptySet()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, false)
            .remove(KEY_PACKAGES)
            .remove(KEY_DOMAINS)
            .remove(KEY_SHORT_FORM_TARGETS)
            .apply()
    }

    /**
     * Reload in-memory volatiles from SharedPreferences.
     */
    fun refresh(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        active = prefs.getBoolean(KEY_ACTIVE, false)
        // The cache holds a copy made with toSet(), not the set getStringSet returns; a null
        // result falls back to empty.
        blockedPackages = prefs.getStringSet(KEY_PACKAGES, emptySet())?.toSet() ?: emptySet()
        blockedDomains = prefs.getStringSet(KEY_DOMAINS, emptySet())?.toSet() ?: emptySet()
        blockedShortFormTargets = prefs.getStringSet(KEY_SHORT_FORM_TARGETS, emptySet())?.toSet() ?: emptySet()
        uninstallProtection = prefs.getBoolean(KEY_UNINSTALL_PROTECTION, false)
        // A missing, blank or unparsable JSON string yields an empty map, so no package counts as
        // limited.
        appLimits = parseIntMap(prefs.getString(KEY_LIMITS, null))
        bypassUntil = parseLongMap(prefs.getString(KEY_BYPASS, null))
    }

    fun setUninstallProtection(context: Context, enabled: Boolean) {
        uninstallProtection = enabled
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_UNINSTALL_PROTECTION, enabled)
            .apply()
    }

    /**
     * Per-app daily limits. `limits` maps packageName -> allowed minutes/day.
     * A limit <= 0 means no limit for that package.
     */
    fun setAppLimits(context: Context, limits: Map<String, Int>) {
        // Example: {" YT ": 30, "x": 0} becomes {"yt": 30}. If two keys normalize to the same
        // package, toMap keeps the one iterated last.
        val normalized = limits.mapNotNull { (pkg, minutes) ->
            val p = normalizePackage(pkg) ?: return@mapNotNull null
            if (minutes <= 0) return@mapNotNull null
            p to minutes
        }.toMap()
        // The whole map is replaced rather than merged, so packages absent from limits lose their
        // limit.
        appLimits = normalized
        val json = JSONObject()
        normalized.forEach { (k, v) -> json.put(k, v) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LIMITS, json.toString())
            .apply()
    }

    fun isPackageLimited(pkg: String): Boolean {
        val p = normalizePackage(pkg) ?: return false
        return appLimits.containsKey(p)
    }

    fun limitMinutesFor(pkg: String): Int {
        val p = normalizePackage(pkg) ?: return 0
        return appLimits[p] ?: 0
    }

    fun isBypassed(pkg: String, now: Long): Boolean {
        val p = normalizePackage(pkg) ?: return false
        // A missing entry counts as 0, so there is no bypass. The comparison is strict, so a
        // bypass ending at 1000 is already over when now is 1000.
        return (bypassUntil[p] ?: 0L) > now
    }

    /** Grant a time-limit bypass for [pkg] up to epoch-ms [until]. */
    fun setBypass(context: Context, pkg: String, until: Long) {
        val p = normalizePackage(pkg) ?: return
        // Overwrites any earlier deadline for this package, even a later one. The full map is then
        // written back as a single JSON object.
        bypassUntil = bypassUntil + (p to until)
        val json = JSONObject()
        bypassUntil.forEach { (k, v) -> json.put(k, v) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_BYPASS, json.toString())
            .apply()
    }

    private fun parseIntMap(raw: String?): Map<String, Int> {
        if (raw.isNullOrBlank()) return emptyMap()
        return try {
            val json = JSONObject(raw)
            val map = mutableMapOf<String, Int>()
            // A non-numeric value becomes 0 instead of aborting the parse; the key is still added
            // to the map.
            json.keys().forEach { k -> map[k] = json.optInt(k, 0) }
            map
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun parseLongMap(raw: String?): Map<String, Long> {
        if (raw.isNullOrBlank()) return emptyMap()
        return try {
            val json = JSONObject(raw)
            val map = mutableMapOf<String, Long>()
            json.keys().forEach { k -> map[k] = json.optLong(k, 0L) }
            map
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Matches the exact host or any subdomain. With "example.com" blocked, "m.example.com" matches
     * but "badexample.com" does not, because the suffix must begin with a dot.
     */
    fun isDomainBlocked(host: String): Boolean {
        val cleanHost = host.lowercase()
        return blockedDomains.any { domain ->
            cleanHost == domain || cleanHost.endsWith(".$domain")
        }
    }

    /**
     * A blank pkg normalizes to null, and contains(null) is false because the stored set holds
     * only non-empty strings.
     */
    fun isPackageBlocked(pkg: String): Boolean =
        blockedPackages.contains(normalizePackage(pkg))

    fun isShortFormTargetBlocked(target: String): Boolean {
        val normalized = normalizeShortFormTarget(target) ?: return false
        return blockedShortFormTargets.contains(normalized)
    }

    private fun normalizePackage(value: String): String? =
        value.trim().lowercase().ifEmpty { null }

    private fun normalizeDomain(value: String): String? {
        val cleaned = value.trim().lowercase()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore("/")
        return cleaned.ifEmpty { null }
    }

    private fun normalizeShortFormTarget(value: String): String? =
        value.trim().lowercase().ifEmpty { null }

    /** 5-minute grace window after a bypass. */
    const val BYPASS_GRACE_MS: Long = 5 * 60 * 1000L
}
