/*
 * Keeps up to 12 realized MMAPI players, loaded in order into slots 0 to 11, and plays one at a
 * time. load fetches bytes through ResourceLoader, picks a MIME type from the extension and stores
 * the player in the next slot. Playing stops whatever is still started, reloads a closed slot into
 * its own index and tries start up to five times. currentIndex tracks the playing slot and is
 * cleared once that player is no longer started.
 */
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer
{

    public static SoundPlayer getInstance()
    {
        if(instance == null)
            instance = new SoundPlayer();
        return instance;
    }

    public final void play(int index)
    {
        startPlayer(index);
    }

    /**
     * loadCount -1 means no slot is used yet, so the first load writes slot 0.
     */
    private SoundPlayer()
    {
        players = new Player[12];
        currentIndex = -1;
        loadCount = -1;
    }

    private void startPlayer(int ind)
    {
        // Out-of-range indexes and empty slots are ignored.
        if(ind < 0 || ind >= 12 || players[ind] == null)
            return;
        if(getPlayingIndex() != -1)
            stopPlayer(currentIndex);
        if(players[ind].getState() == Player.CLOSED)
        {
            // a player closes itself at its end: load its sound again into its slot
            int loaded = loadCount;
            // load increments loadCount first, so setting it to ind-1 makes load write slot ind.
            // The old count is restored afterwards so later loads still append.
            loadCount = ind - 1;
            load(names[ind]);
            loadCount = loaded;
        }
        boolean isPlayed = false;
        int playAttempt = 0;
        do
        {
            // Up to five start attempts; on success currentIndex records the slot.
            if(isPlayed || playAttempt >= 5)
                break;
            try
            {
                players[ind].start();
                currentIndex = ind;
                isPlayed = true;
            }
            catch(MediaException mediaexception)
            {
                mediaexception.printStackTrace();
                playAttempt++;
            }
        } while(true);
    }

    private static int getPlayingIndex()
    {
        if(currentIndex != -1)
        {
            Player player = players[currentIndex];
            // A slot that has stopped or closed on its own is no longer reported as playing.
            if(player.getState() != Player.STARTED)
                currentIndex = -1;
        }
        return currentIndex;
    }

    public final void stopAll()
    {
        // Covers every slot used so far; stopPlayer ignores indexes past 11 and empty slots.
        for(int i = 0; i <= loadCount; i++)
            stopPlayer(i);

    }

    private static void stopPlayer(int snd)
    {
        if(snd < 0 || snd >= 12 || players[snd] == null)
            return;
        boolean stopped = false;
        int stopAttempt = 0;
        do
        {
            // Only started players are stopped, with up to five attempts, and currentIndex is
            // cleared even if all of them fail.
            if(stopped || stopAttempt >= 5 || players[snd].getState() != Player.STARTED)
                break;
            try
            {
                players[snd].stop();
                stopped = true;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                stopAttempt++;
            }
        } while(true);
        currentIndex = -1;
    }

    public static int load(String fileName)
    {
        // The count advances before any check, so a null name or a failed load still uses up a
        // slot and returns -1.
        loadCount++;
        if(fileName == null)
            return -1;
        if(loadCount == 12)
            return -1;
        names[loadCount] = fileName;
        int result = -1;
        String extension = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
        if(extension.equals(".wav") || extension.equals(".amr") || extension.equals(".mid"))
        {
            byte mediaFile[] = ResourceLoader.getInstance().getBytes(fileName);
            if(mediaFile != null)
            {
                ByteArrayInputStream mediaInputStream = new ByteArrayInputStream(mediaFile);
                try
                {
                    // .mid maps to audio/midi, while .wav and .amr map to audio/wav and audio/amr;
                    // any other extension creates no player.
                    Player player = extension.equals(".mid") ? Manager.createPlayer(mediaInputStream, "audio/midi") : Manager.createPlayer(mediaInputStream, "audio/" + extension.substring(1));
                    player.realize();
                    players[loadCount] = player;
                    result = loadCount;
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
        return result;
    }

    public static int volume = 100;
    private static SoundPlayer instance;
    static Player players[];
    /**
     * Kept so that a closed player can be recreated from its file.
     */
    private static String names[] = new String[12];
    private static int loadCount;
    private static int currentIndex;
}
