/*
 * Links log entries into a SHA-256 chain and checks that chain. link seals a new entry onto the
 * previous one, giving it the next seq and that entry's hash as prevHash. firstBreak replays the
 * same rules from the start of a list, so entries must be passed oldest first and begin at seq 1.
 */
package co.veldatec.activitylogger

import java.security.MessageDigest

// Tamper-evident hash chain for the activity log.
//
// Each entry's hash = sha256(entry.canonicalContent()).
// prevHash points at the previous entry's hash (or a fixed seed for entry #1).
// Result: if any past entry is edited, deleted, or inserted later, every hash
// after it stops matching and `firstBreak` points to the exact row that was touched.

object HashChain {
    // Seed value used for the "previous hash" of the first entry in a chain.
    // 64 zeros hex = matches the 32-byte SHA-256 output width so all hashes are
    // uniform in size and consistent in length.
    const val GENESIS = "0000000000000000000000000000000000000000000000000000000000000000"

    // SHA-256 of the UTF-8 bytes, as lowercase hex.
    fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        val hex = "0123456789abcdef"
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masks the signed byte to 0..255, so -1 becomes 255 and prints as ff.
            val v = b.toInt() and 0xff
            sb.append(hex[v ushr 4])
            sb.append(hex[v and 0x0f])
        }
        return sb.toString()
    }

    // Compute the canonical hash for an entry given its content + prevHash.
    fun hashFor(entry: LogEntry): String {
        return sha256(entry.canonicalContent())
    }

    // Build a fully-linked entry: sets seq, prevHash, and hash for a new entry.
    fun link(last: LogEntry?, draft: LogEntry): LogEntry {
        val prev = last?.hash ?: GENESIS
        val seq = (last?.seq ?: 0L) + 1L
        // seq and prevHash are set before hashing, so the hash is taken over the sealed copy.
        val sealed = draft.copy(seq = seq, prevHash = prev)
        return sealed.copy(hash = hashFor(sealed))
    }

    // Returns -1 if the chain is intact, otherwise the index of the first bad row.
    // Walks the list oldest-first so a single corrupted row identifies itself.
    fun firstBreak(entries: List<LogEntry>): Int {
        var prevHash = GENESIS
        var expectedSeq = 1L
        for (i in entries.indices) {
            val e = entries[i]
            if (e.prevHash != prevHash) return i
            // Seq must rise by one from 1, so a gap, or a list that doesn't start at seq 1, breaks
            // here.
            if (e.seq != expectedSeq) return i
            // Recomputing the hash catches an edited entry whose stored hash was left unchanged.
            if (e.hash != hashFor(e)) return i
            prevHash = e.hash
            expectedSeq++
        }
        return -1
    }

    fun isIntact(entries: List<LogEntry>): Boolean = firstBreak(entries) == -1
}
