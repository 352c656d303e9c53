/*
 * Feeds P2PParserV2 hand-built data-channel messages and session updates, then checks what it does
 * with them. Each test builds indexed PNG fragments and splits them into a header text, a shared
 * palette and binary packets. send wraps these items into one channel message. The test then reads
 * the frames the parser emits, through placed, and the confirmations its delegate records.
 * Palette, packets and control items are sent in different orders and groupings across messages.
 */
package calrimex

import android.app.Application
import calrimex.domain.viewport.p2p.helper.IP2PParserV2
import calrimex.domain.viewport.p2p.helper.P2PFrame
import calrimex.domain.viewport.p2p.helper.P2PParserV2
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.awt.image.IndexColorModel
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64
import javax.imageio.ImageIO

/** P2PParserV2 fed data-channel messages and session messages directly, as the stand-in's peer sends them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class P2PParserTest {
    private val overChannel = mutableListOf<String>()
    private val overUpdates = mutableListOf<String>()
    private val parser = P2PParserV2(object : IP2PParserV2.Delegate {
        override fun send(payload: String) { overUpdates += payload }
        override fun sendViaP2P(payload: String) { overChannel += payload }
    })
    private val frames = mutableListOf<P2PFrame>().also { list -> parser.output.subscribe { list += it } }

    /** One item of a channel message and its bytes in the binary tail. */
    private class Item(val json: String, val bytes: ByteArray = ByteArray(0))

    /**
     * A 4-entry, 8-bit palette shared by every PNG made here, so each PNG's PLTE chunk is the same
     * 24 bytes and one palette serves all fragments.
     */
    private val colors = IndexColorModel(8, 4, byteArrayOf(0, -1, 0, 0), byteArrayOf(0, 0, -1, 0), byteArrayOf(0, 0, 0, -1))

    /** An indexed PNG: signature and IHDR (33 bytes), PLTE of 4 colours (24 bytes), IDAT, IEND. */
    private fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colors), "png", it)
    }.toByteArray()

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** The block's palette: the PLTE chunk its fragments share. */
    private val palette = b64(png(1, 1).copyOfRange(33, 57))

    /** The packets of fragment [i] (a [width] x [height] PNG at x, y): "h" without the 21 characters the parser adds. */
    private fun fragment(f: Int, i: Int, x: Int, width: Int, height: Int, packets: Int = 1): List<Item> {
        val png = png(width, height)
        // The Base64 of the 33 header bytes is 44 characters. Its first 21 characters cover 126
        // bits, fewer than the 16 bytes of signature, IHDR length and IHDR type that every PNG
        // shares, so the part dropped is the same for every PNG.
        val h = b64(png.copyOfRange(0, 33)).substring(21)
        val tail = png.copyOfRange(57, png.size)
        // Ceiling division: a 101-byte tail split into 2 packets gives 51-byte slices, and minOf
        // cuts the last one short to 50.
        val size = (tail.size + packets - 1) / packets
        return (0 until packets).map { n ->
            val part = tail.copyOfRange(n * size, minOf(tail.size, (n + 1) * size))
            // sw and sh give the block's size, 64 x 16, which is filled by fragments 16 and 48
            // wide at x 0 and 16. l tells the parser how many tail bytes belong to this item.
            Item("""{"f":$f,"b":0,"i":$i,"n":$n,"t":$packets,"l":${part.size},"h":"$h","x":$x,"y":0,"sw":64,"sh":16}""", part)
        }
    }

    private fun paletteItem(f: Int) = Item("""{"f":$f,"b":0,"i":1,"p":"$palette"}""")

    private fun control(f: Int, images: Int) = Item("""{"f":$f,"b":0,"packet":1,"image":$images}""")

    /** A data-channel message: byte 3, the JSON length, {"d":[...]}, the binary tail. */
    private fun send(vararg items: Item) {
        val json = """{"d":[${items.joinToString(",") { it.json }}]}""".toByteArray()
        val tail = items.fold(ByteArray(0)) { all, item -> all + item.bytes }
        // Layout: one byte 3, the JSON length as a big-endian short (ByteBuffer's default order),
        // the JSON, then each item's bytes in item order.
        parser.onData(ByteBuffer.allocate(3 + json.size + tail.size).put(3).putShort(json.size.toShort()).put(json).put(tail).array())
    }

    private fun placed() = frames.map { listOf(it.x, it.bitmap.width, it.bitmap.height) }

    @Test
    fun fragmentsAssembleInWhateverOrderTheyCome() {
        val first = fragment(1, 1, x = 0, width = 16, height = 16)
        val second = fragment(1, 2, x = 16, width = 48, height = 16, packets = 2)
        send(paletteItem(1), second[0])
        send(*first.toTypedArray())
        send(second[1], control(1, images = 2))
        // Frames come out in fragment order, although packet 0 of fragment 2 was sent before
        // fragment 1.
        assertEquals(listOf(listOf(0, 16, 16), listOf(16, 48, 16)), placed())
        val confirmation = """{"et":10,"type":6,"f":1,"b":0}"""
        assertEquals(listOf(confirmation), overChannel)
        // The same confirmation goes out once over the channel and once as an update.
        assertEquals(listOf(confirmation), overUpdates)
    }

    @Test
    fun missingFragmentsAreNamedInTheConfirmation() {
        val third = fragment(1, 3, x = 32, width = 16, height = 16, packets = 2)
        // fragment 2 never comes; of fragment 3 only its last packet
        send(paletteItem(1), *fragment(1, 1, x = 0, width = 16, height = 16).toTypedArray(), third[1], control(1, images = 3))
        assertEquals(listOf(listOf(0, 16, 16)), placed())
        // Fragment 3 is named too: only its last packet came, and its packet 0 is missing.
        assertEquals(listOf("""{"et":10,"type":6,"f":1,"b":0,"m":[{"i":2},{"i":3}]}"""), overChannel)
    }

    @Test
    fun aPaletteThatComesLateInTheSessionMessagesStillAssemblesTheBlock() {
        send(*fragment(7, 1, x = 0, width = 16, height = 16).toTypedArray(),
            *fragment(7, 2, x = 16, width = 48, height = 16).toTypedArray(), control(7, images = 2))
        // Without the palette, nothing is placed or confirmed yet.
        assertEquals(emptyList<Any>(), placed() + overChannel)
        parser.onUpdate(JsonParser.parseString("""{"p2pPalettes":[{"f":7,"b":0,"p":"$palette"}]}""").asJsonObject)
        assertEquals(listOf(listOf(0, 16, 16), listOf(16, 48, 16)), placed())
        // No m list: both fragments were complete.
        assertEquals(listOf("""{"et":10,"type":6,"f":7,"b":0}"""), overChannel)
    }

    @Test
    fun aPaletteThatComesLateOverTheChannelStillAssemblesTheBlock() {
        send(*fragment(7, 1, x = 0, width = 16, height = 16).toTypedArray(), control(7, images = 1))
        send(paletteItem(7))
        assertEquals(listOf(listOf(0, 16, 16)), placed())
        assertEquals(listOf("""{"et":10,"type":6,"f":7,"b":0}"""), overChannel)
    }
}
