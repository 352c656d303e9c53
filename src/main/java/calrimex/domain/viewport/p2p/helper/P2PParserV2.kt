/*
 * Rebuilds image fragments from a peer-to-peer byte stream and from server JSON updates, and emits
 * each finished fragment as a P2PFrame with its bitmap, position and size. onData reads a JSON
 * envelope whose "d" array describes packets and slices binary payloads out of the trailing bytes
 * in order. ensureFragment creates frame, block and fragment entries in the shared frames map, and
 * handleBlockPacket stores packet data until a fragment's last packet arrives. assembleFragment
 * decodes a fragment once its block has a palette. Block control messages send a confirmation of
 * missed fragments, or queue it in confirm until processPalette or processNext can release it;
 * onUpdate feeds server blocks and palettes into the same state.
 */
package calrimex.domain.viewport.p2p.helper

import android.util.Base64
import com.google.gson.JsonObject
import calrimex.data.utils.PeerToPeerPackets
import calrimex.data.utils.jsonObjectFromByteArray
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.toFormatString
import calrimex.util.toNullableBitmap
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

class P2PParserV2(private val delegate: IP2PParserV2.Delegate) : IP2PParserV2<P2PFrame>, DLoggerWrapper {

    /**
     * Fragment numbers start at 1: sendBlockConfirmation checks 1..totalImages inclusive, and
     * ensureFragment only creates fragments numbered above 0.
     */
    private val firstFragmentIndex = 1

    /**
     * Keyed by frame number and kept sorted, so pollFirstEntry in ensureFragment always drops the
     * lowest frame number when the cap is passed.
     */
    private val frames: TreeMap<Int, IFrame> = TreeMap()
    /**
     * A var because reset completes this subject and replaces it; output always returns whichever
     * subject is current.
     */
    private var outputSubject: PublishSubject<P2PFrame> = PublishSubject.create()
    /**
     * Queues of frame/block pairs whose confirmation is waiting on a palette or on a "next"
     * signal.
     */
    private var confirm: Confirm = createConfirm()
    /**
     * Highest frame seen so far; entries in onData without "f" default to it, and entries from a
     * lower frame stop processing of the message.
     */
    private var currentFrame = 0
    private var currentBlock = 0
    /**
     * processNext starts its scan of a frame's blocks at this index.
     */
    private var nextBlockIndex = 0
    private var subscription: Disposable? = null

    private fun createConfirm(): Confirm {
        return object : Confirm {
            /**
             * Copy-on-write lists let processPalette iterate over a snapshot while removals happen
             * after the loop.
             */
            override val palette: MutableList<IPalette> = CopyOnWriteArrayList()
            override val next: MutableList<INextPacket> = CopyOnWriteArrayList()
        }
    }

    /**
     * Records the packet's frame/block pair in the palette or next queue; any other value of what
     * is ignored. The same pair can be queued more than once; once the first entry is confirmed,
     * sendBlockConfirmation returns early for the others because the block is marked confirmed.
     */
    private fun addWaitingFor(what: String, packet: IBlockControlPacket) {
        when (what) {
            "palette" -> {
                val p = object : IPalette {
                    override val frameNumber: Int = packet.frameNumber
                    override val blockNumber: Int = packet.blockNumber
                }
                this.confirm.palette.add(p)
            }
            "next" -> {
                val n = object : INextPacket {
                    override val frameNumber: Int = packet.frameNumber
                    override val blockNumber: Int = packet.blockNumber
                }
                this.confirm.next.add(n)
            }
        }
    }

