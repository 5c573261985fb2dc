/**
 * Runs the play screen: it binds HUD resources, parses the mission table, builds the track and
 * scene, steps the rider's simulation each frame, and drives the boost, bonus, message and title
 * displays. loadSprites sets resources and mapData, which enterState reads, so it has to run
 * first; enterState then parses the 24 missions and drops mapData. advance is the per-frame
 * driver: while the rider is reloading or the renderer has no viewport it rebuilds the box groups
 * and tile tables from the course packs, and otherwise it spends delta across the rider's motion
 * cases and checks for mission failure or completion. keyPressed and keyReleased write shared
 * fields such as pendingCommand, world.phase and rider.holding, which advance acts on, and render
 * draws only once the viewport exists.
 */
public final class PlayScene extends ActionScreen {

  public Bone combosUnit;
  public EventHandler popup;
  public Bone timesText;
  /**
   * Starts at -1 from the constructor; advance advances and checks missionInfoTimer only while
   * this is not -1.
   */
  public int popupId;
  public boolean dirty;
  public Skater world;
  public Bone areasUnit;
  public Sprite titleLabel;
  public Context mapData;
  public Node rightOverlay;
  public Counter badgeDelay;
  /**
   * While negative, advance adds each delta to it and returns before the run starts, and
   * keyPressed lets through only commands 23 and 6; it is set back to 0 once the rider is idle.
   */
  public int startDelay;
  public Counter boostTimer;
  public Node missionInfo;
  public Bone timesSpaced;
  public Bone separator;
  public Counter bonusTimer;
  public Node leftOverlay;
  public Counter missionInfoTimer;
  /**
   * Starts true and is set again whenever the rider is reloading at the end of advance; the
   * rebuild block in advance clears it after recreating the boxes, tiles and viewport.
   */
  public boolean rebuild;
  public Sprite messageLabel;
  /**
   * Countdown to the next visibility toggle of messageLabel; reset to 300 after each toggle while
   * messageBlinks remains positive.
   */
  public int messageBlinkDelay;
  /**
   * Crash state seen on the previous frame, so vibration fires only on the frame a crash begins
   * and not on every frame it lasts.
   */
  public boolean wasCrashed;
  public Node boostBanner;
  /**
   * Level currently written on levelLabel; advance compares it with rider.level to detect a change
   * and start the blink sequence.
   */
  public int levelShown;
  /**
   * Index into titles of the header now shown; advance recomputes a view from 0 to 5 and calls
   * setTitle only when it differs from this value.
   */
  public int titleIndex;
  public Node boostHint;
  public Sprite badge;
  public int spawnTimer;
  /**
   * Set while the crash message is blinking; it blocks a second crash message until the five
   * blinks finish.
   */
  public boolean crashShown;
  public Bone crashText;
  /**
   * Entries 0 to 2 come from resources 8 to 10, and entries 3 and 4 are texts[10] and texts[12];
   * entry 5 is never filled, so view 5 passes null to setTitle.
   */
  public Bone[] titles = new Bone[6];
  /**
   * Entries 0 to 5 are the tier messages selected against thresholds; entry 6 is the suffix
   * appended after the multiplier.
   */
  public Bone[] tierTexts = new Bone[7];
  /**
   * Time left before the message label may be replaced; every new message sets it to 500, and
   * crash blinking takes precedence over it.
   */
  public int labelDelay;
  public Bone pointsUnit;
  public Skater rider;
  public Counter boostHudTimer;
  public int stepTimer;
  public Node gauge;
  public Sprite levelLabel;
  public Counter energyFlash;
  public int levelBlinks;
  /**
   * Steering command held since the last key press (1 or 2 from keyPressed); advance repeats the
   * steer every frame until keyReleased sets it to 0.
   */
  public int pendingCommand;
  public boolean idle;
  public int levelBlinkDelay;
  public int resultTime;
  public Bone spaceText;
  public boolean ready;
  public int messageBlinks;
  /**
   * values[0] is the smallest multiplier that can earn a tier message, and the loop in advance
   * picks the highest tier from 5 down whose threshold the multiplier reaches.
   */
  public DataBlock thresholds;
  public MapScene renderer;
  // the controller and the screen's pack, as ActionScreen holds them (gameHost, pack)
  public GameScreen2 host;
  public Context resources;
  /**
   * Thirteen strings from pack 1, ids 131 to 143; advance indexes them with a bonus type and with
   * a mission step's param.
   */
  public Bone[] texts = new Bone[13];
  /**
   * Set to 90 during a rebuild; handleKey(90) clears it and gives focus back to this scene, and
   * starting a pending action also clears it.
   */
  public int pendingEvent;
  public GameScreen canvas;

  /**
   * Cancel is forwarded as command 5 only when no popup is open; while a popup exists the cancel
   * does nothing here.
   */
  public final void onCancel() {
    boolean busy;
    if (this.popup != null)
      busy = true;
    else
      busy = false;
    if (!busy)
      handleKey(5);
  }

