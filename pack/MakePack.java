/*
 * Writes the game's resource pack, src/main/resources/resource.1, in ResourceLoader's format: a
 * table of contents of (UTF name, char offset from the file's start, char length) ended by the name
 * "*EOF*", then the entries' bytes back to back in table order.
 * It holds the texts (texts/*.txt) and levels (levels/*.txt) of this folder, and makes the rest:
 * the sprites in CachedSprite's format, where missing art is a blank placeholder (each frame a
 * solid block of one palette colour), two small MIDI sounds and a blank background image.
 * Run from the repository's root: java pack/MakePack.java
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class MakePack
{
	public static void main(String[] args) throws IOException
	{
		Map<String, byte[]> entries = new LinkedHashMap<>();
		int[][] layersPlayer = { { 0, -8, -30 }, { 1, -8, -20 } };
		int[][] animsPlayer = new int[13][];
		for (int i = 0; i < 13; i++)
			animsPlayer[i] = new int[] { i == 11 ? 1 : 0, 10, 0 };
		// the player: normal, dashing, airborne, heavy, stunned
		entries.put("puk.aej", sprite(new int[][] { { 16, 30 }, { 16, 20 } },
			new int[][] { { 0xF24C }, { 0xFE42 }, { 0xF4AE }, { 0xF333 }, { 0xFA4A } }, layersPlayer, animsPlayer));
		int[][] sizes = new int[6][];
		int[][] layers = new int[6][];
		int[][] anims = new int[6][];
		for (int i = 0; i < 6; i++)
		{
			sizes[i] = new int[] { 12, 12 };
			layers[i] = new int[] { i, -6, -6 };
			anims[i] = new int[] { i, 30, 0 };
		}
		entries.put("fx.aej", sprite(sizes, new int[][] { { 0xFFF0, 0xFF80, 0xFFFF, 0xFF00, 0xF0FF, 0xF888 } }, layers, anims));
		// icons: 1 goal hatch, 4 platform, 7 flag, 8 hazard, 10 token
		sizes = new int[11][];
		for (int i = 0; i < 11; i++)
			sizes[i] = i == 4 ? new int[] { 33, 6 } : new int[] { 12, 12 };
		entries.put("icons.aej", sprite(sizes, new int[][] { { 0xF999, 0xFFC0, 0xF999, 0xF999, 0xF840, 0xF999,
			0xF999, 0xF0C0, 0xFF00, 0xF999, 0xFFA0 } }, new int[0][], new int[0][]));
		// key labels for the help
		sizes = new int[7][];
		for (int i = 0; i < 7; i++)
			sizes[i] = new int[] { 34, 12 };
		entries.put("labels.aej", sprite(sizes, new int[][] { { 0xF36C, 0xF6C3, 0xFC63, 0xF3C6, 0xF63C, 0xFC36, 0xF666 } },
			new int[0][], new int[0][]));
		// tiles: air, ground, goal hatch, wall, ice, grip
		sizes = new int[6][];
		for (int i = 0; i < 6; i++)
			sizes[i] = new int[] { 22, 22 };
		entries.put("tiles.aej", sprite(sizes, new int[][] { { 0x0000, 0xF862, 0xFFC0, 0xF777, 0xFBEF, 0xF4A4 } },
			new int[0][], new int[0][]));
		for (File f : sorted("pack/texts"))
			entries.put(f.getName(), Files.readAllBytes(f.toPath()));
		for (File f : sorted("pack/levels"))
			entries.put(f.getName().replace(".txt", ""), Files.readAllBytes(f.toPath()));
		entries.put("pick.mid", midi(new int[] { 84, 91 }, 48));
		entries.put("done.mid", midi(new int[] { 72, 76, 79, 84 }, 96));
		BufferedImage image = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 208; y++)
			for (int x = 0; x < 176; x++)
				image.setRGB(x, y, 0x102040);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		entries.put("bg.png", png.toByteArray());
		write(entries, new File("src/main/resources/resource.1"));
	}

	static File[] sorted(String folder)
	{
		File[] files = new File(folder).listFiles();
		java.util.Arrays.sort(files);
		return files;
	}

	/**
	 * A sprite: frames of {width, height}, each a solid block of palette colour (frame number modulo
	 * the palette size); palettes of ARGB4444 colours; layers of one {frame, dx, dy}; animations of
	 * one {layer, duration in 10 ms, flip}.
	 */
	static byte[] sprite(int[][] frames, int[][] palettes, int[][] layers, int[][] anims) throws IOException
	{
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		int[] offsets = new int[frames.length];
		for (int f = 0; f < frames.length; f++)
		{
			offsets[f] = index.size();
			int colour = f % palettes[0].length;
			// runs of up to 16 pixels: 4 bits run length - 1, 4 bits colour
			for (int left = frames[f][0] * frames[f][1]; left > 0; left -= 16)
				index.write((Math.min(left, 16) - 1) << 4 | colour);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeShort(frames.length);
		for (int[] frame : frames)
		{
			out.writeByte(frame[0]);
			out.writeByte(frame[1]);
		}
		out.writeByte(palettes.length);
		out.writeByte(palettes[0].length);
		out.writeByte(4);
		for (int[] palette : palettes)
			for (int colour : palette)
				out.writeShort(colour);
		out.writeInt(index.size());
		for (int offset : offsets)
			out.writeInt(offset);
		index.writeTo(out);
		writeRecords(out, layers);
		writeRecords(out, anims);
		return bytes.toByteArray();
	}

	/** A count, each set's end as a running count of records, then the 3-byte records. */
	static void writeRecords(DataOutputStream out, int[][] records) throws IOException
	{
		out.writeShort(records.length);
		for (int i = 0; i < records.length; i++)
			out.writeShort(i + 1);
		for (int[] record : records)
			for (int b : record)
				out.writeByte(b);
	}

	/** A one-track MIDI file playing the notes one after another, each under 128 ticks long. */
	static byte[] midi(int[] notes, int ticks) throws IOException
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(new byte[] { 0, (byte)0xC0, 80 });
		for (int note : notes)
		{
			track.write(new byte[] { 0, (byte)0x90, (byte)note, 100 });
			track.write(new byte[] { (byte)ticks, (byte)0x80, (byte)note, 64 });
		}
		track.write(new byte[] { 0, (byte)0xFF, 0x2F, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		track.writeTo(out);
		return bytes.toByteArray();
	}

	static void write(Map<String, byte[]> entries, File file) throws IOException
	{
		int offset = 2 + "*EOF*".length();
		for (String name : entries.keySet())
			offset += 2 + name.length() + 4;
		DataOutputStream out = new DataOutputStream(new java.io.FileOutputStream(file));
		for (Map.Entry<String, byte[]> e : entries.entrySet())
		{
			out.writeUTF(e.getKey());
			out.writeChar(offset);
			out.writeChar(e.getValue().length);
			offset += e.getValue().length;
		}
		if (offset > 0xffff)
			throw new IOException("the pack is larger than its 16-bit offsets reach");
		out.writeUTF("*EOF*");
		for (byte[] data : entries.values())
			out.write(data);
		out.close();
	}
}