    /**
     * Silently returns when the frame, block or fragment is not in frames, so it can be called
     * speculatively.
     */
    private fun assembleFragment(frameNumber: Int, blockNumber: Int, fragmentNumber: Int) {

        val frame = this.frames[frameNumber] ?: return
        val block = frame.blocks.get(blockNumber) ?: return
        val fragment = block.fragments.get(fragmentNumber) ?: return
        // A fragment with a header cannot be decoded without its block's palette; it stays as
        // stored, and assembleMissingFragments retries it when the palette arrives.
        if (fragment.header.isNotBlank() && block.palette == null) {

            return
        }

        val palette = block.palette ?: return

        // Any gap in packets, missing count or blank header yields null; the fragment is then
        // marked missed so the next block confirmation lists it.
        val byteArray = buildFragmentBytes(fragment, palette) ?: run {
            block.fragments.replace(fragmentNumber, (fragment as Fragment).copy(isMissed = true))
            return
        }

        block.fragments.replace(fragmentNumber, (fragment as Fragment).copy(data = byteArray, isMissed = false))

        // A failed bitmap decode makes requireNotNull throw IllegalArgumentException, which marks
        // the fragment missed again; other throwables are swallowed and leave the stored data as
        // is.
        try {
            val bitmap = byteArray.toNullableBitmap()

            val p2pFrame = P2PFrame(
                bitmap = requireNotNull(bitmap) { "Bitmap must not be null" },
                x = fragment.x,
                y = fragment.y,
                width = fragment.sw,
                height = fragment.sh
            )

            this.outputSubject.onNext(p2pFrame)
        } catch (t: Throwable) {
            when (t) {
                is IllegalArgumentException -> {
                    this.frames[frameNumber]?.blocks?.get(blockNumber)?.fragments?.get(fragmentNumber)?.let {
                        this.frames[frameNumber]?.blocks?.get(blockNumber)?.fragments?.replace(
                            fragmentNumber, (it as Fragment).copy(isMissed = true)
                        )
                    }
                }
            }
        }
    }

    /**
     * Joins packets 0 until totalPackageCount and returns null at the first gap. For example, with
     * a count of 3 and packets 0 and 2 stored, packet 1 is absent and the result is null. In
     * binary mode the base64 prefix (pngHeader + header + palette) is decoded alone and the raw
     * bytes are appended. In text mode the base64 packets are appended to the prefix text and the
     * whole is decoded at once.
     */
    private fun buildFragmentBytes(fragment: IFragment, palette: String): ByteArray? {
        var bytes = byteArrayOf()
        // With a null count nothing can be built; a count of 0 gives an empty loop and only the
        // prefix.
        val highestPacketNumber = fragment.totalPackageCount ?: return null
        for (i in 0 until highestPacketNumber) {
            val data = if (fragment.isBinary) {
                fragment.packets[i] ?: return null
            } else {
                if (fragment.base64Packets[i].isNullOrBlank()) return null
                // Each text packet has "_" turned into "/" before decoding, the same substitution
                // applied to the prefix.
                fragment.base64Packets[i]!!.replace("_", "/").toByteArray()
            }
            bytes += data
        }

        // A blank header returns null even when every packet is present.
        return if (fragment.header.isNullOrBlank()) {
            null
        } else if (fragment.isBinary) {
            val prefix = Base64.decode(
                (fragment.pngHeader + fragment.header + palette)
                    .replace("_", "/")
                    .toByteArray(),
                Base64.DEFAULT
            )
            prefix + bytes
        } else {
            Base64.decode(
                (fragment.pngHeader + fragment.header + palette)
                    .replace("_", "/")
                    .toByteArray()
                    .plus(bytes),
                Base64.DEFAULT
            )
        }
    }

    /**
     * Both callers run ensureFragment first, which is what lets the !! lookups below find the
     * block.
     */
    private fun handleBlockControl(
        packet: IBlockControlPacket,
        fromServer: Boolean
    ) {
        // A confirmed block ignores further control messages, so each block is confirmed at most
        // once.
        if (this.frames[packet.frameNumber]?.blocks?.get(packet.blockNumber)?.confirmed == true) return

        // image is the fragment count of the block; it becomes totalImages, the upper bound of the
        // missed-fragment scan. A block with no palette, or a blank one, is queued for
        // processPalette instead of being confirmed now.
        if (packet.image != null) {
            this.frames[packet.frameNumber]!!
                .blocks[packet.blockNumber]!!
                .totalImages = packet.image

            if (this.frames[packet.frameNumber]!!
                    .blocks[packet.blockNumber]!!
                    .palette?.isBlank() != false
            ) {

                addWaitingFor("palette", packet)
                return
            }
        }

        // Only server messages (from onUpdate) also require the block's "next" signal; peer
        // messages skip this check.
        if (fromServer) {
            if (this.frames[packet.frameNumber]!!
                    .blocks[packet.blockNumber]!!
                    .nextReceived == false
            ) {

                addWaitingFor("next", packet)
                return
            }
        }

        sendBlockConfirmation(
            this.frames[packet.frameNumber]!!
                .blocks[packet.blockNumber]!!
        )
    }

