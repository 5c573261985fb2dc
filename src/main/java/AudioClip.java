/*
 * Holds a named audio Player with a byte buffer that starts null.
 */
import javax.microedition.media.Player;

public final class AudioClip {

    public Player player;


    public byte[] buffer;

    public String name = new String();

    public AudioClip(){
        buffer = null;
    }


}
