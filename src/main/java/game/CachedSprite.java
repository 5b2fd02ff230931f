/*
 * Decodes a packed sprite sheet from one byte array and draws its frames through Nokia
 * DirectGraphics as 16-bit ARGB pixels. The constructor parses, in file order, the frame sizes,
 * palettes, run-length index data, layers (frames placed at offsets) and animations (timed
 * layers). Frames are decoded only when first drawn, per palette, into a pixel buffer, and their
 * offsets are kept in frameCache until the buffer fills; then the whole cache is dropped and
 * decoding restarts at offset zero. Shared instances use one static buffer and cursor, so an
 * overflow in any of them invalidates all of them. Drawing calls flow paintAnimated, selectFrame,
 * paintLayer, paint, drawFrame.
 */
package game;

import com.nokia.mid.ui.DirectUtils;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CachedSprite
{

    /**
     * Keeps every palette, drops the raw colour bytes and uses a private buffer of at least
     * cacheCapacity shorts.
     */
    public CachedSprite(byte[] data, int cacheCapacity)
    {
        this(data, null, false, cacheCapacity, false);
    }

    /**
     * Reads a skipped byte, the frame count, a width and height byte per frame, palette count,
     * colours per palette, bit depth, palette shorts, index size, frame offsets, index bytes,
     * layer sets and animations, all multi-byte values big-endian. keepPalettes lists which stored
     * palettes to keep (null keeps all), and shareCache selects the static buffer.
     */
    private CachedSprite(byte[] data, int[] keepPalettes, boolean keepRawColours, int cacheCapacity, boolean shareCache)
    {
        rawPixels = null;
        hidden = false;
        shared = false;
        pixels = null;
        currentPalette = 0;
        shared = shareCache;
        int position = 0;
        int largestFrameSize = 0;
        position++;
        short frames = readShort(data, 1);
        position += 2;
        sizeTable = new byte[frames << 1];
        for(int i = 0; i < frames; i++)
        {
            sizeTable[i << 1] = data[position++];
            sizeTable[(i << 1) + 1] = data[position++];
            int freeSize = (sizeTable[i << 1] & 0xff) * (sizeTable[(i << 1) + 1] & 0xff);
            // Tracks the largest width*height so that a private buffer can always hold any single
            // frame.
            largestFrameSize = freeSize <= largestFrameSize ? largestFrameSize : freeSize;
        }

        frameCount = frames;
        byte totalPalettes = data[position++];
        pixelsPerRow = data[position++] & 0xff;
        bitDepth = data[position++] & 0xff;
        // Equals 2 to the power bitDepth, the longest run one index byte can encode: bitDepth 2
        // gives 4, and bitDepth 0 gives 1.
        repeat = bitDepth != 0 ? 2 << bitDepth - 1 : 1;
        if(keepPalettes == null)
        {
            keepPalettes = new int[totalPalettes];
            for(int j = 0; j < totalPalettes; j++)
                keepPalettes[j] = j;

        }
        paletteCount = (byte)keepPalettes.length;
        int tmpPixelPos = position;
        // Each colour is stored repeat times in a row, so a run of up to repeat pixels of one
        // colour is a single arraycopy in drawFrame.
        frameData = new short[paletteCount * pixelsPerRow * repeat];
        if(keepPalettes != null)
            for(int palette = 0; palette < keepPalettes.length; palette++)
            {
                // Palettes are stored one after another, pixelsPerRow shorts each, so a kept
                // palette starts at its stored index times pixelsPerRow*2 bytes.
                int tmpPixelPos2 = tmpPixelPos + keepPalettes[palette] * pixelsPerRow * 2;
                for(int pixel = 0; pixel < pixelsPerRow; pixel++)
                {
                    short pixels = readShort(data, tmpPixelPos2);
                    for(int p = 0; p < repeat; p++)
                        frameData[repeat * pixelsPerRow * palette + repeat * pixel + p] = pixels;

                    tmpPixelPos2 += 2;
                }

            }
        // Skips every stored palette, including those that were not kept.
        position += (2 * totalPalettes) * pixelsPerRow;
        if(keepRawColours)
        {
            rawPixels = new byte[totalPalettes * (pixelsPerRow << 1)];
            System.arraycopy(data, tmpPixelPos, rawPixels, 0, totalPalettes * (pixelsPerRow << 1));
        }
        // One slot per frame per kept palette, holding the frame's start offset in pixels, or -1
        // when it is not decoded.
        frameCache = new int[frames * paletteCount];
        clearCache();
        int requiredFrameIndexSize = readInt(data, position);
        position += 4;
        frameOffsets = new int[frames + 1];
        for(int i = 0; i < frames; i++)
        {
            frameOffsets[i] = readInt(data, position);
            position += 4;
        }

        // The end sentinel lets the index bytes of any frame f, the last one included, run from
        // frameOffsets[f] to frameOffsets[f+1].
        frameOffsets[frames] = requiredFrameIndexSize;
        indexData = new byte[requiredFrameIndexSize];
        for(int i = 0; i < requiredFrameIndexSize; i++)
            indexData[i] = data[position++];

        // An index byte holds the colour in its low 8-bitDepth bits and the run length minus one
        // in its high bitDepth bits; with bitDepth 2 the mask is 63 and the shift is 6.
        shiftBits = (byte)(8 - bitDepth);
        indexMask = 255 >>> bitDepth;
        short numSets = readShort(data, position);
        position += 2;
        layerOffsets = new short[numSets + 1];
        layerOffsets[0] = 0;
        for(int i = 0; i < numSets; i++)
        {
            // The stored values are cumulative entry counts, turned into byte offsets because each
            // layer entry is three bytes: frame, signed x offset, signed y offset.
            layerOffsets[i + 1] = (short)(readShort(data, position) * 3);
            position += 2;
        }

        layerData = new byte[layerOffsets[numSets]];
        System.arraycopy(data, position, layerData, 0, layerData.length);
        position += layerData.length;
        animCount = readShort(data, position);
        position += 2;
        animOffsets = new short[animCount + 1];
        animOffsets[0] = 0;
        for(int i = 0; i < animCount; i++)
        {
            // Animation entries are also three bytes: layer index, duration in tens of
            // milliseconds, and a transform flag.
            animOffsets[i + 1] = (short)(readShort(data, position) * 3);
            position += 2;
        }

        animData = new byte[animOffsets[animCount]];
        System.arraycopy(data, position, animData, 0, animData.length);
        position += animData.length;
        animLengths = new int[animOffsets.length - 1];
        for(int i = 0; i < animLengths.length; i++)
        {
            animLengths[i] = 0;
            // Each animation's total duration is the sum of its entries' duration bytes, which
            // selectFrame wraps or clamps against.
            int numFrames = (animOffsets[i + 1] - animOffsets[i]) / 3;
            for(int f = 0; f < numFrames; f++)
                animLengths[i] += animData[animOffsets[i] + f * 3 + 1] & 0xff;

        }

        // A shared buffer has a fixed size; a private one is the larger of the requested capacity
        // and the largest frame.
        pixelCapacity = shared ? 0x4ba0 : (largestFrameSize <= cacheCapacity ? cacheCapacity : largestFrameSize);
        if(shared)
        {
            // The first shared instance allocates the static buffer and later ones reuse it.
            if(sharedPixels == null)
                sharedPixels = new short[pixelCapacity];
            pixels = sharedPixels;
        } else
        {
            pixels = new short[pixelCapacity];
        }
        if(shared)
        {
            if(instances == null)
                instances = new Vector();
            // Registered so that resetSharedCache can invalidate every instance that decoded
            // frames into the shared buffer.
            instances.addElement(this);
        }
    }

    /**
     * A shared overflow must clear every shared sprite, because the new frame overwrites regions
     * that their caches point to.
     */
    private void resetCache()
    {
        if(shared)
            resetSharedCache();
        else
            clearCache();
    }

    /**
     * Marks every frame as not decoded and rewinds the matching write cursor to the start of the
     * buffer.
     */
    private void clearCache()
    {
        for(int i = 0; i < frameCache.length; i++)
            frameCache[i] = -1;

        if(shared)
            sharedCursor = 0;
        else
            cursor = 0;
    }

    private static void resetSharedCache()
    {
        CachedSprite sprite;
        for(Enumeration e = instances.elements(); e.hasMoreElements(); sprite.clearCache())
            sprite = (CachedSprite)e.nextElement();

    }

    /**
     * Indexes at or above paletteCount are ignored, which leaves the current palette in place.
     */
    public final void setPalette(int i)
    {
        if(i >= paletteCount)
        {
            return;
        } else
        {
            currentPalette = (byte)i;
            return;
        }
    }

    private void drawFrame(Graphics g, int frame, int x, int y, byte trans)
    {
        // A shared sprite takes up the write position that other instances left in the shared
        // cursor.
        if(shared)
            cursor = sharedCursor;
        int width = sizeTable[frame << 1] & 0xff;
        int height = sizeTable[(frame << 1) + 1] & 0xff;
        int cachePointer = frameCache[frameCount * currentPalette + frame];
        if(cachePointer == -1)
        {
            int reqCacheSize = width * height;
            cachePointer = cursor;
            // If the frame does not fit after the cursor, everything cached is dropped and the
            // frame is written from offset 0.
            if((pixelCapacity - (cachePointer + reqCacheSize)) < 0)
            {
                resetCache();
                cachePointer = 0;
            }
            frameCache[frameCount * currentPalette + frame] = cachePointer;
            int cacheCursor = cachePointer;
            for(int i = frameOffsets[frame]; i < frameOffsets[frame + 1]; i++)
            {
                int colour = indexData[i] & indexMask;
                // Example with bitDepth 2: byte 197 gives colour 197&63=5 and run (197>>>6)+1=4,
                // so four copies of colour 5 are written.
                int run = ((indexData[i] & 0xff) >>> shiftBits) + 1;
                System.arraycopy(frameData, currentPalette * repeat * pixelsPerRow + colour * repeat, pixels, cacheCursor, run);
                cacheCursor += run;
            }

            // Saved so that the next decoded frame is appended after this one.
            if(shared)
                sharedCursor = cacheCursor;
            else
                cursor = cacheCursor;
        }
        drawBuffer = pixels;
        // 8192 is DirectGraphics FLIP_HORIZONTAL and is used only when trans is 1. 4444 selects
        // the 16-bit ARGB format, with the cached offset as the start and the width as the
        // scanline length.
        int manipulation = trans != 1 ? 0 : 8192;
        DirectUtils.getDirectGraphics(g).drawPixels(drawBuffer, true, cachePointer, width, x, y, width, height, manipulation, 4444);
    }

    /**
     * Big-endian signed 16-bit value from two bytes; readInt does the same with four bytes.
     */
    private static short readShort(byte[] bytes, int position)
    {
        return (short)((bytes[position] & 0xff) << 8 | bytes[position + 1] & 0xff);
    }

    private static int readInt(byte[] bytes, int position)
    {
        return (bytes[position] & 0xff) << 24 | (bytes[position + 1] & 0xff) << 16 | (bytes[position + 2] & 0xff) << 8 | bytes[position + 3] & 0xff;
    }

    public final int getWidth(int frm)
    {
        return (sizeTable[frm << 1] & 0xff);
    }

    public final int getHeight(int frm)
    {
        return (sizeTable[(frm << 1) + 1] & 0xff);
    }

    public final void paint(Graphics g, int frm, int x, int y, byte trans)
    {
        // While hidden is set, nothing is drawn.
        if(!hidden)
            drawFrame(g, frm, x, y, trans);
    }

    public final void paintLayer(Graphics g, int lyr, int x, int y, byte trans)
    {
        for(int i = layerOffsets[lyr]; i < layerOffsets[lyr + 1]; i += 3)
        {
            int f = layerData[i] & 0xff;
            // A mirrored draw flips the x offset around x. Example: offset 3, frame width 10 and x
            // 100 draw at 87 instead of 103.
            if(trans == 1)
                paint(g, f, (x - layerData[i + 1]) - getWidth(f), y + layerData[i + 2], trans);
            else
                paint(g, f, x + layerData[i + 1], y + layerData[i + 2], trans);
        }

    }

    /**
     * Returns the current entry index within the animation, or -1 once a non-looping animation has
     * passed its end.
     */
    public final int paintAnimated(Graphics g, int anim, long time, int x, int y, byte trans, boolean loop)
    {
        int mi = selectFrame(anim, time, loop);
        // The entry's own flag is XORed with the caller's, so a flipped entry drawn in a flipped
        // call ends up unflipped.
        trans = (byte)(animData[mi + 2] ^ trans);
        paintLayer(g, animData[mi] & 0xff, x, y, trans);
        if(ended)
            return -1;
        else
            return lastIndex;
    }

    public final void paintTimed(Graphics g, int anim, long time, int x, int y, byte trans)
    {
        paintAnimated(g, anim, time, x, y, trans, true);
    }

    public final void paintFrame(Graphics g, int anim, int frame, int x, int y, boolean loop)
    {
        // The frame argument is passed on as the time, so it is divided by 10 and matched against
        // entry durations like a millisecond count.
        paintAnimated(g, anim, frame, x, y, (byte)0, loop);
    }

    public final void paintTimedFrame(Graphics g, int anim, long frame, int x, int y, boolean loop)
    {
        paintAnimated(g, anim, frame, x, y, (byte)0, loop);
    }

    private int selectFrame(int anim, long time, boolean loop)
    {
        long animTime = 0L;
        int frmi = 0;
        int t = 0;
        ended = false;
        // Time is turned into tens of milliseconds, wrapped or clamped to the animation length,
        // and then entries are walked until their summed durations reach it.
        animTime = time / 10L;
        if(loop)
            animTime %= animLengths[anim];
        else
        if(animTime >= animLengths[anim])
        {
            ended = true;
            // Past the end, a non-looping animation clamps to the total length, which selects its
            // last entry.
            animTime = animLengths[anim];
        }
        // Sum frame durations until the elapsed time is reached
        while(t < animTime)
        {
            // Example: with durations 5, 5, 10 and animTime 13, t becomes 5, 10 and then 20, so
            // frmi stops at 2. An animTime of 0 skips the loop and selects entry 0.
            t += animData[animOffsets[anim] + frmi * 3 + 1] & 0xff;
            if(t < animTime)
                frmi++;
        }

        // lastIndex is the entry index within the animation, while the returned value is that
        // entry's byte offset in animData.
        lastIndex = frmi;
        return animOffsets[anim] + frmi * 3;
    }

    public final int getLayerX(int layer, int frame)
    {
        // Here frame is the entry index within the layer, and the returned offset is a signed
        // byte.
        return layerData[layerOffsets[layer] + frame * 3 + 1];
    }

    public final int getLayerY(int layer, int frame)
    {
        return layerData[layerOffsets[layer] + frame * 3 + 2];
    }

    public final int getLayerFrameWidth(int layer, int frame)
    {
        return getWidth(layerData[layerOffsets[layer] + frame * 3]);
    }

    public final int getLayerFrameHeight(int layer, int frame)
    {
        return getHeight(layerData[layerOffsets[layer] + frame * 3]);
    }

    /**
     * Width and height byte for each frame, read as unsigned values.
     */
    public byte[] sizeTable;
    public byte paletteCount;
    public byte currentPalette;
    public int frameCount;
    public int pixelsPerRow;
    public int[] frameCache;
    /**
     * The kept palettes, with each colour repeated repeat times.
     */
    public short[] frameData;
    private short[] drawBuffer;
    public int bitDepth;
    public int repeat;
    public int[] frameOffsets;
    public byte indexData[];
    public byte shiftBits;
    public int indexMask;
    public short animCount;
    public short layerOffsets[];
    public byte layerData[];
    public short animOffsets[];
    public byte animData[];
    public int animLengths[];
    public int lastIndex;
    public boolean ended;
    public int pixelCapacity;
    /**
     * Decoded frames, either in a private array or in sharedPixels.
     */
    public short pixels[];
    public boolean shared;
    public static short[] sharedPixels = null;
    /**
     * Write position in sharedPixels, common to every shared instance.
     */
    public static int sharedCursor;
    public int cursor;
    /**
     * Unexpanded palette bytes, filled only when keepRawColours is set.
     */
    public byte rawPixels[] = null;
    public boolean hidden;
    public static Vector instances;
}
