/*
 * Indexes named byte resources packed into the numbered files /resource.1, /resource.2 and so on,
 * then serves their bytes by name. The single instance reads every file's table of contents once
 * when first requested, filling parallel arrays of name, file number, byte offset and length that
 * share one index. Reads go through readEntryBytes, which returns a cached array if preload kept
 * one, otherwise opens the file again and skips to the offset. The cache only fills through
 * preload and is emptied by evict or clearCache.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads resources from the numbered resource files.
 */
public final class ResourceLoader
{
	private static ResourceLoader instance;
	
	/**
	 * The first call builds and loads the instance; later calls return that same one.
	 */
	public static ResourceLoader getInstance()
	{
		if (instance != null) return instance;
		instance = new ResourceLoader();
		instance.load();
		return instance;
	}

	
	
	/** The number of resource files found. */
	private int resourceCount = 0;
	
	/** The number of entries in the set. */
	private int entryCount;
	
	/** The list of names of the various resources in the file. */
	public String[] names;
	
	/** The indices of the resource set the resource is in. */
	private short[] resourceIds;
	/** The list of offsets within the various resources. */
	private char[] offsets;
	
	/** The lengths of the various resources that are covered. */
	private char[] lengths;
	
	/** The cache of already loaded bytes. */
	private byte[][] cache;
	
	/** Reads the tables of contents of all resource files. */
	private void load()
	{
		// Fixed capacity across all files together; the arrays are sized to it before any table is
		// read.
		final int maxEntries = 200;

		entryCount = 0;
		
		names = new String[maxEntries];
		resourceIds = new short[maxEntries];
		offsets = new char[maxEntries];
		lengths = new char[maxEntries];
		
		cache = new byte[maxEntries][];
		
		InputStream is;
		
		// loop through the resource files until one is missing
		short j = 1;
		
		// File numbers start at 1 and stop at the first missing file; with files 1 and 2 holding 3
		// and 2 entries, indices 0 to 2 carry id 1 and 3 to 4 carry id 2.
		for (is = getClass().getResourceAsStream("/resource."+1); is != null;
		is =
			getClass().getResourceAsStream("/resource."+(j)))
		{  
			resourceCount = j;

			DataInputStream dis = new DataInputStream(is);
			while (readEntry(j,dis));
			try {dis.close();} catch (IOException e) {}
			j++;
		}
		
		// Counts leading non-null names, which can include the end marker written at
		// names[entryCount], so the trimmed arrays may be one longer than entryCount.
		int numOK = 0;
		for (; numOK < names.length; numOK++)
		{
			if (names[numOK] == null) break;
		}
		
		short[] tmpIds = new short[numOK];
		char[] tmpOffsets = new char[numOK];
		char[] tmpLengths = new char[numOK];
		
		for (int u = 0; u < tmpIds.length; u++)
		{
			tmpIds[u] = resourceIds[u];
			tmpOffsets[u] = offsets[u];
			tmpLengths[u] = lengths[u];
		}
		
		resourceIds = tmpIds;
		offsets = tmpOffsets;
		lengths = tmpLengths;
	}
	
	/** Reads an entry of a resource file's table of contents: its name, offset and length.
	 * Returns false at the end marker or on failure.
	 */
	private boolean readEntry(
		short resourceId, DataInputStream dis)
	{
		try
		{
			// Written before reading so the slot is tagged even if the read fails; entryCount only
			// advances on a full entry, so the next read overwrites it.
			resourceIds[entryCount] = resourceId;
			
			names[entryCount] = dis.readUTF();
			if (names[entryCount].equals("*EOF*")) return false;
			// Offsets and lengths are unsigned 16-bit values, so each is at most 65535 bytes.
			offsets[entryCount] = dis.readChar();
			lengths[entryCount] = dis.readChar();
			entryCount++;
			return true;
		} catch (IOException e) {e.printStackTrace();}
		
		return false;
	}
	
	/**
	 * Reads a resource's bytes.
	 * 
	 * @param aName The name of the entry to read.
	 * @return The bytes or null if not found.
	 */
	private byte[] readResource (String aName)
	{	
		// return null if not found
		int idx;
		if ((idx = indexOf(aName)) == -1) return null;
		
		return readEntryBytes(idx);
	}

