/**
 * A screen whose behaviour is picked by the state byte given at construction; both constructors
 * hand setup to Skater.initContext. onTick drives it: first a save that spans two ticks, then a
 * pending key replayed every second tick, then either advance for the timed states once menuSprite
 * is set, or, once the pack reports loaded, a page switch followed by enterState. enterState fills
 * the page for the current state, handleKey and handleInput route input, markDone ends the timed
 * states early, and updateState and refreshState tear down or write back when the screen goes
 * away.
 */
public class ActionScreen extends Chain {

    static final byte ST_CHARGE = 0;
    static final byte ST_TO_SUBMENU = 1;
    static final byte ST_TO_PSWORD = 2;
    static final byte ST_PRESS_START_PAUSE = 3;
    static final byte ST_CHALLENGE = 4;
    static final byte ST_DEBUG = 5;
    static final byte ST_TO_TOPLUS = 6;
    static final byte ST_LIVING = 7;
    static final byte ST_STARTING = 8;
    static final byte ST_INTERMEDIATE = 9;
    static final byte ST_WAIT_FOR_START = 10;
    public boolean waitingInput;
    /**
     * Key code replayed by onTick on every second tick while it is nonzero; zero means no key is
     * pending.
     */
    public int pendingKey;
    public int packId;
    public Context pack;
    public boolean finishOnTarget;
    public boolean stopRequested;
    /**
     * Compared against 20, 21, 23 and 24 in enterState to choose soft keys, the initial focus and
     * the preselected course.
     */
    public byte stateKind;
    /**
     * One of the ST_ constants; every switch in this class branches on it.
     */
    public byte state;
    /**
     * Shared by several states with different meanings. In ST_CHARGE it holds the course choice
     * shown on entry, and timerValue and rateValue hold the mission and vibration choices, so
     * refreshState can detect changes. In ST_TO_SUBMENU they are the scroll offset, the scroll
     * duration and the milliseconds per pixel. In ST_WAIT_FOR_START they are the elapsed time and
     * its limit. ST_TO_PSWORD uses targetValue alone as its elapsed-time counter.
     */
    public int targetValue;
    public int timerValue;
    public int rateValue;
    /**
     * Milliseconds since the credits-style scroll was set up in ST_TO_SUBMENU. It starts negative,
     * so scrolling begins late, and once it passes 10000 the app exits.
     */
    public int elapsed;
    /**
     * Counts ticks while a key is pending; it resets after each replay, so a held key fires on
     * every other tick.
     */
    public int keyRepeat;
    public Entity page;
    public Entity currentSprite;
    public Bone[] buttons;
    public Bone[] altButtons;
    public Sprite scrollText;
    public Node scrollWindow;
    public Node rightKey;
    public Node leftKey;
    public Counter pageCounter;
    public Node menuSprite;
    public GameScreen2 gameHost;
    public Shape soundHandle;
    public Shape soundGroup;

    /**
     * Every branch calls initContext with the same arguments. state is assigned before that call,
     * and only ST_INTERMEDIATE changes anything afterwards.
     */
    public ActionScreen(GameScreen2 host, byte kind, int arg, int mode) {
        state = (byte) mode;
        switch (mode) {
            case ST_CHARGE:
            case ST_PRESS_START_PAUSE:
            case ST_CHALLENGE:
            case ST_LIVING:
            case ST_STARTING:
                Skater.initContext(host, kind, arg, this);
                return;

            case ST_TO_SUBMENU:
            case ST_TO_PSWORD:
            case ST_DEBUG:
                Skater.initContext(host, kind, arg, this);
                return;

            case ST_INTERMEDIATE:
                Skater.initContext(host, kind, arg, this);
                // Only this state starts targetValue at -1; every other mode keeps the default 0.
                targetValue = -1;
                return;

            default:
                Skater.initContext(host, kind, arg, this);
                return;
        }
    }

    /**
     * Used for the timed states. target and finish are stored after initContext, so these
     * arguments override whatever it leaves in those fields. Example: with mode ST_WAIT_FOR_START
     * and target 3000, advance pops the slot once 3000 ms have built up in timerValue.
     */
    public ActionScreen(GameScreen2 host, byte kind, int arg, int target, boolean finish, int mode) {
        state = (byte) mode;
        Skater.initContext(host, kind, arg, this);
        finishOnTarget = finish;
        targetValue = target;
    }

    public void onHide(int id) {
    }

    public void onShow() { }

    /**
     * onTick polls this while menuSprite is null, and enterState runs only after it returns true.
     */
    public boolean isReady() {
        return Skater.isLoaded(pack);
    }