    private fun handleBlockPacket(packet: IBlockPacket) {
        val fn = packet.frameNumber
        val bn = packet.blockNumber
        val fi = packet.fragmentNumber
        if (this.frames[fn]?.blocks?.get(bn)?.packet != 0) {

        }

        // A packet carrying a palette is used only for that palette. It is stored on the block,
        // fragments already complete are assembled, and queued palette confirmations for this
        // block are released.
        if (!packet.palette.isNullOrBlank()) {
            val b = this.frames[fn]?.blocks?.get(bn) as Block
            this.frames[fn]?.blocks?.replace(bn, b.copy(palette = packet.palette))
            this.assembleMissingFragments(fn, bn)
            this.processPalette(object : IPalettePacket {
                override val frameNumber: Int = fn
                override val blockNumber: Int = bn
            })

            return
        }

        val pn = packet.packetNumberInFragment
        val hfn = packet.totalPackets

        // Null when the fragment number is 0 or below, since ensureFragment creates no fragment
        // for such numbers; nothing below then runs.
        var fragment = this.frames[fn]?.blocks?.get(bn)?.fragments?.get(fi) as? Fragment?

        fragment = fragment?.copy(
            isLastFrame = packet.lastFragmentInFrame?.toInt() == 1,
            totalPackageCount = packet.totalPackets ?: fragment.totalPackageCount,
            header = packet.header ?: fragment.header,
            x = packet.x ?: fragment.x,
            y = packet.y ?: fragment.y,
            sw = packet.sw ?: fragment.sw,
            sh = packet.sh ?: fragment.sh,
            srw = packet.srw ?: fragment.srw,
            srh = packet.srh ?: fragment.srh
        )

        // Data is stored only when the packet states both its number and the total count.
        if (pn != null && hfn != null && fragment != null) {
            // apply packet
            if (packet.data != null && packet.dataLength != null) {
                fragment.packets[pn] = packet.data!!
            }
            // Any base64 text switches the fragment to text mode, where buildFragmentBytes reads
            // base64Packets instead of packets.
            if (!packet.base64Data.isNullOrBlank()) {
                fragment.isBinary = false
                fragment.base64Packets[pn] = packet.base64Data!!
            }
            this.frames[fn]?.blocks?.get(bn)?.fragments?.replace(fi, fragment)

            // have all the packets to work with
            if (pn == hfn - 1) {

                this.assembleFragment(fn, bn, fi)

                return
            }
        }

    }

    /**
     * A new block counts as the "next" signal for earlier blocks, so queued server confirmations
     * for them can be released.
     */
    private fun onNewBlockPacket(packet: INewBlockPacket) {
        currentBlock = packet.blockNumber

        val next = object : INextPacket {
            override val frameNumber: Int = packet.frameNumber
            override val blockNumber: Int = packet.blockNumber
        }

        this.processNext(next)
    }

    override val output: Observable<P2PFrame>
        get() = outputSubject

    /**
     * The new frame's current block has its image count and packet counter reset to 0 before being
     * handled as a new block.
     */
    private fun onNewFramePacket(packet: INewFramePacket) {
        currentFrame = packet.frameNumber
        currentBlock = packet.blockNumber

        this.frames[packet.frameNumber]?.blocks?.let {
            val b = it[packet.blockNumber] as Block
            it.replace(
                packet.blockNumber,
                b.copy(
                    totalImages = 0,
                    packet = 0
                )
            )
        }

        val newBlock = object : INewBlockPacket {
            override val frameNumber: Int = packet.frameNumber
            override val blockNumber: Int = packet.blockNumber
        }

        this.onNewBlockPacket(newBlock)
    }