  public final void enterState() {
    super.enterState();
    // titles is filled further down in this method, so on the first entry this passes the null set
    // by the constructor, and later entries use the array filled on the previous entry.
    Skater.setTitle(this.titles[this.titleIndex], this);
    Entity frame = this.page;
    Skater.setBounds(frame.originX, frame.originY, frame.width, frame.height, this);
    this.messageLabel = (Sprite) Skater.getResource(53, this.resources);
    this.levelLabel = (Sprite) Skater.getResource(54, this.resources);
    this.timesSpaced = (Bone) Skater.getResource(55, this.resources);
    this.titleLabel = (Sprite) Skater.getResource(4, this.resources);
    this.gauge = (Node) Skater.getResource(56, this.resources);
    this.boostHint = (Node) Skater.getResource(49, this.resources);
    this.boostHudTimer = (Counter) Skater.getResource(46, this.resources);
    this.energyFlash = (Counter) Skater.getResource(47, this.resources);
    this.boostTimer = (Counter) Skater.getResource(48, this.resources);
    this.boostBanner = (Node) Skater.getResource(50, this.resources);
    this.badgeDelay = (Counter) Skater.getResource(51, this.resources);
    this.bonusTimer = (Counter) Skater.getResource(52, this.resources);
    // Seeding levelShown from the rider keeps advance from treating the current level as a change
    // and blinking on the first frame.
    this.levelShown = this.rider.level;
    Skater.setText(new Bone(this.levelShown), this.levelLabel);
    // The strings for titles, tiers, track texts and mission hints all come from this pack rather
    // than from resources.
    Context pack = Skater.loadPack(1, true, host);
    for (int i = 0; i < 13; i++) {
      texts[i] = (Bone) Skater.getResource(131 + i, pack);
    }
    this.crashText = (Bone) Skater.getResource(144, pack);
    for (int i = 0; i < 3; i++) {
      this.titles[i] = (Bone) Skater.getResource(8 + i, this.resources);
    }
    this.titles[3] = texts[10];
    this.titles[4] = texts[12];
    this.separator = (Bone) Skater.getResource(63, this.resources);
    this.combosUnit = (Bone) Skater.getResource(64, this.resources);
    this.pointsUnit = (Bone) Skater.getResource(61, this.resources);
    this.areasUnit = (Bone) Skater.getResource(62, this.resources);
    MapScene scene = this.renderer;
    scene.playerSprite = (Sprite) Skater.getResource(82, this.resources);
    scene.cursorSprite = (Sprite) Skater.getResource(81, this.resources);
    this.leftOverlay = (Node) Skater.getResource(73, this.resources);
    this.rightOverlay = (Node) Skater.getResource(74, this.resources);
    // Both overlays start hidden each time the state is entered.
    Skater.setVisible(false, this.leftOverlay);
    Skater.setVisible(false, this.rightOverlay);
    this.thresholds = (DataBlock) Skater.getResource(65, this.resources);
    for (int i = 0; i < 7; i++) {
      this.tierTexts[i] = (Bone) Skater.getResource(156 + i, pack);
    }
    this.missionInfo = (Node) Skater.getResource(83, this.resources);
    this.badge = (Sprite) Skater.getResource(84, this.resources);
    // Each of the four label slots pairs text 12+i from the pack with sprite 42+i from resources,
    // so slot 2 takes text 14 and sprite 44.
    for (int i = 0; i < 4; i++) {
      LabelSlot slot = this.world.labelSlots[i];
      slot.text = (Bone) Skater.getResource(12 + i, pack);
      slot.sprite = (Sprite) Skater.getResource(42 + i, this.resources);
    }
    // Track text groups are filled only once per world; slotsLoaded keeps later entries from
    // reloading them.
    if (!this.world.slotsLoaded) {
      DataBlock ids = (DataBlock) Skater.getResource(1, mapData);
      DataBlock kinds = (DataBlock) Skater.getResource(2, mapData);
      int kindPos = 0;
      // Each of the six tracks takes four texts from each of three bases. For index 2 that gives
      // primary ids 25 to 28, secondary 50 to 53 and tertiary 75 to 78, plus title 94, subtitle
      // 101, info 108 and hint 115.
      for (int index = 0; index < 6; index++) {
        TextGroup group = this.world.tracks[index];
        group.value = ids.values[index];
        int primaryBase = 17 + 4 * index;
        int secondaryBase = 42 + 4 * index;
        int tertiaryBase = 67 + 4 * index;
        for (int k = 0; k < 4; k++) {
          group.primaryTexts[k] = (Bone) Skater.getResource(primaryBase + k, pack);
          group.secondaryTexts[k] = (Bone) Skater.getResource(secondaryBase + k, pack);
          group.tertiaryTexts[k] = (Bone) Skater.getResource(tertiaryBase + k, pack);
        }
        int number = index + 1;
        group.title = (Bone) Skater.getResource(91 + number, pack);
        group.subtitle = (Bone) Skater.getResource(98 + number, pack);
        group.info = (Bone) Skater.getResource(105 + number, pack);
        group.hint = (Bone) Skater.getResource(112 + number, pack);
        // kindPos walks the kinds table once per track. With kinds starting [1, 4, x, 2], track 0
        // reads position 0, track 1 reads position 1 and jumps to 3, and track 2 reads 2 from
        // position 3.
        int next = kindPos + 1;
        int kind = kinds.values[kindPos];
        // kind 4 takes an extra entry in the table
        if (kind == 4) {
          next++;
        }
        group.kind = kind;
        kindPos = next;
      }
      this.world.slotsLoaded = true;
    }
    // mapData is loaded in loadSprites under the same skipsMissions test, so the mission block
    // only runs when the table is present.
    if (!Skater.skipsMissions(this.world)) {
      DataBlock data = (DataBlock) Skater.getResource(0, mapData);
      int pos = 0;
      // Each of the 24 records holds count, param, amount and an autoComplete flag, then count
      // step records, then an ordered flag when one is needed, then one more value that is skipped
      // at the end.
      for (int index = 0; index < 24; index++) {
        Cell mission = world.missions[index];
        mission.count = data.values[pos++];
        mission.param = data.values[pos++];
        mission.amount = data.values[pos++];
        mission.autoComplete = data.values[pos++] != 0;
        int stepCount = mission.count;
        Cell[] steps = new Cell[stepCount];
        for (int s = 0; s < stepCount; s++) {
          steps[s] = new Cell(1);
        }
        mission.steps = steps;
        for (int s = 0; s < mission.count; s++) {
          Cell step = mission.steps[s];
          step.code = data.values[pos++];
          // Codes 8, 10 and 9 read no parameter: they become code 11 with params 101, 102 and 103.
          // Codes 11, 6, 17, 23, 24 and 25 read their param from the next table value.
          if (step.code == 8) {
            step.code = 11;
            step.param = 101;
          } else if (step.code == 10) {
            step.code = 11;
            step.param = 102;
          } else if (step.code == 9) {
            step.code = 11;
            step.param = 103;
          } else if (step.code == 11 || step.code == 6 || step.code == 17 || step.code == 23
              || step.code == 24 || step.code == 25) {
            step.param = data.values[pos++];
          }
          // Area steps (codes 6, 7 and 17) read a group, then an extra value for codes 6 and 7
          // only, then left, top, width and height for the step's own box.
          if (step.code == 6 || step.code == 7 || step.code == 17) {
            int group = data.values[pos++];
            int extra = 0;
            if (step.code == 6 || step.code == 7) {
              extra = data.values[pos++];
            }
            int left = data.values[pos];
            int top = data.values[pos + 1];
            int width = data.values[pos + 2];
            int height = data.values[pos + 3];
            pos += 4;
            step.area = new Box();
            Skater.initBox(1, left, top, width, height, false, group, extra, step.area);
          }
          // Codes 3, 4, 15, 23 and 24 carry an amount, which the progress label later shows as the
          // goal for types 3, 23 and 24.
          if (step.code == 3 || step.code == 4 || step.code == 15 || step.code == 23 || step.code == 24) {
            step.amount = data.values[pos++];
          }
          // After the main box, area steps list count more areas, each given as a group and extra
          // pair and built as a zero-sized box.
          if (step.code == 6 || step.code == 7 || step.code == 17) {
            step.count = data.values[pos++];
            if (step.count > 0) {
              int areaCount = step.count;
              Box[] areas = new Box[areaCount];
              for (int k = 0; k < areaCount; k++) {
                areas[k] = new Box();
              }
              step.areas = areas;
              for (int k = 0; k < step.count; k++) {
                int group = data.values[pos++];
                int extra = data.values[pos++];
                Skater.initBox(1, 0, 0, 0, 0, false, group, extra, step.areas[k]);
              }
            }
          }
          // A mission stays ordered only if none of its steps uses one of these codes; any such
          // step clears the flag.
          if (step.code == 3 || step.code == 4 || step.code == 6 || step.code == 7 || step.code == 13
              || step.code == 17 || step.code == 23 || step.code == 24 || step.code == 25) {
            mission.ordered = false;
          }
        }
        // The ordered flag takes a table value only if the mission is still ordered and has more
        // than one step. Single-step missions become unordered without using a value, so the
        // record length depends on this.
        if (mission.ordered) {
          if (mission.count > 1) {
            mission.ordered = data.values[pos++] != 0;
          } else {
            mission.ordered = false;
          }
        }
        // Skips the one trailing value that ends every mission record.
        pos++;
      }
      for (int index = 0; index < 24; index++) {
        Cell mission = world.missions[index];
        // Enabled missions of type 6 are marked with true before the active mission is handled.
        if (mission.enabled && Skater.isType(6, mission)) {
          Skater.markMission(true, mission);
        }
      }
      if (world.activeIndex != -1) {
        // Missions are stored four per stage, so stage 2 with activeIndex 1 selects mission 9; for
        // that one, type 6 is marked true and type 7 false before it is selected and applied.
        Cell mission = world.missions[world.stage * 4 + world.activeIndex];
        if (mission.enabled) {
          if (Skater.isType(6, mission)) {
            Skater.markMission(true, mission);
          } else if (Skater.isType(7, mission)) {
            Skater.markMission(false, mission);
          }
        }
        Skater.selectMission(world.activeIndex, world);
        Skater.applyMission(world);
      }
      // The map data pack is released once parsed, so the table is parsed again only after
      // loadSprites loads it again.
      Skater.unloadPack(20, host);
      mapData = null;
    }
    // A pending mission info popup is closed and then opened again so it appears on the freshly
    // entered screen.
    if (this.world.popupPending) {
      this.world.popupPending = false;
      Skater.closeMissionInfo(this);
      Skater.showMissionInfo(this);
    }
    // Entering while a boost is already running brings back the boost HUD straight away.
    if (this.world.boosting) {
      Skater.showBoostHud(this);
      Skater.startBoost(this);
    }
  }

