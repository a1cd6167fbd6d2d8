/*
 * Resolves a clinic code or an incoming deep link to a DoctorContext by searching a registry built
 * from bundled seed entries and a JSON list fetched over HTTP. Each resolve method first searches
 * what is already held. On a miss it forces a fresh fetch through refreshRemoteRegistry and
 * searches again before giving up. The fetched list and the flag recording a fetch attempt are
 * shared state, read and written only inside registryMutex; the network call itself runs outside
 * the lock on the IO dispatcher. Codes from links, payload fields and registry entries all pass
 * through normalizeToken, so comparisons ignore case, whitespace and punctuation.
 */
package com.milato.eyespy.data

import android.net.Uri
import com.milato.eyespy.model.DoctorContext
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

object DoctorLinkService {
    /**
     * Unavailable comes back when a forced refresh fails in resolveByClinicCode, or when the
     * merged registry is empty at the end of resolveFromDeepLink; Invalid covers unusable input
     * and codes that match nothing.
     */
    sealed interface LookupResult {
        data class Matched(val doctor: DoctorContext) : LookupResult
        data object Invalid : LookupResult
        data object Unavailable : LookupResult
    }

    // The JVM system property eyespy.registryUrl points the app at another registry, such as the
    // stand-in under stubs/practice-registry.
    private const val remoteRegistryUrl = "https://practice-links.example/data/app-practices.json"
    /**
     * Compared against the URI host after lowercasing, so mixed-case hosts still match.
     */
    private val acceptedWebHosts = setOf("practice-links.example")
    private val registryMutex = Mutex()
    /**
     * Replaced only by a non-empty fetch result, so a failed or empty fetch keeps the previous
     * list.
     */
    private var remoteRegistry: List<DoctorContext> = emptyList()
    /**
     * Set after any fetch attempt, successful or not, so later non-forced refreshes skip the
     * network.
     */
    private var hasAttemptedRemoteFetch = false

    private val seedRegistry: List<DoctorContext>
        get() = GeneratedPracticeRegistry.entries

    /**
     * Returns true only when a fetched list is held, either from this fetch or, without fetching,
     * from an earlier one. The lock is released during the network call, so lookups keep reading
     * the old list meanwhile.
     */
    suspend fun refreshRemoteRegistry(forceRefresh: Boolean = false): Boolean {
        val shouldFetch = registryMutex.withLock {
            forceRefresh || !hasAttemptedRemoteFetch
        }
        if (!shouldFetch) {
            return registryMutex.withLock { remoteRegistry.isNotEmpty() }
        }

        val fetchedRegistry = fetchRemoteRegistry()
        return registryMutex.withLock {
            hasAttemptedRemoteFetch = true
            if (!fetchedRegistry.isNullOrEmpty()) {
                remoteRegistry = fetchedRegistry
                true
            } else {
                false
            }
        }
    }

    /**
     * Example: " ab-12" trims to "ab-12", uppercases to "AB-12" and filters to "AB12"; null, blank
     * or all-punctuation input gives Invalid.
     */
    suspend fun resolveByClinicCode(rawCode: String?): LookupResult {
        val normalizedClinicCode = normalizeToken(rawCode) ?: return LookupResult.Invalid

        // Returning from inside let leaves the whole function, and withLock still releases the
        // mutex on that exit.
        registryMutex.withLock {
            findByClinicCode(normalizedClinicCode)?.let {
                return LookupResult.Matched(it.copy(source = "clinic_code"))
            }
        }

        // A miss forces a refetch; if that yields nothing, the result is Unavailable even though
        // the seed entries were already searched.
        if (!refreshRemoteRegistry(forceRefresh = true)) {
            return LookupResult.Unavailable
        }

        val match = registryMutex.withLock {
            findByClinicCode(normalizedClinicCode)
        }

        return match?.let { LookupResult.Matched(it.copy(source = "clinic_code")) }
            ?: LookupResult.Invalid
    }

