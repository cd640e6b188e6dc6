/*
 * Keeps a table of sound resource paths and MIME types and plays one of them at a time through a
 * single shared Player. load fills the first empty slot and returns its index, which callers pass
 * to play. play builds a new Player only when that index differs from currentIndex, closing the
 * old one first; closePlayer sets currentIndex back to -1 so the next play rebuilds.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    public int currentIndex = -1;
    public Player player;
    
    public String[] paths;
    public String[] mimeTypes;
    
    public SoundPlayer(int count)
    {
        // A count of zero or less falls back to five slots.
        paths = new String[count > 0 ? count : 5];
        mimeTypes = new String[paths.length];
    }

    public final int load(String path, String type)
    {
        int i = 0;
        for (; i < paths.length; i++)
        {
            if (paths[i] == null) {
                break;
            }
        }
        // A full table gives -1; with five slots, the sixth load returns -1.
        if (i >= paths.length) return -1;
        
        try
        {
            // The leading slash makes getResourceAsStream look the path up from the root of the
            // resources.
            paths[i] = new StringBuffer().append("/").append(path).toString();
            mimeTypes[i] = type;
        }
        catch (Exception ex) {}
        
        return i;
    }
    
    public final void play(int id, int loop)
    {
        try
        {
            if (currentIndex != id)
            {
                if (player != null)
                    releaseAll();
                
                player = Manager.createPlayer(getClass().getResourceAsStream(paths[id]), mimeTypes[id]);
                player.realize();
                VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
                if (volume != null)
                    volume.setLevel(75);
            }
            
            // Starts only when not already playing, so repeated calls with the same id don't
            // restart the sound.
            if (player.getState() != Player.STARTED)
            {
                player.setLoopCount(loop);
                player.start();
            }
            
            currentIndex = id;
        }
        catch (Exception e) {}
    }
    
    private void closePlayer()
    {
        try
        {
            if (player != null)
            {
                try { player.close();} catch (Exception e) {}
                finally { player = null; currentIndex = -1; }
            }
        }
        catch (Exception exception) {}
    }
    
    public final void releaseAll()
    {
        for (int i = 0; i < paths.length; i++)
            if (paths[i] != null) closePlayer();
    }
}