  /**
   * delta is capped at 250 so that one late frame cannot move the rider through more than 250
   * units of time in a single step.
   */
  public final void advance(int time, int delta) {

    if (delta > 250)
      delta = 250;

    // When previousIndex is 1 the frame only sends command 4 and returns; setting it to 2 first
    // makes this happen once.
    if (this.world.previousIndex == 1) {
      this.world.previousIndex = 2;
      Skater.sendCommand((byte) 4, host);
      return;
    }

    // This block runs only when the track is built and the viewport exists; it unblocks the host
    // and returns early while a popup is open.
    if (!this.rider.reloading && this.renderer.viewport != null) {
      host.blocked = false;
      if (this.popup != null) {
        return;
      }
      Skater.invalidate(this);
      // A negative activeIndex means the run has not started: the title is cleared and canvas
      // presses are discarded until the start conditions are met.
      boolean started = this.world.activeIndex >= 0;
      if (!started) {
        this.world.resumed = false;
        Skater.setTitle(null, this);
        canvas.pressed = 0;
        // wait out the start delay before the run begins
        if (startDelay < 0) {
          startDelay += delta;
          return;
        }
        // After the start delay the run waits for the rider to be idle, then resets the player and
        // moves to state 0 with the selected target.
        if (!Skater.isIdle(rider)) {
          return;
        }
        startDelay = 0;
        Skater.resetPlayer(true, true, rider);
        this.world.target = this.world.selected;
        Skater.changeState(0, this);
      } else if (this.world.resumed && !this.world.paused) {
        this.world.resumed = false;
        Skater.changeState(1, this);
      }
    }

    if (this.rider.reloading || this.renderer.viewport == null) {
      if (rebuild) {
        // Focus moves to the current screen during the rebuild; the 90 stored in pendingEvent
        // matches the command handleKey uses to clear it and bring focus back.
        Skater.setFocus(Skater.app.current, Skater.app.current);
        pendingEvent = 90;
        MapScene scene = this.renderer;
        GameScreen2 main = Skater.app.current;
        Skater world = main.world;
        scene.viewport = null;
        scene.upperLayer = null;
        scene.lowerLayer = null;
        // A mapPack of 79 is treated as nothing loaded; any other map scene is released and its
        // pack unloaded before a new one is chosen.
        if (scene.mapPack != 79) {
          Skater.releaseScene(scene);
          Skater.unloadPack(scene.mapPack, main);
        }

        // Both pack ids come from the course number: course 0 gives coursePack 7 and mapPack 56,
        // so tilePack 47; course 5 gives mapPack 61, so tilePack 48; course 11 or higher gives
        // mapPack 67 or more and tilePack 80.
        int coursePack = world.course + 7;
        scene.mapPack = world.course + 56;
        int tilePack;
        switch (scene.mapPack) {
        case 56:
        case 57:
          tilePack = 47;
          break;
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
          tilePack = 48;
          break;
        default:
          tilePack = 80;
          break;
        }

        // Whichever of packs 47 and 48 is not used is unloaded; with tilePack 80 pack 47 is
        // unloaded and 48 stays.
        int otherPack;
        if (tilePack == 47)
          otherPack = 48;
        else
          otherPack = 47;
        Skater.unloadPack(otherPack, main);
        Context context = Skater.loadPack(coursePack, false, main);
        DataBlock layout = (DataBlock) Skater.getResource(1, context);

        // The player's box references are cleared before the groups are replaced, so it keeps no
        // reference into the old box arrays.
        if (world.player != null) {
          Skater player = world.player;
          player.boxes = null;
          player.boxCount = 0;
          player.boxIndex = 0;
          player.previousIndex = 0;
          player.box = null;
          player.previousBox = null;
        }
        if (world.boxGroups != null) {
          // posY still holds the old group count here; it is overwritten with the new count only
          // after the old groups are cleared.
          for (int i = 0; i < world.posY; i++) {
            world.boxGroups[i] = null;
          }
        }
        world.boxGroups = null;
        world.groupSizes = null;

        // read the track layout: groups of boxes with their flags and sizes
        int pos = 1;
        // Each group record is size, an extra entry count, the start x, then size plus extra flag
        // entries with their values.
        int groupCount = layout.values[0];
        world.posY = groupCount;
        world.groupSizes = new int[groupCount];
        world.boxGroups = new Box[groupCount][];
        for (int group = 0; group < groupCount; group++) {
          int size = layout.values[pos];
          world.groupSizes[group] = size;
          world.boxGroups[group] = new Box[size];
          // Entries carrying flag 0x400 only move baseY and place no box, so the table must have
          // exactly size entries without that flag to fill the size-length array.
          int total = size + layout.values[pos + 1];
          int placed = 0;
          int start = layout.values[pos + 2];
          pos += 3;
          // Each group starts its boxes at height 744, and every 0x400 entry raises that height
          // for the boxes after it.
          int baseY = 744;
          for (int n = 0; n < total; n++) {
            int flags = layout.values[pos++];
            int rise = 0;
            int length = 0;
            // An entry reads two values (length, then rise) only when it has flag 0x40 and none of
            // bits 0xc02, 0x1180 or 0xc; if any of those bits is set, it reads one value used as
            // both length and rise.
            if ((flags & 0xc02) == 0 && (flags & 0x1180) == 0 && (flags & 0xc) == 0) {
              if ((flags & 0x40) != 0) {
                length = layout.values[pos++];
                rise = layout.values[pos++];
              }
            } else {
              rise = length = layout.values[pos++];
            }

            // The flags then settle the shape. 0x200 forces rise 26810 and length 17873; 0x1000
            // and 0x802 give a flat box; 0xc sets rise to length*23844>>16, so length 65536 gives
            // 23844; 0x180 without 0x40 uses 37838, so 65536 gives 37838. A 0x400 entry keeps its
            // read value as rise with length 0.
            if ((flags & 0x200) != 0) {
              rise = 26810;
              length = 17873;
            } else if ((flags & 0x1000) != 0) {
              rise = 0;
            } else if ((flags & 0x802) != 0) {
              rise = 0;
            } else if ((flags & 0xc) != 0) {
              rise = (int) ((long) length * 23844 >> 16);
            } else if ((flags & 0x40) == 0) {
              if ((flags & 0x180) != 0) {
                rise = (int) ((long) length * 37838 >> 16);
              } else if ((flags & 0x400) != 0) {
                length = 0;
              }
            }

            // A placed box starts where the previous one ended: start grows by the length initBox
            // stored in that box.
            if ((flags & 0x400) != 0) {
              baseY += rise;
            } else {
              world.boxGroups[group][placed] = new Box();
              Skater.initBox(flags, start, baseY, length, rise, true, group, -1,
                  world.boxGroups[group][placed]);
              start += world.boxGroups[group][placed].length;
              placed++;
            }
          }
        }

        // When the player is reloading, the two values after the groups give the group to place it
        // in and a mark time, offset by 18350.
        if (world.player.reloading) {
          world.boxCount = layout.values[pos];
          world.markTime = layout.values[pos + 1] + 18350;
          world.current = world.boxCount;
          Skater.placePlayer(world.current, world.markTime, world.player);
        }

        // The player gets the box array and size of the current group; this needs world.current to
        // be a valid group index.
        Skater.setBoxes(world.boxGroups[world.current],
            world.groupSizes[world.current],
            world.player);

        // Clearing reloading lets the next frame pass the checks at the top of advance and run the
        // simulation again.
        world.player.reloading = false;

        int mapId = (Integer) Skater.getResource(0, context);
        scene.player.mapId = mapId;

        // The player's GameState is built only once: pack 45 supplies the root, shadow, scroller,
        // six parts each bound to a Bounds with id 7 and zero offset, and 27 poses from ids 15 to
        // 41.
        if (scene.player.root == null) {
          GameState state = scene.player;
          state.buffer = Skater.loadPack(45, false, Skater.app.current);
          state.root = (Node) Skater.getResource(0, state.buffer);
          Entity root = state.root;
          Skater.setBounds(root.originX, root.originY, root.width, root.height, state);
          Skater.setParent(state, root);
          state.shadow = (Sprite) Skater.getResource(8, state.buffer);
          Skater.setParent(state, state.shadow);
          state.scroller = (Counter) Skater.getResource(1, state.buffer);
          for (int i = 0; i < 6; i++) {
            Atlas sheet = (Atlas) Skater.getResource(2 + i, state.buffer);
            state.parts[i] = new Player2(state, sheet);
            state.properties[i] = (Bounds) Skater.getResource(9 + i, state.buffer);
            Bounds property = state.properties[i];
            property.owner = state.parts[i];
            property.id = 7;
            property.offsetX = 0;
            property.offsetY = 0;
          }
          for (int i = 0; i < 27; i++) {
            state.poses[i] = (short[]) Skater.getResource(15 + i, state.buffer);
          }
          state.scrollX = (short) (state.width / 2);
          Skater.scrollTo(0, 0, state);
          Skater.resetState(0, 0, state);
        }

        Skater.scrollTo(0, 0, scene.player);

        // read the chunk table: entity count per chunk
        DataBlock chunks = (DataBlock) Skater.getResource(2, context);
        // The chunk table's first value is the layer count, followed by one entity count per
        // layer.
        int chunkPos = 1;
        short chunkCount = (short) chunks.values[0];
        scene.layerCount = chunkCount;
        scene.tileCounts = new short[chunkCount];
        scene.tileLayout = new int[chunkCount][];
        scene.tileObjects = new Entity[chunkCount][];
        scene.tileFrames = new byte[chunkCount][];
        for (int i = 0; i < scene.layerCount; i++) {
          short size = (short) chunks.values[chunkPos++];
          scene.tileCounts[i] = size;
          if (size > 0) {
            // Types are packed four bits per entity, eight per int, so the word count is
            // (size*4+31)>>5; size 10 gives (40+31)>>5 = 2 words.
            scene.tileLayout[i] = new int[size * 4 + 31 >> 5];
            scene.tileObjects[i] = new Entity[size];
          } else {
            scene.tileLayout[i] = null;
            scene.tileObjects[i] = null;
          }
        }

        // The course pack has been fully read by now and is unloaded before the map pack is
        // loaded.
        Skater.unloadPack(coursePack, main);
        Context mapContext = Skater.loadPack(scene.mapPack, false, main);
        Node lower = (Node) Skater.getResource(0, mapContext);
        scene.mapSprites = (Counter) Skater.getResource(1, mapContext);
        // The scene starts frozen with one freeze tick.
        scene.frozen = true;
        scene.freezeTicks = 1;
        scene.lowerLayer = lower;
        Node hud = (Node) Skater.getResource(3, Skater.loadPack(54, false, main));
        scene.upperLayer = hud;

        // classify every entity of every chunk into a 4-bit type
        int entityIndex = 0;
        // entityIndex runs on across layers, so the lower layer's children are used in order,
        // count per layer.
        for (int layer = 0; layer < scene.layerCount; layer++) {
          short count = scene.tileCounts[layer];
          short typed = 0;
          for (int index = 0; index < count; index++) {
            Entity entity = Skater.getChild(entityIndex++, scene.lowerLayer);
            int t = 0;
            // Types: CELL sprites 0; NORMAL sprites 4 if their size is a whole number of frames,
            // else 6; BONE sprites 1 if their size is a whole number of pictures, else 3; type-1
            // nodes 5 or 2 by their first child's kind; anything else 0. typed counts the NORMAL,
            // BONE and type-1 node entries.
            if (entity instanceof Sprite && Skater.hasKind(((Sprite) entity).type, Sprite.CELL)) {
              t = 0;
            } else if (entity instanceof Sprite && Skater.hasKind(((Sprite) entity).type, Sprite.NORMAL)) {
              Sprite sprite = (Sprite) entity;
              Atlas atlas = sprite.model;
              if (sprite.width % Skater.frameWidth(0, atlas) == 0
                  && sprite.height % Skater.frameHeight(0, atlas) == 0) {
                t = 4;
              } else {
                t = 6;
              }
              typed++;
            } else if (entity instanceof Sprite && Skater.hasKind(((Sprite) entity).type, Sprite.BONE)) {
              Sprite sprite = (Sprite) entity;
              if (sprite.width % sprite.picture.width == 0 && sprite.height % sprite.picture.height == 0) {
                t = 1;
              } else {
                t = 3;
              }
              typed++;
            } else if (entity instanceof Node && Skater.isOfType(((Node) entity).nodeType, (byte) 1)) {
              Entity child = Skater.getChild(0, (Node) entity);
              if (child instanceof Sprite && Skater.hasKind(((Sprite) child).type, Sprite.NORMAL)) {
                t = 5;
              } else if (child instanceof Sprite && Skater.hasKind(((Sprite) child).type, Sprite.BONE)) {
                t = 2;
              }
              typed++;
            }

            // Index 10 goes in word 1 at shift 8: bits 8 to 11 are cleared first, then the type is
            // ORed in.
            int[] types = scene.tileLayout[layer];
            int word = index >> 3;
            int shift = (index & 7) << 2;
            types[word] = ~(15 << shift) & types[word];
            types[word] = t << shift | types[word];
            scene.tileObjects[layer][index] = entity;
          }

          if (typed > 0) {
            scene.tileFrames[layer] = new byte[typed];
          } else {
            scene.tileFrames[layer] = null;
          }

          // The second pass stores a frame count only for BONE sprites, taken directly or as the
          // first child of a type-1 node, in order into the layer's tileFrames.
          short slot = 0;
          for (int index = 0; index < count; index++) {
            Entity entity = scene.tileObjects[layer][index];
            if (entity instanceof Node && Skater.isOfType(((Node) entity).nodeType, (byte) 1)) {
              entity = Skater.getChild(0, (Node) entity);
            }
            if (entity instanceof Sprite && Skater.hasKind(((Sprite) entity).type, Sprite.BONE)) {
              Sprite sprite = (Sprite) entity;
              short frameWidth;
              if (entity instanceof Sprite && Skater.hasKind(((Sprite) entity).type, Sprite.NORMAL)) {
                frameWidth = Skater.frameWidth(0, sprite.model);
              } else {
                frameWidth = sprite.picture.width;
              }
              short spriteWidth = sprite.width;
              // The count rounds up: width 50 with frames 16 wide gives 3, and since 3*16 = 48 <
              // 50 it becomes 4.
              int frames = spriteWidth / frameWidth;
              if (frames * frameWidth < spriteWidth) {
                frames++;
              }
              byte[] widths = scene.tileFrames[layer];
              widths[slot++] = (byte) frames;
            }
          }
        }

        // Once viewport is set, render, keyPressed and the main branches of advance stop treating
        // the scene as missing.
        scene.viewport = new AudioConfig(scene.player, scene.upperLayer, scene.lowerLayer);
        Skater.setBounds(hud.originX, hud.originY, hud.width, hud.height, scene);

        // All 24 missions are registered with the new scene.
        for (int i = 0; i < 24; i++) {
          Skater.addMission(this.world.missions[i], this.renderer);
        }

        // When the world has a pending action and no popup is open, the view is reset and the
        // screen moves to the world's start state.
        boolean noAction = this.world.action == -1;
        if (!noAction) {
          if (this.popup == null) {
            pendingEvent = 0;
            this.world.resumed = false;
            this.ready = false;
            Skater.resetView(this);
            Skater.changeState(Skater.getStartState(this.world), this);
          }
        }

        Skater.invalidate(this);
        // The loading display is cleared unless the host world is holding.
        if (!host.world.holding)
          Skater.setLoading(false, host);

        rebuild = false;
        Skater.invalidate(this);
      }

      // While the scene is missing or reloading and no popup is open, the world timer is kept
      // stopped.
      if (this.popup == null) {
        this.world.timer.running = false;
      }
    }

    // Boost and charge are sampled before the simulation so the end of a boost and crossing 250
    // energy can be detected later in the frame.
    boolean wasBoosting = this.world.boosting;
    int wasCharged = this.world.energy >= 250 ? 1 : 0;
    int step = delta;

    // Each motion case spends part of remaining and leaves the rest, and the loop continues with
    // the leftover time, often under a new motion set by a jump, land or stop.
    if (!Skater.isFinished(world) && !world.reloading) {
      Skater player = world.player;
      int remaining = delta;
      while (remaining > 0 && !player.reloading) {
        switch (player.motion) {
        case 0:
        case 1: {
          // With course positive, time first drains course; course 30 with 50 available becomes
          // -20, so 20 units go to the next loop pass.
          int before = remaining;
          if (player.course > 0) {
            player.course -= before;
            if (player.course >= 0) {
              remaining = 0;
              break;
            }
            remaining = -player.course;
            break;
          }

          if (player.speedX != 0) {
            int dx = Skater.stepX(remaining, player);
            int limit = Skater.distanceToEdge(Skater.getTrackX(player), 1, player.boxIndex,
                player.boxes, player.boxCount);
            if (dx < 0)
              dx = -dx;
            // If the horizontal step would pass the edge of the box run, only the time to reach
            // the edge is used and sliding stops; the rest carries over.
            if (dx > limit) {
              remaining = Skater.timeForDistance(limit, player);
              Skater.stopSliding(player);
            }
          }

          // In stage 0 the phase counts down, and the rider jumps when it reaches zero unless the
          // jump key is still held.
          if (player.stage == 0) {
            player.phase -= remaining;
            if (player.phase <= 0 && !player.holding) {
              Skater.jump(player);
            }
          }

          if (player.spin != 0) {
            Skater.rotate(remaining, player);
          }

          if (Skater.isAirborne(player.trick)) {
            player.trickTime -= remaining;
            if (player.trickTime <= 0) {
              // Overshooting the trick shortens the step: 40 available with trickTime 15 leaves
              // -25, so remaining becomes 15; motion 1 lands with 4 and other motions with 3.
              remaining -= -player.trickTime;
              if (player.motion == 1) {
                Skater.land(4, player);
              } else {
                Skater.land(3, player);
              }
            }
          }

          int x = player.posX;
          int y = player.posY;
          player.posX = x + Skater.stepX(remaining, player);
          player.posY = y + Skater.stepY(remaining, player);
          Skater.moveFrom(x, y, player.track);

          player.elapsed += remaining;
          if (player.cooldown > 0) {
            player.cooldown -= remaining;
          }

          Skater.updatePose(player);
          Skater.animate(remaining, player);
          // remaining becomes the unused part of this pass, which the while loop hands to the next
          // one.
          remaining = before - remaining;
          break;
        }

        case 2: {
          int before = remaining;
          int traction = remaining;
          if (player.speedX != 0) {
            int dx = Skater.stepX(remaining, player);
            int limit = Skater.distanceToEdge(Skater.getTrackX(player), 1, player.boxIndex,
                player.boxes, player.boxCount);
            int distance;
            if (dx < 0)
              distance = -dx;
            else
              distance = dx;
            if (distance > limit) {
              traction = Skater.timeForDistance(limit, player);
              Skater.stopSliding(player);
            }
          }

          Skater.applyGravity(traction, player);
          int dy = Skater.stepY(traction, player);
          int moveY = dy;
          int gap = Skater.heightAt(player.posX, player.box) - player.posY;

          // Touchdown happens when current is negative and the vertical step would pass the
          // surface height gap; a negative gap cuts the step time to the moment of contact.
          if (player.current < 0 && dy < gap) {
            if (gap < 0) {
              traction = Skater.timeForFall(gap, player);
            }
            player.elapsed += traction;
            moveY = gap;
            Skater.touchDown(player);

            // Tricks 11 and 12 start a grind on the box landed on.
            if (player.trick == 11 || player.trick == 12) {
              Skater.grind(player.box, true, player);
            }

            // With no trick and target at or above threshold, the box flags decide the outcome:
            // 0x1c0 marks the track and crashes, 0x1a00 lands with 3, and otherwise the rider
            // rolls on with cooldown 417 and either performs action 1 or 6 or marks the track.
            if (player.trick == 0 && player.target >= player.threshold) {
              if (!Skater.isCrashed(player)) {
                if (player.pending) {
                  Skater.clearPending(player);
                  player.pending = false;
                }

                if ((player.box.flags & 0x1c0) != 0) {
                  Skater.markTrack(player.track);
                  Skater.crash(player);
                } else if ((player.box.flags & 0x1a00) != 0) {
                  Skater.land(3, player);
                } else {
                  player.cooldown = 417;
                  player.stage = 2;
                  player.motion = 0;
                  player.bounce = 0;
                  int action = player.action;
                  if (action != 1 && action != 6) {
                    Skater.markTrack(player.track);
                  } else {
                    Skater.performAction(player.action, player);
                  }
                }

                player.action = 0;
                player.combo = 0;
                Skater.resetTrick(player);
                player.showing = false;
              }
            } else if (Skater.isFlipped(player)) {
              Skater.land(4, player);
            } else {
              Skater.land(3, player);
            }

            player.threshold = 0;
            player.target = 0;
          } else {
            player.elapsed += traction;
            Skater.touchDown(player);
          }

          int x = player.posX;
          int y = player.posY;
          // A crashed rider keeps its position, though moveFrom and animation still run.
          if (!Skater.isCrashed(player)) {
            player.posX = x + Skater.stepX(traction, player);
            player.posY = y + moveY;
          }

          Skater.moveFrom(x, y, player.track);
          Skater.updatePose(player);
          Skater.animate(traction, player);
          remaining = before - traction;
          break;
        }

        case 3:
        case 4: {
          int before = remaining;
          // The rider is blocked on a 0x1c0 box with no neighbour on either side; it is below when
          // at or under the box top. Either one skips to the respawn handling.
          boolean blocked = (player.box.flags & 0x1c0) != 0
              && !Skater.hasNeighbor(false, true, player.track)
              && !Skater.hasNeighbor(true, true, player.track);
          int traction = before;
          boolean below = player.posY <= Skater.getTop(player.box);

          if (!below && !blocked) {
            // Rising: gravity applies and the step is cut at the box edge; if the fall reaches the
            // surface gap, time is cut to the contact time and the rider stops exactly at the
            // surface.
            if (Skater.getVerticalSpeed(player) > 0) {
              Skater.applyGravity(before, player);
              if (player.speedX != 0) {
                int dx = Skater.stepX(before, player);
                int limit = Skater.distanceToEdge(Skater.getTrackX(player), 1, player.boxIndex,
                    player.boxes, player.boxCount);
                if (dx < 0)
                  dx = -dx;
                if (dx >= limit) {
                  traction = Skater.timeForDistance(limit, player);
                }
              }
              int dy;
              int fall = dy = Skater.stepY(traction, player);
              int gap = Skater.heightAt(player.posX, player.box) - player.posY;
              if (fall <= gap) {
                player.elapsed = (traction = Skater.timeForFall(gap, player)) + player.elapsed;
                dy = gap;
              } else {
                player.elapsed += traction;
              }
              player.posY += dy;
            } else {
              // Not rising: the trick is reset and only the horizontal move happens, still cut at
              // the box edge.
              Skater.resetTrick(player);
              int dx = Skater.stepX(before, player);
              int limit = Skater.distanceToEdge(Skater.getTrackX(player), 1, player.boxIndex,
                  player.boxes, player.boxCount);
              if (dx < 0)
                dx = -dx;
              if (dx >= limit) {
                traction = Skater.timeForDistance(limit, player);
              }
            }
            player.posX += Skater.stepX(traction, player);
            player.elapsed += traction;
            Skater.updatePose(player);
            Skater.animate(traction, player);
            remaining = before - traction;
            break;
          }

          // Blocked or below: time passes without movement; the first pass sets a respawn time
          // 1500 ahead of elapsed, and a later pass at or past it runs the respawn.
          player.elapsed += before;

          if (player.respawnTime == 0) {
            player.respawnTime = player.elapsed + 250 + 1250;
          } else if (player.elapsed >= player.respawnTime) {
            player.respawnTime = 0;

            // search outwards for a box the player can respawn on
            int offset = 0;
            int side = 0;
            int tries = 0;
            boolean found = false;
            int x = player.posX;
            // The search starts in group findGroup(9, 0) at the box under the current track x.
            int groupIndex = Skater.findGroup(9, 0, player);
            Box[] groupBoxes = player.track.boxGroups[groupIndex];
            Box[] boxes = groupBoxes;
            int groupCount = player.track.groupSizes[groupIndex];
            int boxCount = groupCount;
            int index = Skater.findBox(Skater.getTrackX(player), groupBoxes, groupCount);
            Box box = groupBoxes[index];
            if (Skater.canRespawn(player, 0, box)) {
              found = true;
            }

            // Up to 30 rings, each 52429 further out: 52429, then 104858. Each ring tries eight
            // directions from player.groupSizes; codes 0, 4 and 5 look left, 1, 6 and 7 right, and
            // others keep x. side grows by 32768 per ring.
            while (tries < 30 && !found) {
              tries++;
              int distance = offset + 52429;
              offset = distance;
              for (int dir = 0; dir < 8; dir++) {
                int direction = player.groupSizes[dir];
                int px = player.posX;
                int nx;
                switch (direction) {
                case 0:
                case 4:
                case 5:
                  nx = px - distance;
                  break;
                case 1:
                case 6:
                case 7:
                  nx = px + distance;
                  break;
                default:
                  nx = px;
                  break;
                }
                x = nx;
                int candidateGroup = Skater.findGroup(player.groupSizes[dir], tries, player);
                groupIndex = candidateGroup;
                if (candidateGroup != -1) {
                  Box[] candidates = player.track.boxGroups[candidateGroup];
                  boxes = candidates;
                  int candidateCount = player.track.groupSizes[candidateGroup];
                  boxCount = candidateCount;
                  index = Skater.findBox(Skater.toTrackX(nx, player), candidates, candidateCount);
                  if (index != -1) {
                    box = candidates[index];
                    if (Skater.canRespawn(player, side, box)) {
                      found = true;
                      break;
                    }
                  }
                }
              }
              side += 32768;
            }

            // If no box is found, the rider goes back to its home group at homeX.
            if (!found) {
              groupIndex = player.homeGroup;
              int homeX = x = Skater.toTrackX(player.homeX, player);
              Box[] candidates = player.track.boxGroups[groupIndex];
              boxes = candidates;
              index = Skater.findBox(homeX, candidates, boxCount = player.track.groupSizes[groupIndex]);
              box = candidates[index];
            }

            // The old box and index are kept as previous before the new box becomes current, and
            // the track's current group follows the chosen one.
            player.previousIndex = player.boxIndex;
            player.boxIndex = index;
            player.previousBox = player.box;
            player.box = box;
            player.boxes = boxes;
            player.boxCount = boxCount;
            player.track.current = groupIndex;

            Box target = box;
            int newX = x;
            int fromStart = x - box.start;
            // keep the respawn point away from both ends of the box
            if (Skater.getEnd(box) - x < 131072) {
              newX = Skater.getEnd(target) - 131072;
            } else if (fromStart < 32768) {
              newX = target.start + 32768;
            }
            player.posX = newX;
            player.posY = Skater.heightAt(player.posX, player.box);

            // On respawn an ordered mission not yet started is restarted; an autoComplete mission
            // stops and is set won or lost by whether its param is a win code.
            Cell mission = Skater.getCurrentMission(player.track);
            if (mission != null) {
              if (mission.ordered && !mission.started) {
                mission.completed = false;
                Skater.startMission(mission);
              }
              if (mission.autoComplete) {
                mission.completed = false;
                mission.started = false;
                if (Skater.isWinCode(mission.param)) {
                  mission.won = true;
                } else {
                  mission.lost = true;
                }
              }
            }

            Skater.setPose(0, player);
            // Motion 5 only accrues elapsed time in case 5; the rider leaves it through pushOff
            // from the jump keys in keyPressed.
            player.motion = 5;
            player.bounce = 0;
            player.bonusType = 0;
            player.bonusLevel = 0;
            player.bonusCount = 0;
            player.markTime = 0;
            Skater.clearEffects(player);
            player.lockTime = 0;
            player.trick = 0;
            player.lastTrick = -1;
            player.speedX = 0;
            player.current = 0;
            player.showing = false;
            player.combo = 0;
          }
          Skater.animate(before, player);
          remaining = 0;
          break;
        }

        case 5:
          player.elapsed += remaining;
          remaining = 0;
          break;

        default:
          break;
        }

        // A pending bonus is awarded only with no trick, motion 0 or 5, and elapsed at or past
        // markTime.
        if (player.bonusCount > 0 && player.trick == 0
            && (player.motion == 0 || player.motion == 5)
            && player.elapsed >= player.markTime) {
          Skater.awardBonus(player);
        }
      }

      // The boost drains by the full frame delta; energy falls in proportion, so boostEnergy 400
      // over duration 5600 with count 2800 gives energy 200. Below zero, energy is set to 0 and
      // event 21 is posted.
      if (world.boosting) {
        world.count -= step;
        if (world.count < 0) {
          world.energy = 0;
          Skater.endBoost(world);
          Skater.postEvent(null, 0, 0, 21, -1, world);
        } else {
          world.energy = world.boostEnergy * world.count / world.boostDuration;
        }
      }

      // world.trick counts down only in motion 2, at half rate during a boost.
      if (world.trick > 0 && world.motion == 2) {
        if (world.boosting) {
          world.trick -= step / 2;
        } else {
          world.trick -= step;
        }
      }

      // In a type-25 mission, timeLeft counts down and, once negative, flags a hint and restarts
      // at 7000.
      Cell timed = Skater.getCurrentMission(world);
      if (timed != null && Skater.isType(25, timed)) {
        world.timeLeft -= step;
        if (world.timeLeft < 0) {
          world.hintDue = true;
          if (world.hintDue) {
            world.timeLeft = 7000;
          }
        }
      }
    }

    if (!Skater.isStopped(this.world.timer)) {
      energyBlink: {
        // During a boost the energy flash is held at zero but kept running.
        if (this.world.boosting) {
          if (energyFlash.value != 0) {
            energyFlash.running = false;
            energyFlash.value = 0;
            energyFlash.advance(0, 0);
            energyFlash.running = true;
          }
        } else if (Skater.isStopped(energyFlash)) {
          if (wasCharged == 0) {
            if (this.world.energy >= 250) {
              energyFlash.running = false;
              energyFlash.value = 0;
              energyFlash.advance(0, 0);
              break energyBlink;
            }
          }
          if (this.world.energy >= 500) {
            energyFlash.running = false;
            energyFlash.value = 0;
            energyFlash.advance(0, 0);
          }
        } else {
          // A running flash advances; below full energy it is held at 998 and kept running.
          energyFlash.advance(time, delta);
          boolean full = this.world.energy >= 500;
          if (!full && energyFlash.value >= 998) {
            energyFlash.value = 998;
            energyFlash.advance(0, 0);
            energyFlash.running = true;
          }
        }
      }

      // The gauge width scales energy to 147: 250 gives 73 and 500 gives 147; it is resized only
      // when it changes.
      short s = (short) (this.world.energy * 147 / 500);
      if (this.gauge.width != s) {
        Skater.setSize(s, this.gauge.height, this.gauge);
      }

      // Phase 1 (set by the boost key) counts the HUD timer up to 500, then shows the HUD and
      // moves to 2; phase 2 advances the boost timer; phase 3 (set when the boost ends) counts
      // down to 0, hides the HUD and returns to 0.
      int phase = this.world.phase;
      if (phase == 1) {
        boostHudTimer.advance(time, delta);
        if (boostHudTimer.value >= 500) {
          Skater.showBoostHud(this);
          Skater.startBoost(this);
          this.world.phase = 2;
        }
        Skater.invalidate(this.renderer);
      } else if (phase == 3) {
        boostHudTimer.advance(time, delta);
        if (boostHudTimer.value <= 0) {
          Skater.hideBoostHud(this);
          this.world.phase = 0;
        }
        Skater.invalidate(this.renderer);
      } else if (phase == 2) {
        boostTimer.advance(time, delta);
      }
    }

    // On the frame a boost ends the boost timer is reset, the boost is left, and phase 3 starts
    // the HUD fade.
    if (wasBoosting && !this.world.boosting) {
      boostTimer.running = false;
      boostTimer.advance(0, 0);
      boostTimer.running = true;
      Skater.leaveBoost(this);
      this.world.phase = 3;
    }

    if (!this.rider.reloading && this.renderer.viewport != null && this.world.activeIndex >= 0
        && !Skater.isFinished(this.world)) {
      if (this.popup == null) {
        Cell mission = Skater.getCurrentMission(this.world);
        if (mission.amount > 0) {
          Skater.showCounter(false, this);
        }

        // resetHud clears the rider's effects, hides both scene sprites, restarts the world timer
        // and resets the badge delay to zero.
        if (this.world.resetHud) {
          this.world.resetHud = false;
          Skater.clearEffects(this.world.player);
          Skater.setVisible(false, this.renderer.cursorSprite);
          Skater.setVisible(false, this.renderer.playerSprite);
          this.world.timer.running = true;
          badgeDelay.running = false;
          badgeDelay.value = 0;
          badgeDelay.advance(0, 0);
        }

        if (this.world.hintDue) {
          this.world.hintDue = false;
          if (this.world.hintDue) {
            this.world.timeLeft = 7000;
          }
          // The hint shows the text of the first step not yet completed, indexed by that step's
          // param.
          Cell current = Skater.getCurrentMission(this.world);
          if (current != null) {
            int count = current.count;
            for (int u = 0; u < count; u++) {
              Cell missionStep = current.steps[u];
              if (!missionStep.completed) {
                Skater.showMessage(2, texts[missionStep.param], null, this);
                break;
              }
            }
          }
        }

        if (!Skater.isFinished(this.world)) {
          // Failure stops the rider and moves to state 5. On completion, missions of types 13, 14
          // and 17 to 22 without a win code wait 1200 after resultTime is first set.
          if (Skater.isFailed(this.world)) {
            Skater.clearMessages(this);
            Skater.stopPlayer(rider);
            Skater.setStopped(true, rider);
            rider.pendingAnim = -1;
            Skater.changeState(5, this);
          } else if (Skater.isComplete(this.world)) {
            boolean delayed;
            if (Skater.isWinCode(mission.param)) {
              delayed = false;
            } else if (!Skater.isType(14, mission) && !Skater.isType(13, mission)
                && !Skater.isType(22, mission) && !Skater.isType(17, mission)
                && !Skater.isType(18, mission) && !Skater.isType(19, mission)
                && !Skater.isType(20, mission)) {
              delayed = false;
            } else {
              delayed = true;
            }

            if (delayed && this.resultTime == 0) {
              resultTime = time + 1200;
            } else if (this.resultTime <= time
                && (Skater.isWinCode(mission.param) || Skater.isIdle(rider) && rider.trick == 0)) {
              this.world.finished = true;
              if (this.world.resultShown) {
                this.world.resultShown = false;
                Skater.endBoost(this.world);
                Skater.clearMessages(this);
                rider.pendingAnim = -1;
                resultTime = 0;
                Skater.showResult(false, this);
                this.world.pending = true;
                Skater.changeState(6, this);
              } else {
                GameState state = this.renderer.player;
                boolean busy = state.mode == 15 || state.mode == 25;
                if (!busy) {
                  Skater.stopPlayer(rider);
                  this.world.resultShown = true;
                  this.world.resetHud = true;
                  Skater.showResult(true, this);
                }
              }
            }
          }
        }

        // A queued mission is registered once and cleared; the current mission is registered on
        // every frame this block runs.
        Cell queued = this.world.queuedMission;
        if (queued != null) {
          this.world.queuedMission = null;
          Skater.addMission(queued, this.renderer);
        }
        if (mission != null) {
          Skater.addMission(mission, this.renderer);
        }
      }
    }

    if (!this.rider.reloading && this.renderer.viewport != null && this.world.activeIndex >= 0
        && !Skater.isFinished(this.world)) {
      if (this.popup == null) {
        // A pending animation shows only when not boosting, but is consumed either way; the frame
        // after, showing is cleared and messages are removed.
        if (rider.pendingAnim != -1) {
          if (!this.world.boosting) {
            this.world.showing = true;
            this.world.resetHud = true;
            Skater.showAnimation(true, this);
          }
          rider.pendingAnim = -1;
        } else if (this.world.showing) {
          this.world.showing = false;
          Skater.clearMessages(this);
          Skater.showAnimation(false, this);
        }
      }
    }

    // At 100 the badge delay shows the bonus if the bonus timer is stopped; at 250 it is held at
    // 250 and kept running.
    if (!Skater.isStopped(this.badgeDelay)) {
      this.badgeDelay.advance(time, delta);
      if (this.badgeDelay.value >= 100) {
        if (Skater.isStopped(this.bonusTimer)) {
          Skater.showBonus(this);
        }
        if (this.badgeDelay.value >= 250) {
          this.badgeDelay.running = false;
          this.badgeDelay.value = 250;
          this.badgeDelay.advance(0, 0);
          this.badgeDelay.running = true;
        }
      }
    }

    // A running bonus timer hides the bonus once it reaches 2000.
    if (!Skater.isStopped(this.bonusTimer)) {
      this.bonusTimer.advance(time, delta);
      if (this.bonusTimer.value >= 2000) {
        Skater.hideBonus(this);
      }
    }

    // Mission info closes itself 2100 after its timer starts.
    if (popupId != -1 && !Skater.isStopped(this.missionInfoTimer)) {
      this.missionInfoTimer.advance(time, delta);
      int value = this.missionInfoTimer.value;
      if (value >= 2100) {
        Skater.closeMissionInfo(this);
      }
    }

    // Held steering repeats each frame for commands 1 and 9 (true) and 2 and 15 (false), but not
    // while lockTime is positive.
    if (this.pendingCommand != 0) {
      switch (this.pendingCommand) {
      case 1:
      case 9: {
        boolean locked = rider.lockTime > 0;
        if (!locked)
          Skater.steer(true, this);
        break;
      }
      case 2:
      case 15: {
        boolean locked = rider.lockTime > 0;
        if (!locked)
          Skater.steer(false, this);
        break;
      }
      default:
        break;
      }
    }

    this.renderer.update(time, delta);
    if (Skater.isCrashed(rider)) {
      // Vibration lasts 1000 and fires only on the first crashed frame, and only if vibration is
      // switched on.
      if (!this.wasCrashed && Skater.isVibrationOn()) {
        Skater.vibrate(1000, host.device);
      }
      this.wasCrashed = true;
    } else {
      this.wasCrashed = false;
    }

    int points = rider.points;
    int bonusType = rider.bonusType;
    int bonusLevel = rider.bonusLevel;
    Sprite label = this.messageLabel;
    int level = rider.level;

    // blink the level label a few times when the level changes
    if (this.levelBlinks > 0) {
      this.levelBlinkDelay -= delta;
      if (this.levelBlinkDelay <= 0) {
        boolean show = !levelLabel.visible;
        Skater.setVisible(show, levelLabel);
        this.levelBlinks--;
        if (this.levelBlinks > 0)
          this.levelBlinkDelay = 300;
      }
    } else if (level != this.levelShown) {
      this.levelShown = level;
      this.levelBlinkDelay = 300;
      this.levelBlinks = 6;
      Skater.setText(new Bone(this.levelShown), levelLabel);
      Skater.setVisible(true, levelLabel);
    }

    // The crash text starts visible and toggles five times, so it ends hidden; crashShown is then
    // cleared.
    if (this.messageBlinks > 0) {
      this.messageBlinkDelay -= delta;
      if (this.messageBlinkDelay <= 0) {
        boolean show = !label.visible;
        Skater.setVisible(show, label);
        this.messageBlinks--;
        if (this.messageBlinks > 0) {
          this.messageBlinkDelay = 300;
        } else {
          this.crashShown = false;
        }
      }
    } else if (!this.crashShown && Skater.isCrashed(rider)) {
      this.crashShown = true;
      this.messageBlinkDelay = 300;
      this.messageBlinks = 5;
      Skater.setText(crashText, label);
      Skater.setVisible(true, label);
      this.labelDelay = 500;
    } else {
      // When labelDelay runs out, the label shows the first case that applies: points, then bonus,
      // then mission progress, then the course title.
      this.labelDelay -= delta;
      if (this.labelDelay <= 0) {
        if (points > 0) {
          // The total is capped at 999999; points 120 with count 3 gives 360, shown with the
          // multiplier 3. Points, count and bonusType are reset once shown.
          int multiplier = rider.count;
          int total = points * multiplier;
          if (total > 999999)
            total = 999999;
          rider.points = 0;
          rider.count = 0;
          rider.bonusType = 0;

          Bone times = new Bone(multiplier);
          Skater.setText(new Bone(Skater.concat(Skater.concat(new Bone(total).data, this.timesSpaced).data, times)), label);
          Skater.setVisible(true, label);
          this.labelDelay = 500;

          if (multiplier >= thresholds.values[0]) {
            int tier = -1;
            int chance;
            // The roll chance rises from 20 at multiplier 2 or less to 100 at 16 or more;
            // multiplier 9 gives (9-2)*80/14+20 = 60.
            if (multiplier <= 2) {
              chance = 20;
            } else if (multiplier >= 16) {
              chance = 100;
            } else {
              chance = (multiplier - 2) * 80 / 14 + 20;
            }

            // higher multipliers are more likely to earn a tier message
            if (Skater.random((short) 1, (short) 100) <= chance) {
              // Since multiplier is at least thresholds.values[0], a successful roll always ends
              // at a tier of 0 or more; a failed roll leaves tier at -1 and no message.
              for (tier = 5; tier >= 0 && multiplier < thresholds.values[tier]; tier--) {
              }
            }

            if (tier >= 0) {
              // The tier text is the message, and the detail is the multiplier with tierTexts[6]
              // appended.
              Bone message = new Bone(tierTexts[tier]);
              Bone detail = new Bone(multiplier);
              Skater.appendBytes(new Bone(tierTexts[6]).data, detail);
              Skater.showMessage(0, message, detail, this);
            }
          }
        } else if (rider.bonusCount > 0 && bonusType != 0) {
          // The bonus line is shown only if getBonusValue returns a positive value, and combines
          // count, timesText, level, a space and the bonus type's text.
          if (Skater.getBonusValue(bonusType, 0, rider) > 0) {
            int count = rider.bonusCount;
            Bone kindText = Skater.concat(spaceText.data, texts[bonusType]);
            Bone levelText = Skater.concat(new Bone(bonusLevel).data, kindText);
            Bone timesLine = Skater.concat(timesText.data, levelText);
            Skater.setText(new Bone(Skater.concat(new Bone(count).data, timesLine)), label);
            Skater.setVisible(true, label);
            this.labelDelay = 500;
          }
        } else {
          Cell mission = Skater.getCurrentMission(this.world);
          // Progress shows for types 3, 23 and 24 always, and for types 6, 7, 17 and 25 only when
          // the mission has more than one step.
          if (mission != null && (Skater.isType(3, mission) || Skater.isType(23, mission)
              || Skater.isType(24, mission)
              || mission.count > 1 && (Skater.isType(6, mission) || Skater.isType(7, mission)
                  || Skater.isType(17, mission) || Skater.isType(25, mission)))) {
            Cell stepMission = Skater.getCurrentMission(this.world);
            int done;
            // Done is the code for types 3 and 23, countFor(code) for 24, and the step total for
            // 6, 7, 17 and 25.
            if (!Skater.isType(3, stepMission) && !Skater.isType(23, stepMission)) {
              if (Skater.isType(24, stepMission)) {
                done = Skater.countFor(stepMission.code);
              } else if (!Skater.isType(6, stepMission) && !Skater.isType(7, stepMission)
                  && !Skater.isType(17, stepMission) && !Skater.isType(25, stepMission)) {
                done = 0;
              } else {
                done = Skater.getStepTotal(stepMission);
              }
            } else {
              done = stepMission.code;
            }

            Bone doneText = new Bone(done);
            Bone doneOf = Skater.concat(this.separator.data, doneText);

            Cell goalMission = Skater.getCurrentMission(this.world);
            int goal;
            // Goal is the first step's amount for types 3, 23 and 24, and the step count for 6, 7,
            // 17 and 25.
            if (!Skater.isType(3, goalMission) && !Skater.isType(23, goalMission) && !Skater.isType(24, goalMission)) {
              if (!Skater.isType(6, goalMission) && !Skater.isType(7, goalMission)
                  && !Skater.isType(17, goalMission) && !Skater.isType(25, goalMission)) {
                goal = 0;
              } else {
                goal = goalMission.count;
              }
            } else {
              goal = goalMission.steps[0].amount;
            }

            Bone line = new Bone(Skater.concat(new Bone(goal).data, doneOf));

            Cell unitMission = Skater.getCurrentMission(this.world);
            // The unit text is combos for type 3, areas for type 6, and points for all others.
            if (Skater.isType(3, unitMission)) {
              line = Skater.concat(combosUnit.data, line);
            } else if (Skater.isType(6, unitMission)) {
              line = Skater.concat(areasUnit.data, line);
            } else {
              line = Skater.concat(pointsUnit.data, line);
            }

            Skater.setText(line, label);
            Skater.setVisible(true, label);
            this.labelDelay = 500;
          } else {
            Skater.setText(this.world.tracks[this.world.course].title, label);
            Skater.setVisible(true, label);
            this.labelDelay = 500;
          }
        }
      }
    }

    // A reloading rider sets rebuild so the next frame recreates the track, and shows the loading
    // display meanwhile.
    if (rider.reloading) {
      rebuild = true;
      Skater.setLoading(true, host);
    }

    if (host.world.activeIndex >= 0) {
      if (host.world.resumed)
        return;
      if (popup != null)
        return;

      // View: world motion 1 gives 2; rider motion 2 gives 3; motion 0 or 1 without reloading
      // gives 1; motion 5 gives 0; anything else stays 5, whose title is null.
      int view = 5;
      if (this.world.motion == 1) {
        view = 2;
      } else {
        int motion = rider.motion;
        if (motion == 2) {
          view = 3;
        } else if (motion != 0 && motion != 1 || rider.reloading) {
          if (motion == 5)
            view = 0;
        } else {
          view = 1;
        }
      }

      if (view != titleIndex) {
        titleIndex = view;
        Skater.setTitle(titles[titleIndex], this);
      }
    }
  }