    /**
     * With nothing queued it returns at once, and no block is marked as having received "next".
     */
    private fun processNext(packet: INextPacket) {
        if (this.confirm.next.isEmpty()) {

            return
        }

        // Marks the blocks of this frame before the new one as having received "next", from
        // nextBlockIndex up to the new block number. For example, blocks 0..3 with a new block 2
        // mark blocks 0 and 1. Indices are looked up as block keys, bounded by the map's size.
        for (i in nextBlockIndex until (this.frames[packet.frameNumber]?.blocks?.size
                ?: nextBlockIndex)) {
            if (i == packet.blockNumber) break
            if (this.frames[packet.frameNumber]?.blocks?.get(i)?.nextReceived == false) {
                this.frames[packet.frameNumber]?.blocks?.get(i)?.nextReceived = true
            }
        }

        val toRemove: MutableList<Int> = mutableListOf()
        var i = 0
        while (i < this.confirm.next.size) {
            val next = this.confirm.next[i]
            // Every queued entry from an earlier frame, or from this frame with a lower block
            // number, is confirmed. An entry whose block is no longer in frames stays queued.
            if (next.frameNumber < packet.frameNumber || (next.frameNumber == packet.frameNumber && next.blockNumber < packet.blockNumber)) {
                val block = this.frames[next.frameNumber]?.blocks?.get(next.blockNumber)
                if (block != null) {

                    this.sendBlockConfirmation(block)
                    toRemove.add(i)
                }
            }
            i++
        }

        // highest index first, so the remaining indices stay valid
        for (remove in toRemove.asReversed()) {
            this.confirm.next.removeAt(remove)
        }
    }

    /**
     * Releases only the queued entries for exactly this frame and block. Matching entries are
     * removed even if their block was dropped from frames and nothing was sent.
     */
    private fun processPalette(palettePacket: IPalettePacket) {
        if(this.confirm.palette.isEmpty()) {
            return
        }
        val toRemove: MutableList<IPalette> = mutableListOf()
        for(palette in this.confirm.palette) {
            if(palette.frameNumber == palettePacket.frameNumber && palette.blockNumber == palettePacket.blockNumber) {
                val block = this.frames[palettePacket.frameNumber]?.blocks?.get(palettePacket.blockNumber)
                if(block != null) {
                    this.sendBlockConfirmation(block)
                }
                toRemove.add(palette)
            }
        }

        for(remove in toRemove) {
            this.confirm.palette.remove(remove)
        }
    }

    /**
     * Replies with the received ping value and the current UTC time as "yyyy-MM-dd HH:mm:ss.SSS";
     * no reply is sent when the ping field holds a result.
     */
    private fun handlePing(packet: IPingPacket) {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")

        val pingEndTime = Date().toFormatString(simpleDateFormat).replace("T", " ").replace("Z", "")

        packet.p?.let {
            this.delegate.sendViaP2P(PeerToPeerPackets.onPingEvent(it, pingEndTime))
        }
    }

    private fun ensureFragment(
        frameNumber: Int,
        blockNumber: Int?,
        fragmentNumber: Int?
    ) {

        // Polling happens before inserting, so up to 51 frames can be held. For example, frames
        // 0..50 plus a new frame 51 drop frame 0 and leave 51 entries.
        if (this.frames.size > 50) {
            this.frames.pollFirstEntry()
        }

        if (this.frames[frameNumber] == null) {

            this.frames[frameNumber] = Frame(frameNumber)
        }

        if (blockNumber != null) {

            if (this.frames[frameNumber]?.blocks?.get(blockNumber) == null) {

                val block = Block(
                    frameNumber,
                    blockNumber,
                    totalImages = 0,
                    packet = 0,
                    nextReceived = false
                )
                this.frames[frameNumber]!!.blocks[blockNumber] = block
            }

            // A new fragment starts as missed with one expected packet and position 0,0. Packet
            // data later overwrites these values, and until then the block confirmation lists it
            // as missed.
            if (fragmentNumber != null && fragmentNumber > 0) {

                if (this.frames[frameNumber]?.blocks?.get(blockNumber)?.fragments?.get(fragmentNumber) == null) {

                    val fragment = Fragment(
                        fragmentNumber,
                        blockNumber,
                        frameNumber,
                        totalPackageCount = 1,
                        isMissed = true,
                        pngHeader = "iVBORw0KGgoAAAANSUhEU",
                        x = 0,
                        y = 0
                    )
                    this.frames[frameNumber]!!.blocks[blockNumber]!!
                        .fragments[fragmentNumber] = fragment
                }
            }
        }
    }

