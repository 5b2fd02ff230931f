/*
 * Runs a MIDlet that, from its constructor, starts a thread to read the descriptor properties and
 * the saved user settings, build the Engine canvas, run its main loop and then exit. Settings are
 * kept as one record in the record store "ud", written as length-prefixed UTF-8 strings plus a
 * long and an int, and encrypted in 8-byte XTEA blocks with the static key. The thread needs
 * instance and display set first, and loadAppProperties must run before the canvas exists so that
 * the menu filter and the language index are ready.
 */
package game.playw.ninja2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.Engine;

public class Mid extends MIDlet
	implements Runnable
{

	public static String version = "1.0.0";
    public static Engine gameCanvas;
    public static Mid instance;
    public Display display;
    public Thread thread;
    public static boolean extendedFlag = false;
    public static boolean optionEnabled = true;
    public static boolean debugFlag;
    public static String zedId = "";
    public static String userId = "";
    public static String lastUser = "";
    public static String nickname = "";
    public static String extUrl;
    public static long lastSyncTime = 0L;
    /**
     * The three language arrays below share index order, so one index picks a key, a label and a
     * code together.
     */
    public static short shortIndexes[] = {
        0, 1, 2, 3, 4
    };
    public static final String languageKeys[] = {
        "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"
    };
    public static final String languageLabels[] = {
        "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"
    };
    public static String languageCodes[] = {
        "en", "fr", "de", "it", "es"
    };
    /**
     * Index into the language arrays, or -1 when none is chosen; detectCountry yields 0 to 4 in
     * the same order, e.g. 49 gives 2, "DEUTSCH".
     */
    public static int countryIndex = -1;
    // XTEA key for the stored record data (placeholder values)
    public static int xteaKey[] = {
        0x00000000, 0x00000000, 0x00000000, 0x00000000
    };
    public static String pwCu;
    public static String pgUrl;

    public Mid()
    {
        // instance and display are set before the thread starts because run and loadAppProperties
        // read both at once.
        instance = this;
        display = Display.getDisplay(this);
        thread = new Thread(this);
        thread.start();
    }

    public void destroyApp(boolean flag)
        throws MIDletStateChangeException
    {
    }

    public final void exit()
    {
        try
        {
            destroyApp(true);
            notifyDestroyed();
        }
        catch(MIDletStateChangeException e)
        {
            e.printStackTrace();
        }
    }

    public void pauseApp()
    {
        // The canvas is created on the worker thread, so it may still be null when the platform
        // pauses or starts the app.
        if(gameCanvas != null)
            gameCanvas.hideNotify();
    }

    public void startApp()
    {
        if(gameCanvas != null)
            display.setCurrent(gameCanvas);
    }

    public void run()
    {
        loadAppProperties();
        gameCanvas = new Engine();
        Engine.ready = false;
        display.setCurrent(gameCanvas);
        gameCanvas.repaint();
        gameCanvas = null;
        if(gameCanvas == null)
        {
            gameCanvas = new Engine();
            display.setCurrent(gameCanvas);
        }
        gameCanvas.mainLoop();
        exit();
    }

    public static void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(toPrefixedBytes(userId));
            out.write(toPrefixedBytes(nickname));
            out.writeLong(lastSyncTime);
            out.writeInt(countryIndex);
            saveRecord("ud", bytes);
            out.close();
            bytes.close();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void loadSettings()
    {
        try
        {
            DataInputStream in;
            if((in = openRecord("ud")) != null)
            {
                userId = readPrefixedString(in);
                nickname = readPrefixedString(in);
                lastSyncTime = in.readLong();
                countryIndex = in.readInt();
                return;
            } else
            {
                zedId = "";
                userId = "";
                nickname = "";
                lastSyncTime = System.currentTimeMillis();
                countryIndex = -1;
                saveSettings();
                return;
            }
        }
        catch(Exception exception)
        {
            zedId = "";
            userId = "";
            nickname = "";
            lastSyncTime = System.currentTimeMillis();
            countryIndex = -1;
            saveSettings();
        }
    }

    public static void loadAppProperties()
    {
        String flags;
        // loadSettings runs before zedId is read from the descriptor, so the empty zedId it writes
        // on a fresh store is replaced here.
        version = instance.getAppProperty("MIDlet-Version");
        loadSettings();
        zedId = instance.getAppProperty("zedid");
        pgUrl = instance.getAppProperty("pg_url");
        pwCu = instance.getAppProperty("pw_cu");
        if(pwCu == null)
            pwCu = "NONE";
        if((flags = instance.getAppProperty("sflags")) != null)
        {
            // extendedFlag comes from the first flag character and only when zedId and pgUrl are
            // both set; optionEnabled always comes from the third character.
            if(zedId != null && pgUrl != null && flags != null)
            {
                extendedFlag = flags.charAt(0) == '1';
            }
            optionEnabled = flags.charAt(2) == '1';
        }
        // Must follow the flag parsing, because filterMenu keeps or drops item 11 based on
        // extendedFlag.
        filterMenu();
        extUrl = buildUrl(0);
        buildUrl(1);
        // Settings are saved again only when no stored language existed and the prefix matched a
        // known country.
        if(countryIndex == -1 && detectCountry() != -1)
            saveSettings();
    }

    // Drops item 11 from the main menu unless the extended flag is set
    public static void filterMenu()
    {
        // Without the flag the new array is one shorter, so menu row 0 is expected to hold item 11
        // exactly once.
        short items[] = new short[Engine.menuRows[0].length - (extendedFlag ? 0 : 1)];
        int j = 0;
        for(int i = 0; i < Engine.menuRows[0].length; i++)
            if(extendedFlag || Engine.menuRows[0][i] != 11)
                items[j++] = Engine.menuRows[0][i];

        Engine.menuRows[0] = items;
    }

    public static String buildUrl(int i)
    {
        StringBuffer url = new StringBuffer("http://");
        url.append(pgUrl);
        url.append("/pg/");
        switch(i)
        {
        case 0:
            url.append("miext");
            break;

        case 1:
            url.append("gw");
            break;
        }
        return url.toString();
    }

    // Picks a language index from the dialing prefix in zedId
    public static int detectCountry()
    {
        if(zedId == null)
            return -1;
        // Only the first three characters are parsed, so a prefix like "441" gives 441, which
        // matches no case and leaves countryIndex unchanged.
        switch(Integer.parseInt(zedId.substring(0, 3)))
        {
        case 1:
        case 27:
        case 44:
        case 353: 
            countryIndex = 0;
            break;

        case 33:
            countryIndex = 1;
            break;

        case 34:
            countryIndex = 4;
            break;

        case 39:
            countryIndex = 3;
            break;

        case 49:
            countryIndex = 2;
            break;
        }
        return countryIndex;
    }

    public static void saveRecord(String name, ByteArrayOutputStream bytes)
    {
        // The array is copied out before close, so closing the stream cannot affect what is
        // stored.
        storeRecord(name, bytes.toByteArray());
        try
        {
            bytes.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void storeRecord(String name, byte data[])
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Every existing record is deleted before the new one is added, so the store holds one
            // record and openRecord can read whichever comes first.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while(records.hasNextElement()) 
                store.deleteRecord(records.nextRecordId());
            byte encrypted[] = encrypt(data);
            store.addRecord(encrypted, 0, encrypted.length);
            store.closeRecordStore();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static DataInputStream openRecord(String name)
    {
        try
        {
            // With createIfNecessary false a missing store throws, and the catch returns null;
            // loadSettings treats that as a first run and writes defaults.
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // The decrypted data keeps any zero padding from encrypt at its end; the fixed field
            // order means the reader never reaches it.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(decrypt(records.nextRecord())));
            store.closeRecordStore();
            return in;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static String readStringFromStream(ByteArrayInputStream bytes)
    {
        String s = null;
        try
        {
            DataInputStream in = new DataInputStream(bytes);
            s = readPrefixedString(in);
            in.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return s;
    }

    public static String readPrefixedString(DataInputStream in)
    {
        try
        {
            int length;
            // readUnsignedByte returns 0 to 255, so this test only catches a zero length, which
            // gives an empty string.
            if((length = in.readUnsignedByte()) <= 0)
                return "";
            byte bytes[] = new byte[length];
            for(int j = 0; j < length; j++)
                bytes[j] = in.readByte();

            return new String(bytes, "UTF-8");
        }
        catch(Exception exception)
        {
            return "";
        }
    }

    public static byte[] toPrefixedBytes(String s)
    {
        byte bytes[];
        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch(Exception exception)
        {
            bytes = s.getBytes();
        }
        byte prefixed[] = new byte[bytes.length + 1];
        // The length goes in one byte, matching readPrefixedString; for "ab" the result is {2,
        // 'a', 'b'}.
        prefixed[0] = (byte)bytes.length;
        for(int i = 0; i < bytes.length; i++)
            prefixed[i + 1] = bytes[i];

        return prefixed;
    }

    public static final byte[] encrypt(byte abyte0[])
    {
        // Rounds the length up to whole 8-byte blocks: 13 bytes gives i = 2, a 16-byte buffer
        // whose last 3 bytes stay zero.
        int i = abyte0.length / 8;
        if(abyte0.length % 8 > 0)
            i++;
        byte abyte1[] = new byte[i * 8];
        byte abyte2[] = new byte[abyte1.length];
        System.arraycopy(abyte0, 0, abyte1, 0, abyte0.length);
        for(int j = 0; j < i; j++)
        {
            byte abyte3[] = xteaBlock(abyte1, j * 8, false);
            System.arraycopy(abyte3, 0, abyte2, j * 8, abyte3.length);
        }

        return abyte2;
    }

    // Encrypts (flag false) or decrypts (flag true) one 8-byte block with XTEA
    public static final byte[] xteaBlock(byte abyte0[], int i, boolean flag)
    {
        int k;
        // Reads two little-endian ints; the top bytes are left unmasked because shifting by 24
        // pushes their sign-extension bits out.
        int j = abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8 | (abyte0[i++] & 0xff) << 16 | abyte0[i++] << 24;
        int l = abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8 | (abyte0[i++] & 0xff) << 16 | abyte0[i] << 24;
        if(!flag)
        {
            k = 0;
            // Subtracting 0x61c88647 is, modulo 2^32, the same as adding the standard XTEA delta,
            // and each of the 32 rounds mixes in a key word chosen by the sum's low bits or bits
            // 11 and 12.
            for(int j1 = 32; j1-- > 0;)
            {
                j += (l << 4 ^ l >> 5) + l ^ k + xteaKey[k & 3];
                l += (j << 4 ^ j >> 5) + j ^ (k -= 0x61c88647) + xteaKey[k >> 11 & 3];
            }

        } else
        {
            // Starting value equals the sum after 32 encryption rounds, -32 times 0x61c88647
            // modulo 2^32, so this loop undoes those rounds in reverse order.
            k = -957401312;
            for(int k1 = 32; k1-- > 0;)
            {
                l -= (j << 4 ^ j >> 5) + j ^ k + xteaKey[k >> 11 & 3];
                j -= (l << 4 ^ l >> 5) + l ^ (k += 0x61c88647) + xteaKey[k & 3];
            }

        }
        byte abyte1[];
        (abyte1 = new byte[8])[0] = (byte)j;
        abyte1[1] = (byte)(j >>> 8);
        abyte1[2] = (byte)(j >>> 16);
        abyte1[3] = (byte)(j >>> 24);
        abyte1[4] = (byte)l;
        abyte1[5] = (byte)(l >>> 8);
        abyte1[6] = (byte)(l >>> 16);
        abyte1[7] = (byte)(l >>> 24);
        return abyte1;
    }

    public static byte[] decrypt(byte abyte0[])
    {
        byte abyte1[] = new byte[abyte0.length];
        // Only whole blocks are decrypted; trailing bytes past a multiple of 8 stay zero in the
        // output.
        int i = abyte0.length / 8;
        for(int j = 0; j < i; j++)
        {
            byte abyte2[] = xteaBlock(abyte0, j * 8, true);
            System.arraycopy(abyte2, 0, abyte1, j * 8, abyte2.length);
        }

        return abyte1;
    }

    public static char mapKeyCode(int keyCode)
    {
        // Maps the listed negative key codes to small control characters; any other code, positive
        // ones included, maps to '\b'.
        switch(keyCode)
        {
        case -6:
            return '\0';

        case -5:
            return '\002';

        case -4:
            return '\004';

        case -3:
            return '\003';

        case -2:
            return '\006';

        case -1:
            return '\005';

        case -7:
            return '\001';

        case -8:
            return '\t';
        }
        return '\b';
    }

}