    public void enterState() {
        switch (state) {
            // The page has three option groups at children 0, 1 and 2, each with a list at child
            // 1. Their selections come from the world's mission, course and vibration choices, and
            // copies of those choices are kept in timerValue, targetValue and rateValue.
            case ST_CHARGE: {
                Skater.applyState(this);
                Node n = (Node) page;
                Skater world = gameHost.world;
                Node child = (Node) Skater.getNthChild(1, Skater.getChild(0, n));
                timerValue = world.missionChoice;
                Skater.refreshAt(timerValue, child);
                child = (Node) Skater.getNthChild(1, Skater.getChild(1, n));
                targetValue = world.courseChoice;
                // Only the first open of the six course entries stay active. For example, open = 3
                // enables entries 0 to 2 and disables 3 to 5.
                int open = Skater.openCourses(this);
                for(int i = 0; i<6; i++) {
                    Skater.setActive(i < open, Skater.getChild(i, child));
                }
                // Kind 21 selects the last open course instead of the stored choice (open 3 gives
                // index 2) and applies option 1 at once.
                if (stateKind == 21) {
                    Skater.refreshAt(open - 1, child);
                    Skater.applyOption(1, this);
                } else {
                    Skater.refreshAt(targetValue, child);
                }
                child = (Node) Skater.getNthChild(1, Skater.getChild(2, n));
                rateValue = world.vibration;
                Skater.refreshAt(rateValue, child);
                // Kinds 20 and 21 show resource 5 on the right key only, with item ids 76 and 18.
                // Any other kind shows resource 6 on the left key with id 1 and clears the right
                // key.
                if (stateKind == 20) {
                    Skater.showLeftKey(null, this);
                    leftKey.itemId = 0;
                    Skater.showRightKey((Bone) Skater.getResource(5, pack), this);
                    rightKey.itemId = 76;
                } else if (stateKind == 21) {
                    Skater.showLeftKey(null, this);
                    leftKey.itemId = 0;
                    Skater.showRightKey((Bone) Skater.getResource(5, pack), this);
                    rightKey.itemId = 18;
                } else {
                    Skater.showLeftKey((Bone) Skater.getResource(6, pack), this);
                    leftKey.itemId = 1;
                    Skater.showRightKey(null, this);
                    rightKey.itemId = 0;
                }
                Skater.resetOption(0, this);
                Skater.resetOption(1, this);
                Skater.resetOption(2, this);
                // Initial focus goes to the course group for kind 21 and to the first group
                // otherwise.
                if (stateKind == 21) {
                    Skater.refreshAt(1, n);
                } else {
                    Skater.refreshAt(0, n);
                }
                Skater.invalidate(n);
                return;
            }

            case ST_CHALLENGE: {
                Skater.applyState(this);
                Skater.updateSelection(this);
                return;
            }

            case ST_DEBUG:
            case ST_INTERMEDIATE: {
                Skater.applyState(this);
                return;
            }

            case ST_PRESS_START_PAUSE: {
                Skater.applyState(this);
                // Three glyph sprites sit at the even child indices 0, 2 and 4. kinds is the trick
                // count plus one, so glyphs below the count get frame 1. For example, two tricks
                // light glyphs 0 and 1 and leave glyph 2 dark.
                Node n = (Node) Skater.getNthChild(0, (Node) page);
                int kinds = Skater.countTricksOfKind(1, Skater.game.screen.world) + 1;
                for (int glyph = 0; glyph < 3; glyph++) {
                    if (glyph < kinds - 1) {
                        Skater.setFrame(1, (Sprite) Skater.getNthChild(2 * glyph, n));
                    } else {
                        Skater.setFrame(0, (Sprite) Skater.getNthChild(2 * glyph, n));
                    }
                }
                // A kind other than 23 or 24 passes null to showRightKey and leaves both item ids
                // unchanged; the left key is active and visible only for kind 24.
                Bone line = null;
                if (stateKind == 23) {
                    line = (Bone) Skater.getResource(8, pack);
                    rightKey.itemId = 18;
                    leftKey.itemId = 0;
                } else if (stateKind == 24) {
                    line = (Bone) Skater.getResource(9, pack);
                    rightKey.itemId = 6;
                    leftKey.itemId = 1;
                }
                Skater.showRightKey(line, this);
                Skater.setActive(stateKind == 24, leftKey);
                Skater.setVisible(stateKind == 24, leftKey);
                return;
            }

            case ST_LIVING: {
                Skater.applyState(this);
                Skater.setSelected(Skater.findIndex(gameHost.world.language, this), true, (Node) page);
                return;
            }

            case ST_STARTING: {
                Skater.applyState(this);
                // Builds a dotted number text from byte and short parts and compares it with the
                // app's MIDlet-Version property. A missing property counts as "NULL", and any
                // mismatch appends "-Error". The result then replaces the placeholder text inside
                // the sprite's template.
                Sprite versionSprite = (Sprite) Skater.getResource(4, pack);
                Bone placeholder = (Bone) Skater.getResource(5, pack);
                Bone template = versionSprite.text;
                Bone dot = new Bone(Skater.fromString("."));
                Bone number = new Bone((byte) 1);
                Skater.appendBytes(dot.data, number);
                Skater.appendBytes(new Bone((byte) 22).data, number);
                Skater.appendBytes(dot.data, number);
                Skater.appendBytes(new Bone((short) 54).data, number);
                Bone versionText = new Bone(number);
                Bone versionKey = Skater.fromString("MIDlet-Version");
                String version = "NULL";
                // If getAppProperty or the conversion throws NullPointerException, version keeps
                // the "NULL" value set above.
                try {
                    version = Skater.app.getAppProperty(Skater.toJavaString(versionKey));
                } catch(NullPointerException e) { }
                if (version == null) { version = "NULL"; }
                if (!Skater.equalNames(versionText, new Bone(Skater.fromString(version)))) {
                    Skater.appendBytes(Skater.fromString("-Error").data, versionText);
                }
                Bone text = new Bone();
                // Find the placeholder text inside the template
                byte[] haystack = template.data;
                byte[] needle = placeholder.data;
                int matched = 0;
                int at;
                // Both arrays are zero-terminated. An empty needle matches at 0, a failed search
                // leaves at at -1, and at each start byte equal to the needle's first byte the
                // do-while compares onward until the needle's terminator proves a match.
                search: {
                    if (needle[0] == 0) {
                        at = 0;
                    } else {
                        for (int start = 0; haystack[start] != 0; start++) {
                            if (haystack[start] == needle[0]) {
                                int pos = start;
                                do {
                                    if (needle[matched] == 0) {
                                        at = start;
                                        break search;
                                    }
                                } while (haystack[pos++] == needle[matched++]);
                                // A mismatch resets the needle index so the next start position
                                // compares from the needle's first byte.
                                matched = 0;
                            }
                        }
                        at = -1;
                    }
                }
                // Text before the placeholder is copied only when the placeholder is not at the
                // very start.
                if (at > 0) {
                    Bone head = Skater.substring(0, at, template);
                    Skater.append(head.data, 0, Skater.textLength(head.data), text);
                }
                Skater.appendBytes(versionText.data, text);
                // offset is the first byte after the placeholder. For example, in template "v X
                // ok" with placeholder "X" at 2, offset is 3 and " ok" is appended after the
                // version.
                int offset = at + Skater.textLength(placeholder.data);
                if (offset < Skater.textLength(template.data)) {
                    Skater.appendBytes(Skater.substring(offset, -1, template).data, text);
                }

                Skater.setText(text, versionSprite);

                return;
            }

            case ST_TO_SUBMENU: {
                Skater.setupScreen(this);
                Context loadedContext = Skater.loadPack(53, true, gameHost);
                scrollText = (Sprite) Skater.getResource(4, loadedContext);
                scrollWindow = (Node) Skater.getResource(3, loadedContext);
                // Lines are 14 px tall. For example, 20 lines give 280 px; with a 200 px window
                // freeSpace is 80, so rateValue = 6000 / 80 = 75 ms per pixel. When the text fits,
                // it is centred instead: height 100 in a 200 px window gives targetValue 50.
                int gaugeSize = scrollText.lineCount * 14;
                int freeSpace = gaugeSize - scrollWindow.height;
                // The scroll waits 2000 ms and then runs for 6000 ms, matching the elapsed > 0 and
                // elapsed <= timerValue checks in advance.
                elapsed = -2000;
                timerValue = 6000;
                if (freeSpace > 0) {
                    rateValue = timerValue / freeSpace;
                } else {
                    targetValue = -freeSpace / 2;
                }
                short[] size = Skater.makeSize(scrollText.width, (short) gaugeSize);
                Skater.resize(size[0], size[1], scrollText);
                Skater.setPosition(scrollText.originX, (short) targetValue, scrollText);
                return;
            }

            case ST_TO_PSWORD: {
                Skater.setupScreen(this);
                pageCounter = (Counter) Skater.getResource(3, pack);
                // The counter is attached to the screen clock but left stopped; updateState
                // detaches it again for this state.
                Skater.attach(pageCounter, Skater.game.screen.clock);
                pageCounter.running = false;
                return;
            }

            default:
                Skater.setupScreen(this);
        }
    }

