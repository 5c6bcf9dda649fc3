/*
 * Round-trips both network payloads through their codecs. They must come back equal at the list
 * sizes treated as caps, and cut back to those sizes when each list has one entry more.
 */
package com.syvavik

import com.syvavik.network.OpenZaGuiPayload
import com.syvavik.network.OpenZaGuiPayload.IncomingChallengeEntry
import com.syvavik.network.OpenZaGuiPayload.IncomingDrawRequestEntry
import com.syvavik.network.OpenZaGuiPayload.LeaderboardEntry
import com.syvavik.network.OpenZaGuiPayload.LimitedCategoryEntry
import com.syvavik.network.ZaGuiActionPayload
import net.minecraft.class_9129
import net.minecraft.class_9139
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PayloadCodecTest {
    /**
     * Decoding reads from a new class_9129 built on the encoded bytes, so nothing but what encode
     * wrote reaches decode.
     */
    private fun <T> travel(codec: class_9139<class_9129, T>, value: T): T {
        val out = class_9129()
        codec.encode(out, value)
        return codec.decode(class_9129(out.toByteArray()))
    }

    /**
     * Each list is n past its base size (1024 names and rows, 32 categories and challenges, 256
     * mon and online names) and counts from 0, so n = 1 only appends one last entry.
     */
    private fun payload(n: Int, draw: IncomingDrawRequestEntry?): OpenZaGuiPayload {
        val names = { prefix: String, count: Int -> List(count) { "$prefix$it" } }
        return OpenZaGuiPayload(
            "B", 24000, 7, 3, 10, 2, 0, false, true, "2.5", "1,638", "12.5", 15, "Dynamax off, Tera on",
            names("species", 1024 + n), names("move", 1024 + n), names("ability", 1024 + n), names("item", 1024 + n),
            List(32 + n) { LimitedCategoryEntry("cat$it", it, names("shared", 1024 + n), names("mon", 256 + n)) },
            "legendary: max 1", true, false, true, false, true, 4, 2, true, 5, "Bad \"name\" ü", true,
            List(1024 + n) { LeaderboardEntry("p$it", "Z", it, 1, 2, 3, it % 2 == 0) },
            List(32 + n) { IncomingChallengeEntry("s$it", "double", 119) },
            draw, names("online", 256 + n), true,
        )
    }

    @Test
    fun `both payloads come back equal at their caps`() {
        val full = payload(0, IncomingDrawRequestEntry("Bob", 9))
        assertEquals(full, travel(OpenZaGuiPayload.CODEC, full))
        val action = ZaGuiActionPayload("challenge_double", "Bob")
        assertEquals(action, travel(ZaGuiActionPayload.CODEC, action))
    }

    @Test
    fun `lists over their caps arrive cut to the caps, and no draw request stays absent`() {
        // Equality needs the codec to keep the first entries and drop the extra last one (e.g.
        // species1024), and to decode the null draw request as null.
        assertEquals(payload(0, null), travel(OpenZaGuiPayload.CODEC, payload(1, null)))
    }
}