  public final void keyPressed(int command) {
    boolean busy = popup != null;
    // Input is ignored while a popup is open, the world timer is stopped or the rider is spinning.
    if (!busy && !Skater.isStopped(this.world.timer) && rider.spin == 0) {
      if (renderer.viewport == null)
        return;
      boolean started = this.world.activeIndex >= 0;
      // Before the run starts and during the start delay, only commands 23 and 6 pass this check.
      if (!started && startDelay < 0 && (command != 23 && command != 6))
        return;
      if (host.blocked)
        return;

      switch (command) {
      case 1:
        // Steering happens now and is stored so advance repeats it each frame until the key is
        // released.
        Skater.steer(true, this);
        pendingCommand = command;
        return;
      case 2:
        Skater.steer(false, this);
        pendingCommand = command;
        return;
      case 3:
        Skater.moveLane(-1, this);
        return;
      case 4:
        Skater.moveLane(1, this);
        return;
      case 7:
        // Command 7 restarts a rider in motion 0.
        if (rider.motion == 0) {
          Skater.setStopped(false, rider);
          return;
        }
        break;
      case 8:
        return;
      case 12:
      case 24: {
        // The jump keys stop any vibration first. Motion 0 or 1 jumps; motion 2 queues action 5 if
        // allowed, else performs action 10 when none is set; motion 5 pushes off.
        if (host.device.handle != null) {
          Skater.stopVibration(host.device);
        }
        switch (rider.motion) {
        case 0:
        case 1:
          Skater.jump(rider);
          return;
        case 2:
          if (Skater.canQueueAction(rider)) {
            rider.action = 5;
            return;
          }
          if (!Skater.hasAction(rider)) {
            Skater.performAction(10, rider);
          }
          break;
        case 5:
          Skater.pushOff(1, rider);
          return;
        default:
          break;
        }
        return;
      }
      case 14:
        return;
      case 17:
        // A boost needs no crash, no boost already running and at least 250 energy. Duration is
        // energy*7000/500, so 250 gives 3500 and 500 gives 7000.
        if (!Skater.isCrashed(rider) && !this.world.boosting && this.world.energy >= 250) {
          Skater.postEvent(null, 0, 0, 20, -1, world);
          world.count = world.energy * 7000 / 500;
          world.boostDuration = world.count;
          world.boostEnergy = world.energy;
          Counter timer = world.timer;
          // The world timer rate is halved and the rider's speeds are halved while its time values
          // are doubled; phase 1 then starts the HUD timer from zero at rate 65536.
          Skater.setRate(Skater.getRate(world.timer) / 2, timer);
          world.boosting = true;
          Skater rider = world.player;
          rider.timeLeft = Skater.getBoostSpeed(rider);
          rider.speedX /= 2;
          rider.current /= 2;
          rider.activeIndex *= 2;
          rider.trickTime *= 2;
          rider.airScale *= 2;
          Skater.setVisible(false, boostHint);
          boostHudTimer.running = false;
          boostHudTimer.value = 0;
          Skater.setRate(65536, boostHudTimer);
          boostHudTimer.advance(0, 0);
          boostHudTimer.running = true;
          this.world.phase = 1;
        }
        break;
      case 18:
        // Outside a boost, command 18 sets target to the current stage and moves to state 9 if the
        // run has started, else state 1.
        if (!this.world.boosting) {
          world.target = world.stage;
          if (world.activeIndex >= 0) {
            Skater.changeState(9, this);
            return;
          }
          Skater.changeState(1, this);
          return;
        }
        break;
      default:
        break;
      }
      return;
    }
  }