    public void updateState() {
        switch (state) {
            case ST_TO_PSWORD: {
                Skater.detach(pageCounter, Skater.game.screen.clock);
                Skater.clearScreen(this);
                return;
            }

            case ST_CHALLENGE: {
                Skater.clearScreen(this);
                // Leaving the challenge screen requests a save unless the host command is 7;
                // onTick carries out the save.
                if (gameHost.command != 7) {
                    gameHost.world.saveDue = true;
                }
                return;
            }

            default:
                Skater.clearScreen(this);
        }
    }

    public boolean handleKey(int keyCode) {
        // In ST_CHARGE, keys 78, 79 and 80 apply and then reset options 0, 1 and 2. Every other
        // key, and every key in other states, goes to handleCommand.
        if (state == ST_CHARGE) {
            switch (keyCode) {
                case 78: {
                    Skater.applyOption(0, this);
                    Skater.resetOption(0, this);
                    return true;
                }
                case 79: {
                    Skater.applyOption(1, this);
                    Skater.resetOption(1, this);
                    return true;
                }
                case 80: {
                    Skater.applyOption(2, this);
                    Skater.resetOption(2, this);
                    return true;
                }
                default:
                    return Skater.handleCommand(keyCode, this);
            }
        }
        return Skater.handleCommand(keyCode, this);
    }