    /**
     * Retries fragments whose binary packet count equals their expected total. Text-mode fragments
     * keep their data in base64Packets, leave packets empty and are skipped here.
     */
    private fun assembleMissingFragments(frameNumber: Int, blockNumber: Int) {
        val block = this.frames[frameNumber]?.blocks?.get(blockNumber)
        val fragments = block?.fragments?.values ?: listOf()

        for (fragment in fragments) {

            if (fragment.packets.isEmpty() || fragment.packets.size != fragment.totalPackageCount) continue

            this.assembleFragment(frameNumber, blockNumber, fragment.fragmentNumber)
        }

    }

    private fun sendBlockConfirmation(block: IBlock) {
        // Formats missed indices as a JSON array text: [2, 4] becomes [{"i":2},{"i":4}], and an
        // empty list gives an empty string; the trailing comma is deleted before the closing
        // bracket.
        val missedIndexFormatter = { missed: List<Int> ->
            if (missed.isEmpty()) {
                ""
            } else {
                buildString {
                    append("[")
                    for (i in missed) {
                        append("{\"i\":$i},")
                    }
                    val commaIndex = lastIndexOf(",")
                    if (commaIndex >= 0) {
                        delete(commaIndex, commaIndex + 1)
                    }
                    append("]")
                }
            }
        }
        val missed: MutableList<Int> = mutableListOf()
        if (block.confirmed) return

        // A fragment counts as missed when it is absent or flagged missed. For example, with
        // totalImages 4, fragment 2 flagged and fragment 4 absent, the result is [2, 4]. A null or
        // 0 totalImages lists nothing.
        block.totalImages?.let { totalImages ->
            for (i in firstFragmentIndex..totalImages) {
                if (block.fragments.get(i) != null) {
                    if (block.fragments.get(i)?.isMissed == true) {
                        missed.add(i)
                    }
                } else {
                    missed.add(i)
                }
            }
        }

        val confirmation = PeerToPeerPackets.receivedBlockConfirmationPacket(
            block.frameNumber,
            block.blockNumber,
            missedIndexFormatter(missed)
        )

        // The same confirmation goes both to the peer and through the delegate's other send path.
        this.delegate.sendViaP2P(confirmation)

        this.delegate.send(confirmation)

        // Setting confirmed makes handleBlockControl and later calls skip this block.
        try {
            this.frames[block.frameNumber]?.blocks!![block.blockNumber]!!.confirmed = true
        } catch (e: KotlinNullPointerException) {
            e.printStackTrace()
        }
    }

