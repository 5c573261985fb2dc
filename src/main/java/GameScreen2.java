/**
 * A Node built with 1 that sets up game state according to the sub-state passed to its
 * constructor. Sub-state 1 only calls Skater.initState. Any other value also allocates the pack,
 * key-binding and command arrays, creates a Skater world, loads pack 2 and settles a language
 * code. It then queues a fixed run of command bytes in commandBuffer, counted by commandCount.
 * handleEvent takes key events but does nothing with them.
 */
public final class GameScreen2 extends Node {
    public byte mode;

    public Entity sprites;

    public Skater world;

    public Strips renderer;

    public Counter clock;

    public Sprite menuItems;

    public int tickCount;

    public byte language;

    public SaveLoader sound;

    public boolean active;

    public boolean initialized;

    public int timeLimit;

    public int frameCounter;

    public byte[] keyBindings;

    public Context[] packs;

    public Context resources;

    public byte command;

    public int selectedItem;

    public int commandCount;

    public byte[] commandBuffer;

    public boolean soundEnabled;

    public int sessionId;

    public short[] settings;

    public byte packLanguage;

    public boolean dirty;

    public boolean loaded;

    public java.util.Vector updaters;

    // the screen that runs, and the one that follows it
    public Chain chainHead;

    public int chainCount;

    public Chain next;

    public Entity focused;

    public boolean resetPending;

    public boolean blocked;

    public SkaterMIDlet device;


    /**
     * The branch tests the full int, but mode keeps only its byte value.
     */
    public GameScreen2(int subState) {
        super(1);
        mode = (byte) subState;

        // Sub-state 1 only runs the base initialization.
        if (subState != 1) {
            Skater.initState(this);
            packs = new Context[79];
            keyBindings = new byte[27];
            commandBuffer = new byte[28];
            command = 27;
            selectedItem = -1;
            world = new Skater(1);
            soundEnabled = false;
            Skater.setSetting(5, 24, this);
            Skater.initDefaults(this);
            // Casting the long millisecond clock to int keeps its low 32 bits, so startTime can be
            // negative.
            Skater.game.startTime = (int) System.currentTimeMillis();
            for (int i = 0; i < packs.length; i++) {
                packs[i] = null;
            }
            resources = new Context(Skater.appendBytes(Skater.fromString("game").data, new Bone()));
            Skater.loadPack(2,
                    false, this);
            sound = new SaveLoader();
            new Bootstrap();
            sessionId = Skater.getMoreGamesMode(Skater.app);
            // The language is read from and written to the screen held by Skater.game, which need
            // not be this object.
            GameScreen2 screen = Skater.game.screen;
            byte[] localeKey = new byte[5];
            // Builds the five-byte key passed to selectLocale. The default branch is never
            // reached, because i stays within 0..4.
            for (int i = 0; i < 5; i++) {
                int value;
                switch (i) {
                    case 0:
                        value = 7;
                        break;
                    case 1:
                        value = 3;
                        break;
                    case 2:
                        value = 4;
                        break;
                    case 3:
                        value = 5;
                        break;
                    case 4:
                        value = 8;
                        break;
                    default:
                        value = 3;
                        break;
                }
                localeKey[i] = (byte) value;
            }
            // Detection runs only while the stored language is still 0. A non-zero value is kept.
            if (screen.language == 0) {
                String langString = new String(Skater.selectLocale(localeKey, 5, Skater.app));
                byte detected;
                // A result of "menu" maps to 2, and a code absent from the list maps to 1.
                if (langString.equals("menu")) {
                    detected = 2;
                } else {
                    String lowerLang = langString.toLowerCase();
                    // Every code in the list takes three characters, so index / 3 is its position.
                    int index = "en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc".indexOf(lowerLang);
                    if (index == -1) {
                        detected = 1;
                    } else {
                        // Codes map to 3 plus their position. For example, "de" is found at index
                        // 12, giving 3 + 12 / 3 = 7.
                        detected = (byte) (3 + index / 3);
                    }
                }
                screen.language = detected;
            }
            byte language = screen.language;
            // Only 3, 4, 5, 7 and 8 (en, es, fr, de and it in the list above) are taken over by
            // the world. Any other value, including 1 and 2, falls back to 3 with languageKept
            // false.
            switch (language) {
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                    world.language = language;
                    world.languageKept = true;
                    break;
                default:
                    world.language = 3;
                    world.languageKept = false;
                    break;
            }

            // When the language was not kept, 25 is queued first, making eight commands instead of
            // seven, within the 28-byte buffer.
            if (!world.languageKept) {
                commandBuffer[commandCount++] = 25;
            }
            commandBuffer[commandCount++] = 6;
            commandBuffer[commandCount++] = 1;
            commandBuffer[commandCount++] = 2;
            commandBuffer[commandCount++] = 3;
            commandBuffer[commandCount++] = 20;
            commandBuffer[commandCount++] = 16;
            commandBuffer[commandCount++] = 0;
            // Runs after the queue is filled. The return skips the initState call below, since
            // this branch already made it.
            Skater.popSlot(this);
            Skater.setLength(56033, Skater.game.screen.clock);
            return;
        }
        Skater.initState(this);
    }
/**
 * Both arguments are ignored.
 */
public final void handleEvent(int key, int value){}
}