    public final void onTick(int ticks, int delta) {
        // Deltas that are negative or above 1000 ms are ignored, so a stalled or rewound clock
        // cannot jump the timed states forward.
        if (delta < 0) return;
        if (delta > 1000) return;
        // The save takes two ticks. The first marks the screen dirty, shows the curtain and sets
        // saving. The next performs the save, clears both flags and hides the curtain only when
        // menuSprite is set. Nothing else runs on either tick.
        if (gameHost.world.saveDue) {
            if (gameHost.world.saving) {
                Skater.saveGame(gameHost);
                gameHost.world.saveDue = false;
                if (menuSprite != null) {
                    Skater.showCurtain(false, gameHost);
                }
                gameHost.world.saving = false;
            } else {
                Skater.game.screen.dirty = true;
                Skater.showCurtain(true, gameHost);
                gameHost.world.saving = true;
            }
            return;
        }
        // pendingKey is not cleared here, so the key keeps repeating every second tick until
        // something else sets it to zero.
        if (pendingKey != 0) {
            keyRepeat = keyRepeat + 1;
            if (keyRepeat >= 2) {
                keyRepeat = 0;
                handleKey(pendingKey);
                return;
            }
        } else if (menuSprite != null) {
            advance(ticks, delta);
        } else {
            // Runs on every tick while menuSprite is null; once the pack is loaded it switches
            // page and calls enterState again each time.
            if (isReady()) {
                Skater.switchPage(this);
                enterState();
            }
        }
    }

    public final boolean handleInput(Entity source, int id, int arg) {
        // ST_LIVING is the language list; other states pass events straight to routeEvent. Its own
        // handling runs only for events routeEvent leaves unhandled.
        if (state == ST_LIVING) {
            boolean handled = Skater.routeEvent(source, id, arg, this);
            if (!handled) {
                if (id == -125) {
                    Node node = (Node) source;
                    // Event -125 with arg 0 from item 19 commits the selected entry. Categories 3,
                    // 4, 5, 7 and 8 are stored and marked as kept; any other falls back to 3,
                    // marked not kept. Then a save is requested and the slot is popped.
                    if (arg == 0 && node.itemId == 19) {
                        Node n = (Node) page;
                        n = (Node) Skater.getChild(n.selected, n);
                        byte category = (byte) Skater.toCategory(n.itemId);
                        Skater world = gameHost.world;
                        switch (category) {
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                                world.language = category;
                                world.languageKept = true;
                                break;
                            default:
                                world.language = 3;
                                world.languageKept = false;
                        }
                        gameHost.world.saveDue = true;
                        Skater.popSlot(gameHost);
                        handled = true;
                    }
                } else if (id == -128 && source instanceof Node
                        && Skater.isOfType(((Node) source).nodeType, (byte) 3) && arg == 1) {
                    Node leaf = (Node) source;
                    // Event -128 with arg 1 from a type-3 node swaps the soft key texts to the
                    // pair for that entry's index. For example, index 2 uses resources 9 and 10.
                    int language = Skater.findIndex(Skater.toCategory(leaf.itemId), this);
                    Bone rightText = (Bone) Skater.getResource(5+2*language, pack);
                    Bone leftText = (Bone) Skater.getResource(5+2*language + 1, pack);
                    Skater.showRightKey(rightText,this);
                    Skater.showLeftKey(leftText, this);
                    handled = true;
                }
            }
            return handled;

        } else {
            return Skater.routeEvent(source, id, arg, this);
        }
    }