    override fun onData(byteArray: ByteArray) {
        String(byteArray)

        try {
            // The parsed packet supplies the JSON part plus a trailing byte array; binary payloads
            // are read from that array in the order the entries list them.
            val datapacket = jsonObjectFromByteArray(byteArray)
            val json = datapacket.jsonObject

            // A ping message is answered at once, and the rest of the message is not read.
            if (json.has("ping")) {
                val packet = object : IPingPacket {
                    override val count: Int?
                        get() = json.get("count")?.asInt
                    override val p: Int?
                        get() = json.get("ping").let {
                            if (it == null || it.toString().contains("result")) {
                                null
                            } else {
                                it.asInt
                            }
                        }
                    override val result: String?
                        get() = json.get("result").let {
                            if (it == null || !it.toString().contains("result")) {
                                null
                            } else {
                                it.asString
                            }
                        }
                }
                this.handlePing(packet)
                return
            }

            val data = json.get("d") ?: return

            if (!data.isJsonArray) {
                return
            }

            // Running offset into the trailing bytes: entries with l=100 and then l=50 take bytes
            // 0 until 100 and 100 until 150.
            var dataCount = 0

            for (element in data.asJsonArray) {
                if (!element.isJsonObject) {
                    this.loggerTag
                        .logd("Data Array", "Element is not json object: $element")
                    continue
                }

                val jsonObject = element.asJsonObject

                val frameNumber = jsonObject.get("f")?.asInt ?: this.currentFrame
                val blockNumber = jsonObject.get("b")?.asInt ?: this.currentBlock

                // An entry from an older frame ends the whole loop, so later entries and their
                // byte slices are not processed.
                if (frameNumber < this.currentFrame) {

                    break
                }

                val fragmentNumber: Int? = jsonObject.get("i")?.asInt
                // Runs before the frame and block checks, so onNewFramePacket and
                // handleBlockControl find the block already present.
                this.ensureFragment(frameNumber, blockNumber, fragmentNumber)

                if (frameNumber > this.currentFrame) {
                    val newFrame = object : INewFramePacket {
                        override val frameNumber: Int = frameNumber
                        override val blockNumber: Int = blockNumber
                    }
                    this.onNewFramePacket(newFrame)
                } else if (blockNumber > this.currentBlock) {
                    val newBlock = object : INewBlockPacket {
                        override val frameNumber: Int = frameNumber
                        override val blockNumber: Int = blockNumber
                    }
                    this.onNewBlockPacket(newBlock)
                }

                // A "packet" entry is a block control message from the peer; it carries no
                // payload, so dataCount is unchanged.
                if (jsonObject.has("packet")) {
                    val packet =
                        object : IBlockControlPacket {
                            override val frameNumber: Int = frameNumber
                            override val blockNumber: Int = blockNumber
                            override val image: Int?
                                get() = jsonObject.get("image")?.asInt
                        }
                    this.handleBlockControl(packet, false)
                    continue
                }

                // An entry without a fragment number ends the loop.
                if (fragmentNumber == null) break

                val packetLength: Int? = jsonObject.get("l")?.asInt
                val packetData: ByteArray? = if (packetLength != null) {
                    datapacket.byteArray!!.sliceArray(dataCount until packetLength + dataCount).also {
                        dataCount += packetLength
                    }
                } else null


                val blockPacket = object : IBlockPacket {
                    override val frameNumber: Int = frameNumber
                    override val blockNumber: Int = blockNumber
                    override val fragmentNumber: Int = fragmentNumber
                    override val packetNumberInFragment: Int? = jsonObject.get("n")?.asInt
                    override val totalPackets: Int? = jsonObject.get("t")?.asInt
                    override val palette: String? = jsonObject.get("p")?.asString
                    override val header: String? = jsonObject.get("h")?.asString
                    override val lastFragmentInFrame: String? = jsonObject.get("fli")?.asString
                    // Inside an entry, "d" holds base64 text, unlike the envelope's "d" array.
                    override val base64Data: String? = jsonObject.get("d")?.asString
                    override val data: ByteArray? = packetData
                    override val dataLength: Int? = packetLength
                    override val sw: Int? = jsonObject.get("sw")?.asInt
                    override val sh: Int? = jsonObject.get("sh")?.asInt
                    override val srw: Int? = jsonObject.get("srw")?.asInt
                    override val srh: Int? = jsonObject.get("srh")?.asInt
                    override val x: Int? = jsonObject.get("x")?.asInt
                    override val y: Int? = jsonObject.get("y")?.asInt
                }

                this.handleBlockPacket(blockPacket)
                continue

            }

        } catch (t: Throwable) {
            // Any error ends processing of the rest of this message; it is only logged.
            this.loggerTag.logd("Data", "Throwable $t")
            t.printStackTrace()
        }
    }

