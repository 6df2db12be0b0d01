package uk.co.beltebex.tripwire

/** Values the build fills in (pom.xml; `mvn ... -DMAPS_API_KEY=...`). */
object BuildConfig {
    /**
     * The build replaces this placeholder with -DMAPS_API_KEY; MapViewModel.mapsKeyMissing tests
     * the result for blank.
     */
    const val MAPS_API_KEY = "${MAPS_API_KEY}"
}
