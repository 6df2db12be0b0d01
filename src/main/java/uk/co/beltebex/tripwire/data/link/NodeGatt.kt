/*
 * Keeps in one place the Bluetooth GATT UUIDs for a custom service and its related
 * characteristics, plus the standard descriptor a client writes to turn on notifications or
 * indications.
 */
package uk.co.beltebex.tripwire.data.link

import java.util.UUID

/**
 * As a Kotlin object, these values are created once on first access and shared by every caller.
 */
object NodeGatt {
    /**
     * The eight custom UUIDs differ only in their first block, from 0001 to 0008.
     */
    val SERVICE: UUID = UUID.fromString("7f5a0001-9c1e-4b7a-9d2f-1a3c5e7091aa")
    val DEVICE_INFO: UUID = UUID.fromString("7f5a0002-9c1e-4b7a-9d2f-1a3c5e7091aa")
    val STATUS: UUID = UUID.fromString("7f5a0003-9c1e-4b7a-9d2f-1a3c5e7091aa")
    val ZONE_META: UUID = UUID.fromString("7f5a0004-9c1e-4b7a-9d2f-1a3c5e7091aa")
    val EVENT_META: UUID = UUID.fromString("7f5a0005-9c1e-4b7a-9d2f-1a3c5e7091aa")
    val AP_WAKE: UUID = UUID.fromString("7f5a0006-9c1e-4b7a-9d2f-1a3c5e7091aa")
    val NODE_CONFIG: UUID = UUID.fromString("7f5a0007-9c1e-4b7a-9d2f-1a3c5e7091aa")
    val RELAY_TEST: UUID = UUID.fromString("7f5a0008-9c1e-4b7a-9d2f-1a3c5e7091aa")
    // Standard Client Characteristic Configuration Descriptor
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    const val ADVERTISED_PREFIX = ""
}