    override fun onUpdate(jsonObject: JsonObject) {

        // Server block entries need both "f" and "b", and they go through handleBlockControl as
        // server messages, so they also wait for the "next" signal.
        fun handleBlock(block: JsonObject) {
            val frameNumber = block.get("f")?.asInt ?: return
            val blockNumber = block.get("b")?.asInt ?: return
            val fragmentNumber = block.get("i")?.asInt
            this.ensureFragment(frameNumber, blockNumber, fragmentNumber)
            val packetControl = object : IBlockControlPacket {
                override val frameNumber: Int = frameNumber
                override val blockNumber: Int = blockNumber
                override val image: Int?
                    get() = block.get("image")?.asInt
            }
            this.handleBlockControl(packetControl, true)
        }

        for (key in jsonObject.entrySet()) {
            val k = key.key ?: continue
            val v = key.value

            when (k) {
                "p2pBlock" -> {
                    handleBlock(v.asJsonObject)
                }
                "p2pBlocks" -> {
                    val blocks: MutableList<JsonObject> = mutableListOf()

                    for (el in v.asJsonArray) {
                        blocks.add(el.asJsonObject)
                    }

                    for (block in blocks) {
                        handleBlock(block)
                    }
                }
                "p2pPalettes" -> {
                    val palettes: MutableList<JsonObject> = mutableListOf()

                    for (el in v.asJsonArray) {
                        palettes.add(el.asJsonObject)
                    }

                    for (json in palettes) {
                        val frameNumber = json.get("f")?.asInt ?: continue
                        val blockNumber = json.get("b")?.asInt
                        val fragmentNumber = json.get("i")?.asInt
                        this.ensureFragment(frameNumber, blockNumber, fragmentNumber)

                        val bn = json.get("b")?.asInt

                        if (bn == null) {
                            continue
                        } else {
                            val block = this.frames[frameNumber]?.blocks?.get(bn)
                            if (block != null) {
                                // Only the first palette a block receives is stored; later ones
                                // are ignored, but queued palette confirmations are still released
                                // below.
                                if (block.palette?.isBlank() != false) {
                                    this.frames[frameNumber]?.blocks?.replace(
                                        bn,
                                        (block as Block).copy(palette = json.get("p").asString)
                                    )
                                    this.assembleMissingFragments(frameNumber, bn)
                                }
                            }
                        }

                        val palettePacket = json.get("b")?.asInt?.let {
                            object : IPalettePacket {
                                override val frameNumber: Int = frameNumber
                                override val blockNumber: Int = it
                            }
                        }
                        if (palettePacket != null) {
                            this.processPalette(palettePacket)
                        }
                    }
                }
            }
        }
    }

    /**
     * Every byte array from the stream goes to onData, and stream errors are only printed. The
     * disposable is kept and also returned, so the caller can dispose of it.
     */
    override fun registerObservable(observable: Observable<ByteArray>): Disposable {
        return observable
            .subscribe(::onData, Throwable::printStackTrace)
            .also {
                subscription = it
            }
    }

    /**
     * Subscribers of the old output receive completion and must read output again to receive later
     * frames.
     */
    override fun reset() {
        this.outputSubject.onComplete()
        this.outputSubject = PublishSubject.create()
        this.frames.clear()
        this.confirm.clear()
        this.confirm = createConfirm()
        this.currentBlock = 0
        this.currentFrame = 0
    }

    interface IPalettePacket {
        val blockNumber: Int
        val frameNumber: Int
    }

    interface IBlockControlPacket {
        val blockNumber: Int
        val frameNumber: Int
        val image: Int?
    }

    interface INewFramePacket {
        val blockNumber: Int
        val frameNumber: Int
    }

    interface INewBlockPacket {
        val blockNumber: Int
        val frameNumber: Int
    }

    interface INextPacket {
        val blockNumber: Int
        val frameNumber: Int
    }

    interface IPalette {
        val blockNumber: Int
        val frameNumber: Int
    }

    /**
     * Fields map to entry keys: base64Data "d", dataLength "l", packetNumberInFragment "n",
     * totalPackets "t", palette "p", header "h", lastFragmentInFrame "fli"; data is the slice of
     * the trailing bytes.
     */
    interface IBlockPacket {
        val base64Data: String?
        val blockNumber: Int
        val data: ByteArray?
        val dataLength: Int?
        val fragmentNumber: Int
        val frameNumber: Int
        val header: String?
        val lastFragmentInFrame: String?
        val packetNumberInFragment: Int?
        val palette: String?
        val sh: Int?
        val srh: Int?
        val srw: Int?
        val sw: Int?
        val totalPackets: Int?
        val x: Int?
        val y: Int?
    }

    interface IPingPacket {
        val count: Int?
        val p: Int?
        val result: String?
    }

    /**
     * Two queues of frame/block pairs; clear empties both, and reset also replaces the whole
     * object.
     */
    interface Confirm {
        fun clear() {
            next.clear()
            palette.clear()
        }

        val next: MutableList<INextPacket>
        val palette: MutableList<IPalette>
    }

    companion object
}
