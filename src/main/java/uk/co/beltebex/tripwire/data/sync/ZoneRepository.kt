package uk.co.beltebex.tripwire.data.sync

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import uk.co.beltebex.tripwire.data.local.AppPrefs
import uk.co.beltebex.tripwire.data.local.EventDao
import uk.co.beltebex.tripwire.data.local.EventEntity
import uk.co.beltebex.tripwire.data.local.ZoneDao
import uk.co.beltebex.tripwire.data.local.actionEntities
import uk.co.beltebex.tripwire.data.local.toDomain
import uk.co.beltebex.tripwire.data.local.toEntity
import uk.co.beltebex.tripwire.domain.EventRecord
import uk.co.beltebex.tripwire.domain.Validation
import uk.co.beltebex.tripwire.domain.Zone
import uk.co.beltebex.tripwire.domain.ZoneSet

@Singleton
class ZoneRepository @Inject constructor(
    private val zoneDao: ZoneDao,
    private val eventDao: EventDao,
    private val prefs: AppPrefs,
) {
    /**
     * Defaults are encoded, so every field goes into the hashed JSON; changing this setting
     * changes every hash.
     */
    private val json = Json { encodeDefaults = true }

    val zones: Flow<List<Zone>> = zoneDao.observeZones().map { rows -> rows.map { it.toDomain() } }
    val events: Flow<List<EventEntity>> = eventDao.observeEvents()
    val revision: Flow<Int> = prefs.revision

    suspend fun zoneCount(): Int = zoneDao.zoneCount()

    suspend fun saveZone(zone: Zone): List<Validation.Problem> {
        val problems = Validation.validateZone(zone)
        // On any problem, nothing is written and the revision is unchanged.
        if (problems.isNotEmpty()) return problems
        // An edited zone keeps its position; a new one goes at the end, index equal to the current
        // count.
        val position = zoneDao.zone(zone.id)?.zone?.position ?: zoneDao.zoneCount()
        zoneDao.saveZone(zone.toEntity(position), zone.actionEntities())
        prefs.bumpRevision()
        return emptyList()
    }

    suspend fun deleteZone(id: String) {
        zoneDao.deleteZone(id)
        prefs.bumpRevision()
    }

    suspend fun buildZoneSet(deviceId: String): ZoneSet {
        val revision = prefs.currentRevision()
        return ZoneSet(
            schema = ZoneSet.SCHEMA_VERSION,
            revision = revision,
            deviceId = deviceId,
            zones = zoneDao.zones().map { it.toDomain() },
        )
    }

    /** First 16 hex characters of the SHA-256 over the JSON of a zone set. */
    @Throws(NoSuchAlgorithmException::class)
    fun hash(set: ZoneSet): String {
        val bytes = json.encodeToString(ZoneSet.serializer(), set).toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // "%02x" pads to two digits and prints a negative Byte unsigned, so -1 becomes "ff" and 10
        // becomes "0a".
        val hex = digest.joinToString("") { "%02x".format(it) }
        // Each byte is two hex characters, so 8 bytes keep 16 of the 64 characters in a SHA-256
        // digest.
        return hex.take(HASH_BYTES * 2)
    }

    /** Replace local zones with the node's set, keeping its order. */
    suspend fun replaceFromNode(set: ZoneSet) {
        zoneDao.deleteAllZones()
        set.zones.forEachIndexed { index, zone ->
            zoneDao.saveZone(zone.toEntity(index), zone.actionEntities())
        }
        // Adopts the node's revision instead of bumping it.
        prefs.setRevision(set.revision)
    }

    /** Store node event records into the local cache. */
    suspend fun cacheEvents(events: List<EventRecord>) {
        if (events.isEmpty()) return
        eventDao.insertAll(events.map { it.toEntity() })
    }

    /**
     * Zero when no events are cached.
     */
    suspend fun highestEventSeq(): Long = eventDao.highestSeq() ?: 0L

    suspend fun currentRevision(): Int = prefs.revision.first()

    companion object {
        private const val HASH_BYTES = 8 // bytes of digest kept
    }
}