  /**
   * Releases the map scene and sets renderer to null.
   */
  public final void onHide(int id) {
    super.onHide(id);
    Skater.releaseScene(renderer);
    renderer = null;
  }

  public final void keyReleased(int command) {
    if (popup != null)
      return;

    // Releasing any key stops repeated steering; releasing a jump key clears holding, which lets
    // the stage-0 countdown in advance trigger a jump.
    pendingCommand = 0;
    idle = true;
    dirty = true;

    if ((command == 24) || (command == 12))
      rider.holding = false;
  }

  /**
   * The surface is always cleared, but the scene and base layers are drawn only when the rider is
   * not reloading and the viewport exists.
   */
  public final void render(Clip gc) {
    Skater.clear((DrawContext) gc);

    if (!rider.reloading) {
      if (renderer.viewport != null) {
        renderer.render(gc);
        super.render(gc);
        return;
      }
    }
  }

  public final void updateState() {
    Skater.resetView(this);
    Skater.unloadPack(20, host);
    mapData = null;
    // Mission info is closed only if its timer is still attached to the world timer.
    if (world.timer.attached.indexOf(missionInfoTimer) >= 0)
      Skater.closeMissionInfo(this);
    super.updateState();

    MapScene scene = renderer;
    GameScreen2 main = Skater.app.current;
    // Map sprites are detached from the world timer before being dropped, and the map pack is
    // unloaded only for ids below 79.
    if (scene.mapSprites != null) {
      Skater.detach(scene.mapSprites, main.world.timer);
      scene.mapSprites = null;
    }
    if (scene.mapPack < 79) {
      Skater.unloadPack(scene.mapPack, main);
    }
    Skater.unloadPack(39, host);
  }