    suspend fun resolveFromDeepLink(uri: Uri): LookupResult {
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        val isSupportedDeepLink = when (scheme) {
            "eyespy" -> host == "link"
            "https" -> host in acceptedWebHosts && isPracticeLinkPath(uri)
            else -> false
        }
        if (!isSupportedDeepLink) {
            return LookupResult.Invalid
        }

        // Names are tried in order and the first non-blank value wins, e.g. with doctor left blank
        // and id=D7, id supplies the code.
        val doctorCode = normalizeToken(uri.firstQueryParam("doctor", "doctor_id", "id", "deep_link_value"))
        val clinicCode = normalizeToken(uri.firstQueryParam("clinic_code", "clinic", "code", "deep_link_sub1"))

        if (doctorCode == null && clinicCode == null) {
            return LookupResult.Invalid
        }

        // Fetches only if no attempt was made yet; the result is ignored because the seed entries
        // can still match.
        refreshRemoteRegistry()

        val firstMatch = registryMutex.withLock {
            resolveFromDeepLinkMatch(doctorCode = doctorCode, clinicCode = clinicCode)
        }
        if (firstMatch != null) {
            val source = if (scheme == "eyespy") "qr_handoff" else "web_link"
            return LookupResult.Matched(firstMatch.copy(source = source))
        }

        // A forced fetch gives stale data one more chance before the lookup fails.
        if (refreshRemoteRegistry(forceRefresh = true)) {
            val refreshedMatch = registryMutex.withLock {
                resolveFromDeepLinkMatch(doctorCode = doctorCode, clinicCode = clinicCode)
            }
            if (refreshedMatch != null) {
                val source = if (scheme == "eyespy") "qr_handoff" else "web_link"
                return LookupResult.Matched(refreshedMatch.copy(source = source))
            }
        }

        // Invalid when entries exist but none fit the codes; Unavailable when there are no seeds
        // and no fetched list.
        val hasActivePractice = registryMutex.withLock { mergedRegistry().isNotEmpty() }
        return if (hasActivePractice) LookupResult.Invalid else LookupResult.Unavailable
    }

    /**
     * Callers hold the lock; fetched entries come first in the merged order, so they win over
     * seeds.
     */
    private fun findByClinicCode(clinicCode: String): DoctorContext? {
        return mergedRegistry().firstOrNull { normalizeClinicCode(it.clinicCode) == clinicCode }
    }

    // Every code that is given must match, and when both match they must point at the same doctor.
    private fun resolveFromDeepLinkMatch(
        doctorCode: String?,
        clinicCode: String?
    ): DoctorContext? {
        val registrySnapshot = mergedRegistry()
        val doctorMatch = doctorCode?.let { code ->
            registrySnapshot.firstOrNull { normalizeDoctorCode(it.doctorCode) == code }
        }
        val clinicMatch = clinicCode?.let { code ->
            registrySnapshot.firstOrNull { normalizeClinicCode(it.clinicCode) == code }
        }

        if (doctorCode != null && doctorMatch == null) {
            return null
        }
        if (clinicCode != null && clinicMatch == null) {
            return null
        }
        // Example: doctor=D1 matches entry A while clinic=C2 matches entry B whose doctor code is
        // D9, so nothing is returned.
        if (doctorMatch != null && clinicMatch != null &&
            normalizeDoctorCode(doctorMatch.doctorCode) != normalizeDoctorCode(clinicMatch.doctorCode)
        ) {
            return null
        }

        // When both match the same doctor, the entry found by doctor code is returned.
        return doctorMatch ?: clinicMatch
    }

    private fun Uri.firstQueryParam(vararg names: String): String? {
        return names.firstNotNullOfOrNull { getQueryParameter(it)?.takeIf { value -> value.isNotBlank() } }
    }

    private fun isPracticeLinkPath(uri: Uri): Boolean {
        val normalizedPath = uri.path?.trimEnd('/').orEmpty()
        return normalizedPath.equals("/link", ignoreCase = true)
    }

