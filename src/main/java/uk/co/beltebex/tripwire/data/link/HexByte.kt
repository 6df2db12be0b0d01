package uk.co.beltebex.tripwire.data.link

/** Formats a byte as two lowercase hex digits. */
object HexByte : (Byte) -> CharSequence {
    /**
     * A negative byte prints as its unsigned value, e.g. -1 gives "ff".
     */
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
