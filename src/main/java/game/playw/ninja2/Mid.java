package game.playw.ninja2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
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
    public static String label = "";
    public static String extUrl;
    public static long lastSyncTime = 0L;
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
    public static int countryIndex = -1;
    // XTEA key for the stored record data (placeholder values)
    public static int xteaKey[] = {
        0x00000000, 0x00000000, 0x00000000, 0x00000000
    };
    public static String pwCu;
    public static String pgUrl;

    public Mid()
    {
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
        catch(MIDletStateChangeException midletstatechangeexception)
        {
            midletstatechangeexception.printStackTrace();
        }
    }

    public void pauseApp()
    {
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
        ((Canvas) (gameCanvas)).repaint();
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
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.write(toPrefixedBytes(userId));
            dataoutputstream.write(toPrefixedBytes(label));
            dataoutputstream.writeLong(lastSyncTime);
            dataoutputstream.writeInt(countryIndex);
            saveRecord("ud", bytearrayoutputstream);
            dataoutputstream.close();
            bytearrayoutputstream.close();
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
            DataInputStream datainputstream;
            if((datainputstream = openRecord("ud")) != null)
            {
                userId = readPrefixedString(datainputstream);
                label = readPrefixedString(datainputstream);
                lastSyncTime = datainputstream.readLong();
                countryIndex = datainputstream.readInt();
                return;
            } else
            {
                zedId = "";
                userId = "";
                label = "";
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
            label = "";
            lastSyncTime = System.currentTimeMillis();
            countryIndex = -1;
            saveSettings();
        }
    }

    public static void loadAppProperties()
    {
        String s;
        version = instance.getAppProperty("MIDlet-Version");
        loadSettings();
        zedId = instance.getAppProperty("zedid");
        pgUrl = instance.getAppProperty("pg_url");
        pwCu = instance.getAppProperty("pw_cu");
        if(pwCu == null)
            pwCu = "NONE";
        if((s = instance.getAppProperty("sflags")) != null)
        {
            if(zedId != null && pgUrl != null && s != null)
            {
                extendedFlag = s.charAt(0) == '1';
                s.charAt(1);
            }
            optionEnabled = s.charAt(2) == '1';
        }
        filterShortcuts();
        extUrl = buildUrl(0);
        buildUrl(1);
        if(countryIndex == -1 && detectCountry() != -1)
            saveSettings();
    }

    // Drops entry 11 from the first key row unless the extended flag is set
    public static void filterShortcuts()
    {
        short ashort[] = new short[Engine.keyRows[0].length - (extendedFlag ? 0 : 1)];
        int j = 0;
        for(int i = 0; i < Engine.keyRows[0].length; i++)
            if(extendedFlag || Engine.keyRows[0][i] != 11)
                ashort[j++] = Engine.keyRows[0][i];

        Engine.keyRows[0] = ashort;
    }

    public static String buildUrl(int i)
    {
        StringBuffer stringbuffer = new StringBuffer("http://");
        stringbuffer.append(pgUrl);
        stringbuffer.append("/pg/");
        switch(i)
        {
        case 0:
            stringbuffer.append("miext");
            break;

        case 1:
            stringbuffer.append("gw");
            break;
        }
        return stringbuffer.toString();
    }

    // Picks a language index from the dialing prefix in zedId
    public static int detectCountry()
    {
        if(zedId == null)
            return -1;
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

    public static void saveRecord(String s, ByteArrayOutputStream bytearrayoutputstream)
    {
        storeRecord(s, bytearrayoutputstream.toByteArray());
        try
        {
            bytearrayoutputstream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    public static void storeRecord(String s, byte abyte0[])
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            while(recordenumeration.hasNextElement()) 
                recordstore.deleteRecord(recordenumeration.nextRecordId());
            byte abyte1[];
            recordstore.addRecord(abyte1 = encrypt(abyte0), 0, abyte1.length);
            recordstore.closeRecordStore();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static DataInputStream openRecord(String s)
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s, false);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(decrypt(recordenumeration.nextRecord()));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            recordstore.closeRecordStore();
            return datainputstream;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static String readStringFromStream(ByteArrayInputStream bytearrayinputstream)
    {
        String s = null;
        try
        {
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            s = readPrefixedString(datainputstream);
            datainputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return s;
    }

    public static String readPrefixedString(DataInputStream datainputstream)
    {
        try
        {
            int i;
            if((i = datainputstream.readUnsignedByte()) <= 0)
                return "";
            byte abyte0[] = new byte[i];
            for(int j = 0; j < i; j++)
                abyte0[j] = datainputstream.readByte();

            return new String(abyte0, "UTF-8");
        }
        catch(Exception exception)
        {
            return "";
        }
    }

    public static byte[] toPrefixedBytes(String s)
    {
        byte abyte0[];
        try
        {
            abyte0 = s.getBytes("UTF-8");
        }
        catch(Exception exception)
        {
            abyte0 = s.getBytes();
        }
        byte abyte1[];
        (abyte1 = new byte[abyte0.length + 1])[0] = (byte)abyte0.length;
        for(int i = 0; i < abyte0.length; i++)
            abyte1[i + 1] = abyte0[i];

        return abyte1;
    }

    public static final byte[] encrypt(byte abyte0[])
    {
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
        int j = abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8 | (abyte0[i++] & 0xff) << 16 | abyte0[i++] << 24;
        int l = abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8 | (abyte0[i++] & 0xff) << 16 | abyte0[i] << 24;
        if(!flag)
        {
            k = 0;
            for(int j1 = 32; j1-- > 0;)
            {
                j += (l << 4 ^ l >> 5) + l ^ k + xteaKey[k & 3];
                l += (j << 4 ^ j >> 5) + j ^ (k -= 0x61c88647) + xteaKey[k >> 11 & 3];
            }

        } else
        {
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
        int i = abyte0.length / 8;
        for(int j = 0; j < i; j++)
        {
            byte abyte2[] = xteaBlock(abyte0, j * 8, true);
            System.arraycopy(abyte2, 0, abyte1, j * 8, abyte2.length);
        }

        return abyte1;
    }

    public static char mapKeyCode(int i)
    {
        switch(i)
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
