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

    public int tempo;

    public short pitch;

    public short velocity;

    public short depth;

    public int limit;

    public int channels;

    public int windowSize;

    public short release;

    public short sustain;

    public int phase;

    public short level;

    public int bufferLength;

    public int chunkSize;

    public int playbackPosition;

    public int rate;

    public short panning;

    public short gain;

    public int offset;

    public short decay;

    public AudioConfig(GameState owner, Element2 upper, Element2 lower) {
        this.owner = owner;
        playbackPosition = 0;
        stepIndex = 0;
        offset = 0;
        repeatCount = 0;
        gainLevel = 0;
        release = 0;
        panning = 0;
        velocity = 64;
        chunkSize = 2048;
        maxLength = 7680;
        limit = 7680;
        bufferLength = 1536;
        rate = 1536;
        frameSize = 26;
        windowSize = 512;
        clockRate = 2883584;
        timeout = 1000;
        channels = 3;
        Skater.computeBounds(upper, lower, this);
        Skater.dispatchEvent(this);
    }
}