  public final boolean isReady() {
    // Ready needs the base screen ready and the pack 45 buffer loaded, as loadSprites requested
    // it.
    if (super.isReady()) {
      GameState state = renderer.player;
      if (state.buffer != null && Skater.isLoaded(state.buffer)) {
        return true;
      }
    }
    return false;
  }

  public final boolean handleKey(int command) {
    boolean handled = false;
    // Command 90 clears the rebuild's pendingEvent and gives focus back to this scene.
    if (command == 90) {
      pendingEvent = 0;
      Skater.setFocus(this, Skater.app.current);
      handled = true;
    }
    // With a popup open, the popup's dispatch result replaces handled, even for command 90;
    // unhandled commands go to the base screen.
    if (popup != null)
      handled = Skater.dispatch(command, popup);
    if (!handled) {
      handled = super.handleKey(command);
    }
    return handled;
  }

  public final void loadSprites() {
    super.loadSprites();
    // resources takes the base screen's pack, which enterState then reads.
    resources = pack;
    renderer.player.buffer = Skater.loadPack(45, true, Skater.app.current);
    // The map data pack is loaded under the same skipsMissions test that enterState uses before
    // parsing it.
    if (!Skater.skipsMissions(world)) {
      mapData = Skater.loadPack(20, true, host);
    }
  }

  public PlayScene(GameScreen2 m) {
    super(m, (byte) 0, 54, 6);
    host = m;
    canvas = Skater.app.canvas;
    world = m.world;
    rider = world.player;
    // rebuild starts true so the scene is built the first time advance finds no viewport or a
    // reloading rider.
    rebuild = true;
    pendingCommand = 0;
    idle = true;
    // titleIndex 5 and popupId -1 match the no-title view and the no-mission-info state.
    titleIndex = 5;
    popupId = -1;
    dirty = true;
    ready = true;
    spaceText = new Bone();
    timesText = new Bone();

    // spaceText and timesText are built from the literals " " and " X" for the bonus line in
    // advance.
    Bone space = Skater.fromString(" ");
    Skater.append(space.data, 0, Skater.textLength(space.data), spaceText);

    Bone times = Skater.fromString(" X");
    Skater.append(times.data, 0, Skater.textLength(times.data), timesText);

    for (int i = 0; i < titles.length; i++) {
      titles[i] = null;
    }
    world.paused = false;
    renderer = new MapScene();
  }
}
