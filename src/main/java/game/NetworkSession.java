/*
 * Runs one HTTP POST exchange on a Runnable and leaves the reply body in responseData, and also
 * keeps play statistics in a record store. run picks a command byte and a fallback error code from
 * the mode. handleRequest sends the request, reads a reply header made of an int size and a status
 * byte, then copies the rest. sendRequest builds a packet of identity fields plus payload,
 * encrypts it through Mid, wraps it in a 5,5,5 marker plus length, and parses the same framing
 * from the reply. Failures produce a synthetic reply. The static statistics build up between syncs
 * and are cleared only after a successful mode-0 sync.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import game.playw.ninja2.Mid;

public final class NetworkSession implements Runnable
{

    public NetworkSession(int sessionMode, ByteArrayOutputStream payload)
    {
        errorCode = 0;
        // statusCode starts at 6, the same value used for failure, until a reply is read.
        statusCode = 6;
        connection = null;
        mode = sessionMode;
        requestData = payload;
    }

    public final void run()
    {
        // Modes other than 0, 2 and 3 do nothing. errorCode is what responseData holds if the
        // exchange throws.
        switch(mode)
        {
        default:
            break;

        case 0:
            errorCode = -3;
            handleRequest((byte)105);
            break;

        case 2:
            errorCode = -2;
            handleRequest((byte)1);
            break;

        case 3:
            errorCode = -1;
            handleRequest((byte)3);
            break;
        }
    }

    private void handleRequest(byte cmd)
    {
        try
        {
            switch(mode)
            {
            case 0:
                // A mode-0 sync is marked and saved as in progress before sending, so the stored
                // record still shows syncing 1 if the exchange never succeeds.
                syncing = 1;
                saveStats();
                break;
            }
            DataInputStream datainputstream = sendRequest(cmd, requestData);
            // The size counts the status byte, so size-1 body bytes follow it.
            int size = datainputstream.readInt();
            statusCode = datainputstream.read();
            if(statusCode == 0)
                switch(mode)
                {
                case 0:
                    syncing = 0;
                    // syncCount is a byte. Past 127 it wraps to negative values, and when it comes
                    // back to 0 it is set to 1, so a completed sync never reads as zero.
                    syncCount++;
                    if(syncCount == 0)
                        syncCount = 1;
                    // Statistics are cleared and saved only on status 0, so failed syncs keep
                    // adding up.
                    resetStats();
                    saveStats();
                    break;
                }
            if(size - 1 > 0)
            {
                // A short body throws, which the catch turns into status 6 and a one-byte
                // errorCode reply.
                if(size - 1 > datainputstream.available())
                    throw new IOException();
                byte data[] = new byte[size - 1];
                for(int l = 0; l < data.length; l++)
                    data[l] = datainputstream.readByte();

                responseData = new ByteArrayInputStream(data);
            }
            // When there is no body (size 1 or less), responseData keeps its previous value.
            datainputstream.close();
            return;
        }
        catch(Exception exception)
        {
            statusCode = 6;
        }
        // Reached only after an exception.
        byte error[] = new byte[1];
        error[0] = errorCode;
        responseData = new ByteArrayInputStream(error);
    }

    /**
     * Builds, encrypts and posts the request, then returns the decrypted reply as a stream. A
     * non-200 status becomes errorResponse(-6), and any exception becomes errorResponse(-5).
     */
    private DataInputStream sendRequest(byte requestNum, ByteArrayOutputStream payloadBuf)
    {
        // The logs are cleared for each request and collect every received byte both as a number
        // and as an upper-cased character.
        rawLog.delete(0, rawLog.length());
        textLog.delete(0, textLog.length());
        textLog.append("TXT: ");
        DataOutputStream dataoutputstream1 = null;
        byte payload[] = payloadBuf.toByteArray();
        try
        {
            connection = (HttpConnection)Connector.open(Mid.extUrl, Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            int headerLength = 6 + (Mid.zedId.length() + 1) + (Mid.userId.length() + 1) + Mid.nickname.length() + 8;
            int packetLength = headerLength + payload.length;
            ByteArrayOutputStream packetBuf = new ByteArrayOutputStream();
            dataoutputstream1 = new DataOutputStream(packetBuf);
            // Plaintext packet: int length, short command, two zero bytes, protocolVersion, three
            // strings from Mid.toPrefixedBytes, the last sync time, then the payload.
            dataoutputstream1.writeInt(packetLength);
            dataoutputstream1.writeShort(requestNum);
            dataoutputstream1.writeByte(0);
            dataoutputstream1.writeByte(0);
            dataoutputstream1.writeByte(protocolVersion);
            dataoutputstream1.write(Mid.toPrefixedBytes(Mid.zedId));
            dataoutputstream1.write(Mid.toPrefixedBytes(Mid.userId));
            dataoutputstream1.write(Mid.toPrefixedBytes(Mid.nickname));
            dataoutputstream1.writeLong(Mid.lastSyncTime);
            dataoutputstream1.write(payload);
            byte encrypted[] = Mid.encrypt(packetBuf.toByteArray());
            // Seven bytes of framing: three 5 marker bytes and the int length of the encrypted
            // packet.
            int frameLen = 7 + encrypted.length;
            connection.setRequestProperty("Content-length", String.valueOf(frameLen));
            ByteArrayOutputStream frameBuf = new ByteArrayOutputStream();
            dataoutputstream1 = new DataOutputStream(frameBuf);
            dataoutputstream1.writeByte(5);
            dataoutputstream1.writeByte(5);
            dataoutputstream1.writeByte(5);
            dataoutputstream1.writeInt(encrypted.length);
            dataoutputstream1.write(encrypted);
            OutputStream outputstream = connection.openDataOutputStream();
            byte frame[] = frameBuf.toByteArray();
            outputstream.write(frame, 0, frame.length);
            dataoutputstream1.close();
            frameBuf.close();
            payloadBuf.close();
            outputstream.flush();
            outputstream.close();
            int rc = connection.getResponseCode();

            if(rc == 200)
            {
                contentLength = -1;

                // Read response
                InputStream is = connection.openInputStream();
                int received = 0;
                DataInputStream dis = new DataInputStream(is);
                // headerLength is reused here to count consecutive 5 bytes.
                headerLength = 0;
                // Look for three consecutive 5 bytes followed by the payload length
                while((headerLength != 3) &&
                      ((received = is.read()) != -1))
                {
                    rawLog.append(received).append(" ");
                    textLog.append(Character.toUpperCase((char)received));

                    // Any other byte resets the count, so only three 5s in a row start the body.
                    // For example, 5,5,7,5,5,5 finds the marker at the sixth byte.
                    if(received == 5)
                    {
                        if(++headerLength == 3)
                            contentLength = dis.readInt();
                    }
                    else
                        headerLength = 0;
                }

                rawLog.append("-LEN ").append(contentLength).append(" ");

                // contentLength stays -1 when the stream ends before a full marker.
                if(contentLength != -1)
                {
                    if(contentLength < 0)
                        throw new IOException();

                    ByteArrayOutputStream encryptedBuf = new ByteArrayOutputStream();

                    // Reading stops after contentLength bytes or at end of stream, so a truncated
                    // body is decrypted as it was received.
                    for(long i = 0; i < contentLength && (received = is.read()) != -1; i++)
                    {
                        encryptedBuf.write(received);
                        rawLog.append((byte)received).append(" ");
                        textLog.append(Character.toUpperCase((char)(byte)received));
                    }

                    byte encryptedData[] = encryptedBuf.toByteArray();

                    byte decryptedData[] = Mid.decrypt(encryptedData);
                    // contentLength becomes the decrypted size.
                    contentLength = decryptedData.length;

                    ByteArrayInputStream bais = new ByteArrayInputStream(decryptedData);

                    dis.close();
                    is.close();
                    connection.close();

                    return new DataInputStream(bais);
                }
                else
                {
                    // Without the marker, the raw bytes are returned undecrypted for handleRequest
                    // to parse as they are.
                    rawLog.append("PWHEADER NOT FOUND");

                    // If PWHEADER is not found, then just read everything

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    while((received = is.read()) != -1)
                    {
                        bos.write(received);
                        rawLog.append(received).append(" ");
                        textLog.append(Character.toUpperCase((char)received));
                    }
                    dis.close();
                    is.close();
                    connection.close();

                    ByteArrayInputStream errorbais = new ByteArrayInputStream(bos.toByteArray());

                    return new DataInputStream(errorbais);
                }
            }
            else
            {
                try
                {
                    dataoutputstream1.close();
                    connection.close();
                }
                catch(Exception exception2)
                {
                    statusCode = 6;
                }
                rawLog.append(rc);
                return errorResponse((byte)-6);
            }
        }
        catch(Exception exception)
        {
            try
            {
                if(dataoutputstream1 != null)
                    dataoutputstream1.close();
                connection.close();
            }
            catch(Exception exception1)
            {
                statusCode = 6;
            }
        }
        return errorResponse((byte)-5);
    }

    /**
     * handleRequest reads this as size 2 (bytes 0,0,0,2), status 6 and one body byte, so
     * responseData ends up holding only responseCode.
     */
    private DataInputStream errorResponse(byte responseCode)
    {
        byte packet[] = new byte[6];
        packet[0] = 0;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = 2;
        packet[4] = 6;
        packet[5] = responseCode;
        responseData = new ByteArrayInputStream(packet);
        return new DataInputStream(responseData);
    }

    public static void addStats(long msecs, int items, int levels, int livesLost)
    {
        // Stored totals are loaded first, so the additions go on top of the saved record.
        // Milliseconds are truncated per call: 2999 adds 2 seconds.
        loadStats();
        totalSeconds += msecs / 1000L;
        itemCount += items;
        levelCount += levels;
        livesLostCount += livesLost;
        saveStats();
    }

    private static void resetStats()
    {
        totalSeconds = 0L;
        itemCount = 0;
        levelCount = 0;
        livesLostCount = 0;
    }

    public static void writeStats(DataOutputStream dataoutputstream)
        throws IOException
    {
        // Field order must match loadStats: two bytes, a long and three ints, 22 bytes in all.
        dataoutputstream.writeByte(syncing);
        dataoutputstream.writeByte(syncCount);
        dataoutputstream.writeLong(totalSeconds);
        dataoutputstream.writeInt(itemCount);
        dataoutputstream.writeInt(levelCount);
        dataoutputstream.writeInt(livesLostCount);
    }

    private static void saveStats()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            writeStats(dataoutputstream);
            Mid.saveRecord("hmgs", bytearrayoutputstream);
            dataoutputstream.close();
            bytearrayoutputstream.close();
        }
        catch(Exception exception)
        {
            // Failures are only printed, and the in-memory values stay as they are.
            exception.printStackTrace();
        }
    }

    public static void loadStats()
    {
        try
        {
            DataInputStream datainputstream = Mid.openRecord("hmgs");
            // A missing record or any read error resets all counters and writes a fresh record.
            if(datainputstream != null)
            {
                syncing = datainputstream.readByte();
                syncCount = datainputstream.readByte();
                totalSeconds = datainputstream.readLong();
                itemCount = datainputstream.readInt();
                levelCount = datainputstream.readInt();
                livesLostCount = datainputstream.readInt();
            }
            else
            {
                syncing = 0;
                syncCount = 0;
                resetStats();
                saveStats();
            }
        }
        catch(Exception exception)
        {
            syncing = 0;
            syncCount = 0;
            resetStats();
            saveStats();
        }
    }

    private int mode;
    public long contentLength;
    public ByteArrayInputStream responseData;
    public ByteArrayOutputStream requestData;
    private byte errorCode;
    public int statusCode;
    /**
     * 1 while a mode-0 exchange is pending; 0 after success or reset.
     */
    public static byte syncing = 0;
    public static byte syncCount = 0;
    private static long totalSeconds = 0L;
    private static int itemCount = 0;
    private static int levelCount = 0;
    private static int livesLostCount = 0;
    public static StringBuffer rawLog = new StringBuffer();
    public static StringBuffer textLog = new StringBuffer();
    public HttpConnection connection;
    public static byte protocolVersion = 1;
}