    public void refreshState() {
        switch (state) {
            // Compares the choices captured on entry with the world's current ones. Any change
            // releases slot 45, and each changed field also releases its own slot (42 mission, 43
            // course, 44 vibration); a change of vibration alone releases 45 and 44.
            case ST_CHARGE: {
                final int mission = gameHost.world.missionChoice;
                final int course = gameHost.world.courseChoice;
                final int vibration = gameHost.world.vibration;
                if (timerValue != mission || targetValue != course || rateValue != vibration) {
                    Skater.releaseSlot(45, gameHost);
                }
                if (timerValue != mission) {
                    Skater.releaseSlot(42, gameHost);
                }
                if (targetValue != course) {
                    Skater.releaseSlot(43, gameHost);
                }
                if (rateValue != vibration) {
                    Skater.releaseSlot(44, gameHost);
                }
                Skater.restoreGame(this);
                return;
            }
            case ST_TO_SUBMENU:
            case ST_TO_TOPLUS:
                Skater.refreshItem(this);
                return;
            case ST_PRESS_START_PAUSE:
                Skater.restoreGame(this);
                return;
            case ST_CHALLENGE:
            case ST_DEBUG:
            case ST_LIVING:
            case ST_STARTING:
            case ST_INTERMEDIATE: {
                Skater.restoreGame(this);
                return;
            }
            default:
                Skater.refreshItem(this);
        }
    }

    public void advance(int ticks, int delta) {
        switch (state) {
            case ST_WAIT_FOR_START: {
                // Finishes when markDone has set stopRequested, which it does only if
                // finishOnTarget was set, or once the accumulated time reaches targetValue.
                timerValue += delta;
                if (stopRequested) {
                    Skater.popSlot(gameHost);
                } else if (timerValue >= targetValue) {
                    Skater.popSlot(gameHost);
                }
                break;
            }
            case ST_TO_SUBMENU: {
                elapsed += delta;
                // markDone sets elapsed to exactly 10000, so the next tick with a nonzero delta
                // passes this check and exits.
                if (elapsed > 10000) {
                    Skater.stopClip(0);
                    GameScreen2 screen = Skater.game.screen;
                    if (!screen.active) {
                        Chain next = screen.next;
                        if (next != null) {
                            Skater.sendEvent(next, -116, -1, next);
                        }
                        screen.active = true;
                    }
                    Skater.exitApp(Skater.app);
                    return;
                }
                // Scroll the text during the timed window
                if (rateValue > 0 && elapsed > 0) {
                    // targetValue drops by the elapsed milliseconds and is divided by the rate.
                    // Starting from 0 with rate 75, after 750 ms it is -750 and the text sits at
                    // -10 px.
                    if (elapsed <= timerValue) {
                        targetValue -= delta;
                        int offset = targetValue / rateValue;
                        Skater.setPosition(scrollText.originX, (short) offset, scrollText);
                    }
                }
                break;
            }
            case ST_TO_PSWORD: {
                targetValue += delta;
                // Pops after 9334 ms in total, or on the next tick after finishOnTarget is set by
                // the constructor or markDone.
                if (finishOnTarget || targetValue >= 9334) {
                    Skater.popSlot(gameHost);
                }
                break;
            }
        }
    }

    /**
     * Ends the timed states early; the actual pop or exit happens in the next advance call. Other
     * states ignore it.
     */
    public void markDone(int key) {
        switch (state) {
            case ST_WAIT_FOR_START: {
                if (finishOnTarget) {
                    stopRequested = true;
                }
                break;
            }
            case ST_TO_SUBMENU: {
                elapsed = 10000;
                break;
            }
            case ST_TO_PSWORD: {
                finishOnTarget = true;
                break;
            }

        }
    }

    public void loadSprites() {
        // isReady tests this pack, so it must be loaded before the screen can enter its state.
        pack = Skater.loadPack(packId, true, gameHost);
    }

}
