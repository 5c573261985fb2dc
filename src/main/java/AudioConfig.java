/**
 * Holds a set of public int and short settings tied to an owning GameState. The constructor
 * assigns fixed starting values, then hands the object to Skater.computeBounds with two Element2
 * arguments and to Skater.updateCamera with 0. Any code holding a reference can change the fields
 * afterwards.
 */
public final class AudioConfig {
    public GameState owner;

    public int clockRate;

    public int frameSize;

    public int gainLevel;

    public Box envelope;

    public int stepIndex;

    public int maxLength;

    public int repeatCount;

    public int timeout;

    public int maxY;

    public short pitch;

    public short velocity;

    public short depth;

    public int maxX;

    public int channels;

    public int windowSize;

    public short scrollX;

    public short sustain;

    public int minY;

    public short level;

    public int bufferLength;

    public int chunkSize;

    public int playbackPosition;

    public int rate;

    public short scrollY;

    public short gain;

    public int minX;

    public short decay;

    /**
     * The two Skater calls run last, so they see every default assigned above. Fields not set
     * here, such as pitch, depth and level, keep their zero default.
     */
    public AudioConfig(GameState owner, Element2 upper, Element2 lower) {
        this.owner = owner;
        playbackPosition = 0;
        stepIndex = 0;
        minX = 0;
        repeatCount = 0;
        gainLevel = 0;
        scrollX = 0;
        scrollY = 0;
        velocity = 64;
        chunkSize = 2048;
        maxLength = 7680;
        maxX = 7680;
        bufferLength = 1536;
        rate = 1536;
        frameSize = 26;
        windowSize = 512;
        clockRate = 2883584;
        timeout = 1000;
        channels = 3;
        Skater.computeBounds(upper, lower, this);
        Skater.updateCamera(0, this);
    }
}