    /**
     * The system property, when set, replaces the default address. The function returns null for a
     * non-HTTP connection, a status outside 200..299, an exception while requesting or reading, or
     * a payload that yields no entries. The connection is disconnected in finally on every path
     * past the cast.
     */
    private suspend fun fetchRemoteRegistry(): List<DoctorContext>? = withContext(Dispatchers.IO) {
        val connection = URL(System.getProperty("eyespy.registryUrl", remoteRegistryUrl)).openConnection() as? HttpURLConnection
            ?: return@withContext null
        try {
            connection.connectTimeout = 6_000
            connection.readTimeout = 6_000
            connection.requestMethod = "GET"

            val isSuccessful = connection.responseCode in 200..299
            if (!isSuccessful) return@withContext null

            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val parsed = parseRemoteRegistry(responseText)
            if (parsed.isEmpty()) {
                null
            } else {
                parsed
            }
        } catch (e: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Keeps only objects whose status is "released" after trimming and lowercasing. Each field
     * tries several keys, falling back to the next when a key is absent. Entries missing a doctor
     * code, clinic code, https booking URL or name are skipped, and a payload that is not a JSON
     * array gives an empty list.
     */
    internal fun parseRemoteRegistry(payload: String): List<DoctorContext> {
        return runCatching {
            val array = JSONArray(payload)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val status = item.optString("status").trim().lowercase()
                    if (status != "released") continue

                    val doctorCode = normalizeToken(item.optString("doctorID", item.optString("doctorId", item.optString("doctor_code"))))
                        ?: continue
                    val clinicCode = normalizeToken(item.optString("clinicCode", item.optString("clinic_code", item.optString("clinic"))))
                        ?: continue
                    val doctorName = item.optString("doctorName", item.optString("name")).trim()
                    val bookingUrl = sanitizeBookingUrl(item.optString("bookingURL", item.optString("booking_url", item.optString("booking"))))
                        ?: continue
                    val logoUrl = sanitizeHttpsUrl(item.optString("logoURL", item.optString("logoUrl")))
                    val logoMarkUrl = sanitizeHttpsUrl(item.optString("logoMarkURL", item.optString("logoMarkUrl")))
                    // Any other value, including an empty one, becomes null.
                    val compactLogoRole = item.optString("compactLogoRole").trim().takeIf { it == "initials" || it == "wordmark" }

                    if (doctorName.isBlank()) continue

                    add(
                        DoctorContext(
                            doctorCode = doctorCode,
                            clinicCode = clinicCode,
                            doctorName = doctorName,
                            bookingUrl = bookingUrl,
                            logoUrl = logoUrl,
                            logoMarkUrl = logoMarkUrl,
                            compactLogoRole = compactLogoRole,
                            status = status,
                            source = "remote_registry"
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    // Seed entries are only added when neither their doctor code nor their clinic code is taken yet.
    private fun mergedRegistry(): List<DoctorContext> {
        // Example: a seed with doctor code D1 is dropped when a fetched entry already has D1, even
        // if its clinic code differs. Accepted seed codes join the sets, so a later seed cannot
        // reuse them either.
        if (remoteRegistry.isEmpty()) {
            return seedRegistry
        }

        val merged = remoteRegistry.toMutableList()
        val remoteDoctorCodes = merged.mapTo(LinkedHashSet()) { normalizeDoctorCode(it.doctorCode) }
        val remoteClinicCodes = merged.mapTo(LinkedHashSet()) { normalizeClinicCode(it.clinicCode) }
        seedRegistry.forEach { seed ->
            if (!remoteDoctorCodes.contains(normalizeDoctorCode(seed.doctorCode)) &&
                !remoteClinicCodes.contains(normalizeClinicCode(seed.clinicCode))
            ) {
                merged.add(seed)
                remoteDoctorCodes.add(normalizeDoctorCode(seed.doctorCode))
                remoteClinicCodes.add(normalizeClinicCode(seed.clinicCode))
            }
        }
        return merged
    }

    /**
     * Falls back to the raw code when normalization yields nothing, so a code like "--" can never
     * equal a normalized lookup token.
     */
    private fun normalizeDoctorCode(doctorCode: String): String = normalizeToken(doctorCode) ?: doctorCode

    private fun normalizeClinicCode(clinicCode: String): String = normalizeToken(clinicCode) ?: clinicCode

    /**
     * isLetterOrDigit keeps non-ASCII letters and digits as well as ASCII ones.
     */
    private fun normalizeToken(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val normalized = raw
            .trim()
            .uppercase()
            .filter { it.isLetterOrDigit() }
        if (normalized.isBlank()) return null
        return normalized
    }

    /**
     * Requires a string java.net.URL can parse with protocol https, and returns the form produced
     * by URL.toString.
     */
    private fun sanitizeBookingUrl(rawUrl: String?): String? {
        if (rawUrl.isNullOrBlank()) return null
        val url = runCatching { URL(rawUrl.trim()) }.getOrNull() ?: return null
        if (!url.protocol.equals("https", ignoreCase = true)) return null
        return url.toString()
    }

    /**
     * Applies the same https rule as the booking URL, so logo fields that fail it become null
     * instead of dropping the entry.
     */
    private fun sanitizeHttpsUrl(rawUrl: String?): String? {
        val sanitized = sanitizeBookingUrl(rawUrl) ?: return null
        val isHttps = runCatching { URL(sanitized).protocol.equals("https", ignoreCase = true) }.getOrDefault(false)
        return if (isHttps) sanitized else null
    }
}
