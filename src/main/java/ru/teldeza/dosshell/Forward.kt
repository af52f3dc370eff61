/*
 * Holds a local port, remote host and remote port, parsed from colon-separated text.
 */
package ru.teldeza.dosshell

data class Forward(val localPort: Int, val remoteHost: String, val remotePort: Int) {
    companion object {
        /**
         * Up to five digits admits values like 99999, so the range is checked after matching;
         * hosts exclude colons and whitespace.
         */
        private val SPEC = Regex("""(\d{1,5}):([^:\s]+):(\d{1,5})""")

        /** Parses "localPort:remoteHost:remotePort"; null if malformed or a port is outside 1..65535. */
        fun parse(line: String): Forward? {
            val match = SPEC.matchEntire(line.trim()) ?: return null
            val (l, h, r) = match.destructured
            val forward = Forward(l.toInt(), h, r.toInt())
            return forward.takeIf { it.localPort in 1..65535 && it.remotePort in 1..65535 }
        }
    }
}