	/**
	 * Pre-reads and caches bytes of the resource you want to access at a later date.
	 * 
	 * @param tempCache The string array of all the things to be cached at once.
	 * If any of these things are already loaded, they'll be loaded again.
	 */
	public final void preload(String[] tempCache)
	{
		int ptr = 0;
		
		// loop through all resource files
		for (short j = 1; j <= resourceCount; j++)
		{
			// open
			DataInputStream tmpDis = new DataInputStream(getClass().getResourceAsStream("/resource."+j));
		
			try
			{
				// skip to the first entry of this file
				tmpDis.skip(offsets[ptr]);
				
				// ptr is the index of the first entry of file j; the entries are read one after
				// another from that offset, so each file must store them back to back in table
				// order.
				int u = ptr;
				for (; u < entryCount; u++)
				{
					// end of resources no matter how many are loaded
					if (names[u].equals("*EOF*")) return;
					// the entry belongs to a later file; continue from it there
					else if (resourceIds[u] > j)
					{
						// Remembers where the next file's entries begin so its skip uses that
						// entry's offset.
						ptr = u;
						break;
					}

					// read the entry's bytes
					byte[] b = new byte[lengths[u]];
				
					// pull everything
					int cr = tmpDis.read(b);			
					// A single read may return fewer bytes than asked, so reading repeats until
					// the array is full.
					while (cr < lengths[u])
						cr += tmpDis.read(b,cr,lengths[u]-cr);
	
					// if we're not to keep it, GC will automatically purge it
					if (contains(tempCache,names[u]) == false) continue;
					
					// keep the wanted entry
					cache[u] = b;
				}
			} catch (IOException e) 
			{
				e.printStackTrace();
				return;
			}
			finally {try {tmpDis.close();} catch (IOException e) {}}
		}
	}
	
	/**
	 * Removes cached data from the specified file.
	 */
	public final void evict(String entryName)
	{
		int indx;
		if ((indx = indexOf(entryName)) != -1)
			cache[indx] = null;		
	}
	
	/**
	 * @param aStrings The list of strings in the string array.
	 * @param aString the string to find and possibly cache.
	 * @return Whether the passed string array contains the string.
	 */
	private static boolean contains(String[] aStrings, String aString)
	{
		// Every element of aStrings must be non-null.
		for (int u = 0; u < aStrings.length; u++)
			if (aStrings[u].equals(aString)) return true;
		return false;
	}
	
	/**
	 * Returns the index of the entry of the specified name.
	 * 
	 * @param aName The name to seek.
	 * @return The index or -1 if not found.
	 */
	private int indexOf(String aName)
	{
		for (int u = 0; u < entryCount; u++)
		{
			if (names[u] == null) return -1;
			// With duplicate names the lowest index wins.
			if (aName.equals(names[u])) return u;
		}
		return -1;
	}
	
	/**
	 * Reads an entry's byte array.
	 * 
	 * @param index The index of the entry.
	 */
	private byte[] readEntryBytes(int index)
	{
		// Bytes read from the file below are returned without being cached, so uncached entries
		// are read again on each call.
		if (cache[index] != null) return cache[index];

		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/resource."+resourceIds[index]));

		byte[] ret = new byte[lengths[index]];
		
		try
		{
			dis.skip(offsets[index]);
			int cr = dis.read(ret);
			
			while (cr < lengths[index])
				cr += dis.read(ret,cr,lengths[index]-cr);
			
		}
		catch (IOException e) {e.printStackTrace();return null;}
		finally {try {dis.close();} catch (IOException e) {}}

		return ret;
	}
	
	/**
	 * Clears the cached resources.
	 */
	public final void clearCache()
	{
		for (int u = 0; u < entryCount; u++)
		{
			if (names[u] == null) break;
			cache[u] = null;
		}
	}
	
	/**
	 * Creates an Image from the resource's name.
	 * 
	 * @param aName The name of the resource.
	 * @return The image.
	 */
	public final Image createImage(String aName)
	{
		byte[] b = readResource(aName);
		return Image.createImage(b, 0, b.length);
	}
	
	/**
	 * Simply retrieves the bytes from the resources.
	 */
	public final byte[] getBytes(String aName)
	{
		return readResource(aName);
	}
}
