import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The engine: static methods, each taking the object it works on last, and the fields of its three kinds of
// object: the program's globals (Skater.game), the world (GameScreen2.world) and the rider (world.player).
public final class Skater
{
	// the globals, the MIDlet and the surface every entity draws on
	public static Skater game;
	public static SkaterMIDlet app;
	public static Clip canvas;
	// a part of the screen waits to be drawn again: dirtyX to dirtyRight, dirtyY to dirtyBottom
	public static boolean dirty;
	public static int dirtyX;
	public static int dirtyY;
	public static int dirtyRight;
	public static int dirtyBottom;

	// the globals
	public GameScreen2 screen;
	public int startTime;
	public Element soundSystem;

	// the world
	public Skater player;
	public Counter timer;
	public Counter mapClock;
	public Cell[] missions;
	public TextGroup[] tracks;
	public LabelSlot[] labelSlots;
	public boolean slotsLoaded;
	public byte language;
	public boolean languageKept;
	public boolean saveDue;
	public boolean saving;
	public int missionChoice;
	public int courseChoice;
	public int vibration;
	public boolean trail;
	public int course;
	public int stage;
	public int activeIndex;
	public int selected;
	public int target;
	public boolean boosting;
	/**
	 * 0 to 500: each trick adds 50 (doneTrick).
	 */
	public int energy;
	public int count;
	public int boostDuration;
	public int boostEnergy;
	public int phase;
	public boolean paused;
	public boolean resumed;
	public boolean finished;
	public boolean resultShown;
	public boolean pending;
	public boolean resetHud;
	public boolean showing;
	public boolean hintDue;
	public int timeLeft;
	public Cell queuedMission;
	public boolean popupPending;
	public boolean holding;
	public Box[][] boxGroups;
	public int[] groupSizes;
	public int current;
	public int boxCount;
	public int markTime;
	public int posX;
	public int posY;
	// kinds of trick learnt (countTricksOfKind)
	public int learnt;

	// the rider
	public Skater track;
	public int motion;
	public int speedX;
	public int spin;
	public int trick;
	public int trickTime;
	public int action;
	public int ahead;
	public int combo;
	public int bounce;
	public int cooldown;
	public int elapsed;
	public int threshold;
	public int respawnTime;
	public int homeGroup;
	public int homeX;
	public int bonusType;
	public int bonusLevel;
	public int bonusCount;
	public int lockTime;
	public int lastTrick;
	public int points;
	public int level;
	public int airScale;
	public int airTime;
	public int pendingAnim;
	public int cursorCol;
	public int previousIndex;
	public int boxIndex;
	public Box box;
	public Box[] boxes;
	public Box previousBox;
	public boolean reloading;
	public boolean locked;
	/**
	 * 0 to 5, as updatePose sets it; an index into the view's poses.
	 */
	public int pose;
	public GameState view;

	// kind 0: the globals; 1: the world, with its rider; 2: a rider
	public Skater(int kind)
	{
		switch (kind)
		{
			case 1:
				timer = new Counter();
				mapClock = new Counter();
				// Both counters run on the screen's clock, which tick advances, so game.screen
				// must be set before a world is built.
				attach(timer, game.screen.clock);
				attach(mapClock, game.screen.clock);
				// The rider reaches its world through track.
				player = new Skater(2);
				player.track = this;
				// -1: no mission is running, and getCurrentMission gives null.
				activeIndex = -1;
				// Four missions to each of six courses, found at stage * 4 + activeIndex.
				missions = new Cell[24];
				for (int i = 0; i < 24; i++)
					missions[i] = new Cell(0);
				tracks = new TextGroup[6];
				for (int i = 0; i < 6; i++)
					tracks[i] = new TextGroup();
				labelSlots = new LabelSlot[4];
				for (int i = 0; i < 4; i++)
					labelSlots[i] = new LabelSlot();
				new Progress(0);
				break;

			case 2:
				reloading = true;
				lastTrick = -1;
				cursorCol = -1;
				pendingAnim = -1;
				groupSizes = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
				// 1 while there is no boost: speeds and jump heights are divided by it, trick
				// times multiplied.
				airScale = 1;
				stage = 2;
				// 5: waiting for a push (isIdle, and pose 0 in updatePose).
				motion = 5;
				break;
		}
	}

	// ---- the start ----

	// The GameScreen2 being built becomes the running one, with its clock and its updaters.
	// The saved settings (settings): 0 the language (none: 0), 1 to 3 the setup's rows, 4 the sound, 5 the
	// missions (24), 6 and 7 those done (a bit each), 9 to 15 the other settings. They are read back from the
	// record store "skater" (zeros when nothing is saved).
	public static void initState(GameScreen2 screen)
	{
		game.screen = screen;
		screen.updaters = new Vector();
		screen.clock = new Counter();
		screen.settings = new short[16];
		screen.device = app;
		// The screen covers the whole 176 by 220 display, the same size invalidate clips to.
		setBounds((short)0, (short)0, (short)176, (short)220, screen);
		StreamReader saved = new StreamReader(fromString("skater"), (byte)0, 0);

		// Sixteen shorts, high byte first, in the layout saveGame writes.
		for (int i = 0; i < 16; i++)
			screen.settings[i] = readShort(saved);
	}

	// What was saved goes back in the world, before the language is asked for.
	public static void initDefaults(GameScreen2 screen)
	{
		short[] saved = screen.settings;
		Skater world = screen.world;
		screen.language = (byte)saved[0];
		world.missionChoice = saved[1];
		world.courseChoice = saved[2];
		world.vibration = saved[3];
		setSound(saved[4] != 0, screen);

		// Missions 0 to 15 are the bits of setting 6, missions 16 to 23 the low bits of setting 7;
		// for example, mission 18 is bit 2 of setting 7.
		for (int i = 0; i < 24; i++)
			world.missions[i].finished = (saved[6 + i / 16] >> i % 16 & 1) != 0;
	}

	public static void setSetting(int index, int value, GameScreen2 screen)
	{
		screen.settings[index] = (short)value;
	}

	// No "more games" link in this build.
	public static int getMoreGamesMode(SkaterMIDlet app)
	{
		return 0;
	}

	// The device's language when it is one of the codes kept, else "menu": the player picks it from a list.
	public static byte[] selectLocale(byte[] codes, int count, SkaterMIDlet app)
	{
		String locale = System.getProperty("microedition.locale");
		// Each code is two letters followed by a dash, so a code's place divided by 3 is its
		// number: "fr" at 6 is 2, and it matches the code 5.
		String names = "en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc";

		if (locale != null && locale.length() >= 2)
		{
			String language = locale.substring(0, 2).toLowerCase();
			int index = names.indexOf(language);

			// A language not in the list gives index -1, which skips the loop.
			for (int i = 0; index >= 0 && i < count; i++)
				if (codes[i] == 3 + index / 3)
					return language.getBytes();
		}

		// There is no locale, or it is unknown, or it is not among codes: the player is asked.
		return "menu".getBytes();
	}

	public static void setLength(int length, Counter counter)
	{
		counter.length = length;
	}

	// One frame: the clock, the updaters and the current screen go on by delta ms, then what changed is drawn into
	// the canvas's buffer: true when it was, for the caller to flush once it has let go of the game.
	public static boolean tick(int delta)
	{
		GameScreen2 screen = game.screen;
		// The time of the frame, counted from startTime.
		int time = (int)System.currentTimeMillis() - game.startTime;

		screen.clock.advance(time, delta);

		// While the sound is on and its header pack is missing, setSound reads packs 40 and 41
		// again.
		if (screen.soundEnabled && screen.sound.header == null)
			setSound(true, screen);

		screen.sound.advance(time, delta);

		for (int i = 0; i < screen.updaters.size(); i++)
			((Element2)screen.updaters.elementAt(i)).advance(time, delta);

		if (screen.chainHead instanceof ActionScreen)
			((ActionScreen)screen.chainHead).onTick(time, delta);

		// Only the rectangle that invalidate gathered is cleared and drawn again; the rest of the
		// buffer keeps the last frame.
		if (dirty)
		{
			DrawContext context = (DrawContext)canvas;
			context.offsetX = context.offsetY = 0;
			context.clipX = (short)dirtyX;
			context.clipY = (short)dirtyY;
			context.clipWidth = (short)(dirtyRight - dirtyX);
			context.clipHeight = (short)(dirtyBottom - dirtyY);
			// This is cleared before drawing, so any invalidate made while drawing starts a new
			// rectangle for the next frame.
			dirty = false;
			// The area is filled with black first, because the screen draws only over the parts it
			// has.
			clear(context);
			screen.render(context);
			return true;
		}

		return false;
	}

	public static void exitApp(SkaterMIDlet app)
	{
		app.destroyApp(true);
		app.notifyDestroyed();
	}

	// ---- texts ----

	public static int textLength(byte[] text)
	{
		// Texts end at their first zero byte; with no zero byte, the whole array is the text.
		int n = 0;

		while (n < text.length && text[n] != 0)
			n++;

		return n;
	}

	// Adds count bytes of text from start to the end of target.
	public static void append(byte[] text, int start, int count, Bone target)
	{
		int n = textLength(target.data);

		// There must be room for the new bytes and the closing zero. The array grows with 16 bytes
		// spare, so short appends do not copy each time: with 10 bytes held, 5 added and a length
		// of 15, it grows to 31.
		if (n + count + 1 > target.data.length)
		{
			byte[] data = new byte[n + count + 16];
			System.arraycopy(target.data, 0, data, 0, n);
			target.data = data;
		}

		System.arraycopy(text, start, target.data, n, count);
		// Keeps the text closed by a zero byte, which textLength relies on.
		target.data[n + count] = 0;
	}

	public static Bone appendBytes(byte[] text, Bone target)
	{
		append(text, 0, textLength(text), target);
		return target;
	}

	// A new text: the text of head, then text.
	public static Bone concat(byte[] text, Bone head)
	{
		return appendBytes(text, new Bone(head));
	}

	public static Bone fromString(String text)
	{
		Bone result = new Bone();
		int n = text.length();
		byte[] bytes = new byte[n];

		// Each char keeps only its low 8 bits, so only text in the range 0 to 255 comes through
		// whole.
		for (int i = 0; i < n; i++)
			bytes[i] = (byte)text.charAt(i);

		append(bytes, 0, n, result);
		return result;
	}

	public static Bone fromChar(byte c)
	{
		// The & 255 turns a negative byte into its char from 128 to 255 instead of sign-extending
		// it.
		return fromString(String.valueOf((char)(c & 255)));
	}

	public static String toJavaString(Bone text)
	{
		int n = textLength(text.data);
		char[] chars = new char[n];

		for (int i = 0; i < n; i++)
			chars[i] = (char)(text.data[i] & 255);

		return new String(chars);
	}

	// The text from start to end (-1: to its end).
	public static Bone substring(int start, int end, Bone text)
	{
		Bone result = new Bone();

		// An end below zero means the end of the text.
		if (end < 0)
			end = textLength(text.data);

		append(text.data, start, end - start, result);
		return result;
	}

	public static boolean equalNames(Bone a, Bone b)
	{
		int n = textLength(a.data);

		if (n != textLength(b.data))
			return false;

		for (int i = 0; i < n; i++)
			if (a.data[i] != b.data[i])
				return false;

		return true;
	}

	// ---- packs ----
	// The game's packs lie in the files /game.0, /game.1 ...: two ints (the bytes a file holds, 0 for one file,
	// and the bytes in all), then a short count of packs and an int position for each (-1: none). A pack is a short
	// one more than its last index, a short count of resources, then each one: its short index, its byte type and
	// what that type reads (readValue).

	public static void loadContext(Context context)
	{
		StreamReader reader = new StreamReader(context.fileName, 0);
		context.reader = reader;
		// readShort(context) reads through context.reader, so the reader has to be set just before
		// it.
		int count = readShort(context);
		context.table = new int[count];

		for (int i = 0; i < count; i++)
			context.table[i] = readInt(reader);

		context.count = count;
		// 6 marks a loaded context (isLoaded).
		context.type = 6;
	}

	// A reader of a saved record (mode 0) of the record store named path: its bytes, or size zeros.
	public static void initReader(Bone path, byte mode, int size, boolean create, StreamReader reader)
	{
		reader.prefix = new Bone(path);
		reader.mode = mode;
		reader.data = new byte[size];

		try
		{
			// When create is false, a store that does not exist throws, and the reader keeps its
			// size zeros, marked eof.
			RecordStore store = RecordStore.openRecordStore(toJavaString(path), create);

			// Only record 1 is used; an empty store leaves the zeros.
			if (store.getNumRecords() > 0)
				reader.data = store.getRecord(1);

			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			reader.eof = true;
		}
	}

	// Opens the file of part number part and holds its bytes.
	public static void openStream(int part, StreamReader reader)
	{
		// The file's name is the prefix followed by the part number; for example, the prefix
		// /game. and part 1 give /game.1.
		InputStream stream = Skater.class.getResourceAsStream(toJavaString(reader.prefix) + part);
		reader.stream = stream;

		if (stream == null)
			return;

		try
		{
			byte[] data = new byte[1024];
			int n = 0;

			// The whole file is read into memory.
			for (int read; (read = stream.read(data, n, data.length - n)) > 0; )
			{
				n += read;

				// When the buffer is full it is doubled (1024, 2048, 4096 and so on), because a
				// read into no room returns 0 and would end the loop early.
				if (n == data.length)
				{
					byte[] more = new byte[n * 2];
					System.arraycopy(data, 0, more, 0, n);
					data = more;
				}
			}

			stream.close();
			// The bytes are trimmed to what was read, and reading starts at 0.
			reader.data = new byte[n];
			System.arraycopy(data, 0, reader.data, 0, n);
			reader.pos = 0;
			reader.eof = false;
		}
		catch (java.io.IOException e)
		{
			// A failed read leaves data as it was; a null stream marks the part as missing.
			reader.stream = null;
		}
	}

	// Goes to position pos of the bytes in all; limit is where the part held ends.
	public static void seek(int pos, StreamReader reader)
	{
		// size is the number of bytes one file holds, so part is the file that holds pos: with a
		// size of 1000, pos 2500 is byte 500 of part 2.
		int part = pos / reader.size;

		// limit - 1 is the last byte of the part held, so a file is opened only when pos lies in
		// another part.
		if (part != (reader.limit - 1) / reader.size)
		{
			openStream(part, reader);
			// The last part may be shorter: limit stops at total.
			reader.limit = Math.min(reader.total, (part + 1) * reader.size);
		}

		// Only part 0 has its bytes start offset in, so the offset is added there alone.
		reader.pos = pos - part * reader.size + (part == 0 ? reader.offset : 0);
	}

	public static byte readByte(StreamReader reader)
	{
		// At the end of a part, the next part opens at limit, where this part ends. With a size of
		// 0 there is one buffer and no seek.
		if (reader.pos >= reader.data.length && reader.size > 0)
			seek(reader.limit, reader);

		return reader.data[reader.pos++];
	}

	public static int readInt(StreamReader reader)
	{
		int value = 0;

		// The first byte is the highest. The & 255 keeps a byte from sign-extending over the bits
		// already read.
		for (int i = 0; i < 4; i++)
			value = value << 8 | readByte(reader) & 255;

		return value;
	}

	public static byte readByte(Context context)
	{
		return readByte(context.reader);
	}

	public static short readShort(StreamReader reader)
	{
		// Java evaluates the left operand first, so the first byte read is the high one: 0x12 then
		// 0x34 gives 0x1234.
		return (short)((readByte(reader) & 255) << 8 | readByte(reader) & 255);
	}

	public static short readShort(Context context)
	{
		return readShort(context.reader);
	}

	public static boolean readBoolean(Context context)
	{
		return readByte(context.reader) != 0;
	}

	public static int readInt(Context context)
	{
		return readInt(context.reader);
	}

	// Pack number index, read from the game's files the first time. Its texts are read in the language in force
	// (textLanguage, GameScreen2.packLanguage): when that changes, the packs are read again as they are asked for, and so
	// are the world's texts (slotsLoaded).
	public static Context loadPack(int index, boolean keep, GameScreen2 screen)
	{
		// A change of language drops every pack loaded, so their texts are read again in the new
		// line; the array keeps its length.
		if (screen.packLanguage != textLanguage())
		{
			screen.packLanguage = (byte)textLanguage();
			screen.packs = new Context[screen.packs.length];
			// The world's course texts are read again too.
			screen.world.slotsLoaded = false;
		}

		Context context = screen.packs[index];

		if (context != null)
			return context;

		// The pack shares the resources' reader. back is its place among the bytes in all: with a
		// size of 1000, a limit of 2000 (part 1 held) and pos 300, back is 1300. In part 0 the
		// offset is taken off, since seek adds it again.
		StreamReader reader = screen.resources.reader;
		// a pack may load another in the middle of its reading: the reader comes back to where it was
		int back = (reader.limit - 1) / reader.size * reader.size + reader.pos - (reader.limit <= reader.size ? reader.offset : 0);
		context = new Context();
		context.index = (short)index;
		context.parent = screen.resources;
		context.reader = reader;
		// The context is stored before it is read, so a reference back to this pack while it is
		// being read gets this context instead of starting a second load.
		screen.packs[index] = context;
		// table holds each pack's position among the bytes in all.
		seek(screen.resources.table[index], reader);
		// The array is sized by the first short, one more than the highest index, so entries not
		// in the pack stay null.
		context.values = new Object[readShort(context)];
		context.count = readShort(context);

		for (int i = 0; i < context.count; i++)
		{
			// Entries may come in any order; each is placed at its own index.
			int at = readShort(context);
			context.values[at] = readValue(readByte(context), context);
		}

		context.type = 6;
		// The shared reader goes back to where the pack that asked for this one was reading.
		seek(back, reader);
		return context;
	}

	public static void unloadPack(int index, GameScreen2 screen)
	{
		Context context = screen.packs[index];

		if (context != null)
		{
			// Type 0 makes isLoaded false for anything still holding this context (setTitle checks
			// it).
			context.type = 0;
			context.values = null;
			screen.packs[index] = null;
		}
	}

	public static boolean isLoaded(Context context)
	{
		return context.type == 6;
	}

	public static Object getResource(int index, Context context)
	{
		return context.values[index];
	}

	// The types of resource: 1 a text, 2 an int, 3 ints, 4 shorts, 5 a font, 6 a node, 7 a counter, 8 a property,
	// 9 a sound clip (its bytes), 10 to 13 a sprite of type 0 to 3 (a frame of an atlas, an image, a colour, a text), -21 an image.
	public static Object readValue(byte type, Context context)
	{
		switch (type)
		{
			case 1:
			{
				// its lines in the languages kept, apart by 0 (Packs.java), or one for all: the one of the language in force
				byte[] bytes = new byte[readShort(context)];
				int start = 0;
				int end = 0;

				for (int i = 0; i < bytes.length; i++)
					bytes[i] = readByte(context);

				for (int line = textLanguage(); ; line--, start = ++end)
				{
					while (end < bytes.length && bytes[end] != 0)
						end++;

					if (line == 0 || end == bytes.length)
						break;
				}

				Bone text = new Bone();
				append(bytes, start, end - start, text);
				return text;
			}

			case 2:
				return new Integer(readInt(context));

			case 3:
			{
				int[] values = new int[readShort(context)];

				for (int i = 0; i < values.length; i++)
					values[i] = readInt(context);

				return new DataBlock(values);
			}

			case 4:
			{
				short[] values = new short[readShort(context)];

				for (int i = 0; i < values.length; i++)
					values[i] = readShort(context);

				return values;
			}

			case 5:
			{
				Shape font = new Shape(0);
				// The face, style and size are bytes, the values that Font.getFont takes.
				font.faceStyleSize = new short[] {readByte(context), readByte(context), readByte(context)};
				font.spacing = readByte(context);
				font.colors = new short[3];
				// A single RGB565 short, which rgb splits into red, green and blue.
				copyShorts(rgb(readShort(context)), font.colors);
				return font;
			}

			case 6:
			{
				Node node = new Node(1);
				readEntity(context, node);
				node.nodeType = readByte(context);
				node.itemId = readShort(context);
				node.action = readShort(context);

				// Each child is a reference to a value of this same pack. It has to be read
				// already, because it is attached at once.
				for (int i = readShort(context); i > 0; i--)
					setParent(node, (Entity)readResource((byte)0, false, false, context));

				return node;
			}

			case 7:
			{
				Counter counter = new Counter();
				counter.running = readBoolean(context);
				counter.rate = readInt(context);
				counter.length = readInt(context);
				return counter;
			}

			case 8:
			{
				Bounds property = new Bounds();
				// id picks the property. When relative is set, values 0 to 3 are added to the
				// values read (readRect).
				property.id = readByte(context);
				property.relative = readByte(context);

				for (int i = 0; i < 4; i++)
					property.values[i] = readInt(context);

				return property;
			}

			case 9:
			{
				Element clip = new Element(1);
				// Only the clip's bytes are read here; its Player is made the first time it plays
				// (play).
				clip.clip.buffer = new byte[readShort(context)];

				for (int i = 0; i < clip.clip.buffer.length; i++)
					clip.clip.buffer[i] = readByte(context);

				return clip;
			}

			case 10:
			{
				Sprite sprite = new Sprite(Sprite.NORMAL);
				readEntity(context, sprite);
				// The atlas is an external reference, so it may lie in another pack, which is then
				// loaded.
				sprite.model = (Atlas)readResource((byte)-21, true, false, context);
				sprite.frame = readShort(context);
				// Bit 0 sets fit and bit 1 sets flipped.
				byte flags = readByte(context);
				sprite.fit = (flags & 1) != 0;
				sprite.flipped = (flags & 2) != 0;
				return sprite;
			}

			case 11:
			case 12:
			case 13:
			{
				// Types 11 to 13 give sprite types 1 to 3.
				Sprite sprite = new Sprite(type - 10);

				if (type == 11)
					sprite.readPicture(context);
				else if (type == 12)
					sprite.readColour(context);
				else
					sprite.readLabel(context);

				return sprite;
			}

			case -21:
			{
				short width = readShort(context);
				short height = readShort(context);
				short cellWidth = readShort(context);
				short cellHeight = readShort(context);
				short[] colour = rgb(readShort(context));
				// no art: a blank image of the right size, in one colour
				Image image = Image.createImage(width, height);
				Graphics g = image.getGraphics();
				g.setColor(colour[0], colour[1], colour[2]);
				g.fillRect(0, 0, width, height);
				return new Atlas(image, cellWidth, cellHeight);
			}
		}

		return null;
	}

	// An RGB565 colour in three 8-bit parts.
	public static short[] rgb(short colour)
	{
		// Each part is shifted up to 8 bits and its low bits are filled: 0xFFFF gives 255, 255,
		// 255, and 0 gives 7, 3, 7. The masks keep a negative short from sign-extending.
		return new short[] {(short)((colour & 0xf800) >> 8 | 7), (short)((colour & 0x7e0) >> 3 | 3), (short)((colour & 0x1f) << 3 | 7)};
	}

	// A reference to a resource read before it: its index in this pack (-1: none), after the number of the pack
	// that holds it (-1: this one) when external is set. A text is copied when copy is set.
	public static Object readResource(byte type, boolean external, boolean copy, Context context)
	{
		Context from = context;

		if (external)
		{
			int pack = readShort(context);

			// A negative pack number means this pack.
			if (pack >= 0)
				from = loadPack(pack, true, game.screen);
		}

		int at = readShort(context);
		// An index of -1 gives null.
		Object value = at < 0 ? null : getResource(at, from);
		// The copy can change without changing the pack's entry, which other readers share.
		return copy && value instanceof Bone ? new Bone((Bone)value) : value;
	}

	// Position, size and visibility.
	public static void readEntity(Context context, Entity entity)
	{
		entity.originX = readShort(context);
		entity.originY = readShort(context);
		entity.width = readShort(context);
		entity.height = readShort(context);
		entity.visible = readBoolean(context);
	}

	public static void copyShorts(short[] from, short[] to)
	{
		System.arraycopy(from, 0, to, 0, from.length);
	}

	// ---- the scene graph ----

	// Moves child into parent (none: out of the scene).
	public static void setParent(Node parent, Entity child)
	{
		if (child.owner != null)
		{
			// The old place is marked while the child still counts its old owner's offsets.
			invalidate(child);
			child.owner.children.removeElement(child);
		}

		child.owner = parent;

		if (parent != null)
		{
			parent.children.addElement(child);
			// It is marked again at its new place, now with the new owner's offsets. A null parent
			// only takes it out.
			invalidate(child);
		}
	}

	public static Entity getChild(int index, Node node)
	{
		return (Entity)node.children.elementAt(index);
	}

	public static Entity getNthChild(int index, Entity node)
	{
		return getChild(index, (Node)node);
	}

	public static void setBounds(short x, short y, short width, short height, Entity entity)
	{
		// Both the old box and the new box are marked, so the place the entity left is drawn over
		// too.
		invalidate(entity);
		entity.originX = x;
		entity.originY = y;
		entity.width = width;
		entity.height = height;
		invalidate(entity);
	}

	public static void setPosition(short x, short y, Entity entity)
	{
		setBounds(x, y, entity.width, entity.height, entity);
	}

	public static void setSize(short width, short height, Entity entity)
	{
		setBounds(entity.originX, entity.originY, width, height, entity);
	}

	public static void setVisible(boolean visible, Entity entity)
	{
		// When nothing changes, nothing is marked.
		if (entity.visible != visible)
		{
			entity.visible = visible;
			invalidate(entity);
		}
	}

	// The part of the screen that the entity covers is drawn again with the next frame.
	public static void invalidate(Entity entity)
	{
		int x = entity.originX;
		int y = entity.originY;

		// The owners' origins are added up to give screen coordinates, the same way Node.render
		// adds them. An entity with no owner marks its own box, taken as screen coordinates.
		for (Node owner = entity.owner; owner != null; owner = owner.owner)
		{
			x += owner.originX;
			y += owner.originY;
		}

		// The box is clipped to the 176 by 220 screen; nothing off the screen is marked.
		int right = Math.min(176, x + entity.width);
		int bottom = Math.min(220, y + entity.height);
		x = Math.max(0, x);
		y = Math.max(0, y);

		if (right <= x || bottom <= y)
			return;

		// The first box starts the rectangle, and later boxes grow it to cover them all: 0,0 to
		// 10,10 and 20,20 to 30,30 give 0,0 to 30,30.
		if (!dirty)
		{
			dirty = true;
			dirtyX = x;
			dirtyY = y;
			dirtyRight = right;
			dirtyBottom = bottom;
			return;
		}

		dirtyX = Math.min(dirtyX, x);
		dirtyY = Math.min(dirtyY, y);
		dirtyRight = Math.max(dirtyRight, right);
		dirtyBottom = Math.max(dirtyBottom, bottom);
	}

	public static void setFocus(Entity entity, GameScreen2 screen)
	{
		screen.focused = entity;
	}

	// Sends event id, with arg, from source to target.
	public static boolean sendEvent(Entity source, int id, int arg, Chain target)
	{
		return target.handleEvent(source, id, arg);
	}

	// -3: the screens changed.
	public static void setMode(int mode)
	{
		// The whole screen area is marked, whatever the mode.
		invalidate(game.screen);
	}

	// The values that a property (Bounds) writes: 4 from values 0 to 3, added to the values read when relative.
	public static short[] readRect(Bounds params)
	{
		short[] rect = new short[4];

		// Each sum is cut to a short, so a sum above 32767 wraps.
		for (int i = 0; i < 4; i++)
			rect[i] = (short)(params.relative != 0 ? params.values[i] + params.values[i + 4] : params.values[i]);

		return rect;
	}

	public static void writeRect(short x, short y, short width, short height, Bounds params)
	{
		// These are the values read (4 to 7), which a relative property adds to.
		params.values[4] = x;
		params.values[5] = y;
		params.values[6] = width;
		params.values[7] = height;
	}

	public static short[] makeRect(short x, short y, short width, short height)
	{
		return new short[] {x, y, width, height};
	}

	public static short[] makeSize(short width, short height)
	{
		return new short[] {width, height};
	}

	// ---- counters ----

	// counter runs on clock's time, until it is detached
	public static void attach(Counter counter, Counter clock)
	{
		// Attaching a counter twice does not add it twice, so it never advances twice a frame.
		if (clock.attached.indexOf(counter) < 0)
			clock.attached.addElement(counter);
	}

	public static void detach(Counter counter, Counter clock)
	{
		clock.attached.removeElement(counter);
	}

	public static boolean isStopped(Counter counter)
	{
		return !counter.running;
	}

	public static void setRate(int rate, Counter counter)
	{
		counter.rate = rate;
	}

	public static int getRate(Counter counter)
	{
		return counter.rate;
	}

	public static void addUpdater(Element2 updater, Vector updaters)
	{
		if (updaters.indexOf(updater) < 0)
			updaters.addElement(updater);
	}

	// ---- drawing ----

	public static void applyClip(DrawContext context)
	{
		context.graphics.setClip(context.clipX, context.clipY, context.clipWidth, context.clipHeight);
	}

	public static void clear(DrawContext context)
	{
		// The fill is black.
		context.graphics.setColor(0);
		context.graphics.fillRect(context.clipX, context.clipY, context.clipWidth, context.clipHeight);
	}

	public static void fillRect(short x, short y, short width, short height, short red, short green, short blue, DrawContext context)
	{
		context.graphics.setColor(red, green, blue);
		// x and y are in the parent's coordinates; the offset turns them into screen coordinates.
		context.graphics.fillRect(x + context.offsetX, y + context.offsetY, width, height);
	}

	public static short frameWidth(int frame, Atlas atlas)
	{
		return atlas.cellWidth;
	}

	public static short frameHeight(int frame, Atlas atlas)
	{
		return atlas.cellHeight;
	}

	// Frame number frame of the atlas, its top left corner at x, y of the screen.
	public static void blitFrame(Clip context, Atlas atlas, int frame, short x, short y, short width, short height, short offsetX, short offsetY)
	{
		paintFrame(context, atlas, frame, x, y, width, height, offsetX, offsetY, false);
	}

	public static void paintFrame(Clip context, Atlas atlas, int frame, short x, short y, short width, short height, short offsetX, short offsetY, boolean flipped)
	{
		// Frames are numbered across the rows of cells: with 4 columns, frame 6 is column 2 of row
		// 1. The width and height are cut to what is left of the cell after the offsets, so a
		// neighbouring frame never shows. Transform 2 is drawRegion's mirror.
		int columns = atlas.width / atlas.cellWidth;
		((DrawContext)context).graphics.drawRegion(atlas.image, frame % columns * atlas.cellWidth + offsetX, frame / columns * atlas.cellHeight + offsetY,
			Math.min(width, atlas.cellWidth - offsetX), Math.min(height, atlas.cellHeight - offsetY), flipped ? 2 : 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// A sprite's frame, repeated over its width and height when tiled.
	public static void drawFrame(int frame, Clip context, short x, short y, short width, short height, boolean tiled, boolean flipped, Atlas atlas)
	{
		// The offset is added once, before any tile is placed.
		x += context.offsetX;
		y += context.offsetY;

		if (!tiled)
		{
			paintFrame(context, atlas, frame, x, y, width, height, (short)0, (short)0, flipped);
			return;
		}

		// Tiles go right and then down from the corner. paintFrame cuts the last tile of each row
		// or column to what is left: a width of 40 over 16-wide cells gives 16, 16 and 8.
		for (int top = 0; top < height; top += atlas.cellHeight)
			for (int left = 0; left < width; left += atlas.cellWidth)
				paintFrame(context, atlas, frame, (short)(x + left), (short)(y + top), (short)(width - left), (short)(height - top), (short)0, (short)0, flipped);
	}

	// A map tile: the frame drawn in the box x, y, width, height, moved left and up by offsetX, offsetY.
	public static void drawFrame(Clip context, Atlas atlas, int frame, short x, short y, short width, short height, short offsetX, short offsetY)
	{
		drawTiled(context, atlas, frame, (byte)1, x, y, width, height, offsetX, offsetY);
	}

	public static void drawTiled(Clip context, Atlas atlas, int frame, byte count, short x, short y, short width, short height, short offsetX, short offsetY)
	{
		Graphics g = ((DrawContext)context).graphics;
		// clipRect narrows the current clip to the box, and applyClip afterwards puts back the
		// entity's clip.
		g.clipRect(x, y, width, height);

		// count frames are placed side by side, moved left and up by the offsets.
		for (int i = 0; i < count; i++)
			paintFrame(context, atlas, frame, (short)(x - offsetX + i * atlas.cellWidth), (short)(y - offsetY), atlas.cellWidth, atlas.cellHeight, (short)0, (short)0, false);

		applyClip((DrawContext)context);
	}

	public static void drawRow(Clip context, Atlas atlas, byte count, short x, short y, short width, short height, short offsetX, short offsetY)
	{
		Graphics g = ((DrawContext)context).graphics;
		g.clipRect(x, y, width, height);

		// Whole images are placed side by side, each atlas.width apart.
		for (int i = 0; i < count; i++)
			g.drawImage(atlas.image, x - offsetX + i * atlas.width, y - offsetY, Graphics.TOP | Graphics.LEFT);

		applyClip((DrawContext)context);
	}

	public static void drawSimple(Clip context, Atlas atlas, short x, short y, short width, short height, short offsetX, short offsetY)
	{
		drawRow(context, atlas, (byte)1, x, y, width, height, offsetX, offsetY);
	}

	public static void drawImageAt(Clip context, Atlas atlas, int x, int y)
	{
		((DrawContext)context).graphics.drawImage(atlas.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// The part of the image from fromX, fromY, at x, y of the entity's parent.
	public static void drawImage(Atlas atlas, short x, short y, short fromX, short fromY, short width, short height, Clip context)
	{
		((DrawContext)context).graphics.drawRegion(atlas.image, fromX, fromY, Math.min(width, atlas.width - fromX), Math.min(height, atlas.height - fromY),
			0, x + context.offsetX, y + context.offsetY, Graphics.TOP | Graphics.LEFT);
	}

	// The part fromWidth by fromHeight of the image, from fromX, fromY, stretched to width by height at x, y
	// of the entity's parent, moved right and down by insetX, insetY.
	public static void drawImageScaled(Atlas atlas, short imageWidth, short imageHeight, short fromX, short fromY, short insetX, short insetY,
		short fromWidth, short fromHeight, short x, short y, short width, short height, Clip context)
	{
		// An empty target has nothing to draw.
		if (width <= 0 || height <= 0)
			return;

		int[] from = new int[fromWidth * fromHeight];
		int[] to = new int[width * height];
		atlas.image.getRGB(from, 0, fromWidth, fromX, fromY, fromWidth, fromHeight);

		// Nearest pixel: each target pixel takes the source pixel at the same fraction, so 10
		// columns stretched to 20 repeat each column twice. drawRGB keeps the pixels' alpha.
		for (int row = 0; row < height; row++)
			for (int column = 0; column < width; column++)
				to[row * width + column] = from[row * fromHeight / height * fromWidth + column * fromWidth / width];

		((DrawContext)context).graphics.drawRGB(to, 0, width, x + insetX + context.offsetX, y + insetY + context.offsetY, width, height, true);
	}

	// Where the clip rectangle starts, in the coordinates of the entity being drawn.
	public static short clipLeft(Clip context)
	{
		return (short)(context.clipX - context.offsetX);
	}

	public static short clipTop(Clip context)
	{
		return (short)(context.clipY - context.offsetY);
	}

	// ---- texts on the screen: a Shape is a font of the device (faceStyleSize: face, style, size) and its colour ----

	public static Font font(Shape shape)
	{
		return Font.getFont(shape.faceStyleSize[0], shape.faceStyleSize[1], shape.faceStyleSize[2]);
	}

	public static int fontHeight(Shape shape)
	{
		return font(shape).getHeight();
	}

	// Where a line width wide starts in a box width wide, as align says: 0 left, 1 centre, 2 right.
	public static int alignOffset(byte align, short width, short lineWidth)
	{
		// A width of 100 and a line of 60 give 20 centred or 40 right; a line wider than the box
		// gives a negative start.
		return align == 0 ? 0 : align == 1 ? (width - lineWidth) / 2 : width - lineWidth;
	}

	public static void drawText(Clip context, Bone text, short x, short y, int start, int count, Shape shape)
	{
		Graphics g = ((DrawContext)context).graphics;
		g.setFont(font(shape));
		g.setColor(shape.colors[0], shape.colors[1], shape.colors[2]);
		g.drawString(toJavaString(substring(start, start + count, text)), x + context.offsetX, y + context.offsetY, Graphics.TOP | Graphics.LEFT);
	}

	// Lays a text sprite's text out: one line, or lines broken at spaces to fit its width when fit is set;
	// cell holds where each line starts (and where the text ends), lineWidths each line's width, lineCount their number.
	public static void updateSprite(Sprite sprite)
	{
		// With no font there is nothing to lay out; setFont lays the text out later.
		if (sprite.font == null)
			return;

		Font font = font(sprite.font);
		String text = toJavaString(sprite.text);
		int n = text.length();
		Vector starts = new Vector();
		int start = 0;

		// An empty text still gets one line, of width 0.
		do
		{
			int end = n;

			if (sprite.fit)
			{
				end = start;

				// The line grows one character at a time while it still fits the sprite's width.
				while (end < n && font.substringWidth(text, start, end + 1 - start) <= sprite.width)
					end++;

				// lastIndexOf searches back from end inclusive, so a space at the first character
				// that did not fit counts too.
				int space = text.lastIndexOf(' ', end);

				// When the text goes on, the line is cut after its last space; a space at its
				// start does not count, so no line is empty. When not even one character fits,
				// that character takes a line of its own, so the loop always moves on.
				if (end < n && space > start)
					end = space + 1;
				else if (end == start)
					end++;
			}

			starts.addElement(new Integer(start));
			start = end;
		}
		while (start < n);

		sprite.lineCount = (short)starts.size();
		sprite.cell = new short[sprite.lineCount + 1];
		sprite.lineWidths = new short[sprite.lineCount];

		for (int i = 0; i < sprite.lineCount; i++)
			sprite.cell[i] = (short)((Integer)starts.elementAt(i)).intValue();

		// The entry after the last line is the text's end, so line i runs from cell[i] to cell[i +
		// 1]. For "ab cd", where "ab " fits and "ab c" does not, cell is 0, 3, 5.
		sprite.cell[sprite.lineCount] = (short)n;

		for (int i = 0; i < sprite.lineCount; i++)
			sprite.lineWidths[i] = (short)font.substringWidth(text, sprite.cell[i], sprite.cell[i + 1] - sprite.cell[i]);

		sprite.laidOutWidth = sprite.width;
		invalidate(sprite);
	}

	public static void setText(Bone text, Sprite sprite)
	{
		sprite.text = new Bone(text);
		updateSprite(sprite);
	}

	public static void setFont(Shape shape, Sprite sprite)
	{
		sprite.font = shape;
		updateSprite(sprite);
	}

	public static void resize(short width, short height, Sprite sprite)
	{
		setSize(width, height, sprite);
		updateSprite(sprite);
	}

	public static void setFrame(int frame, Sprite sprite)
	{
		sprite.frame = frame;
		invalidate(sprite);
	}

	// ---- screens ----

	public static void initContext(GameScreen2 host, byte kind, int pack, ActionScreen screen)
	{
		screen.gameHost = host;
		screen.stateKind = kind;
		screen.packId = pack;
		setBounds((short)0, (short)0, (short)176, (short)220, screen);
	}

	// The next command of the queue opens its screen.
	public static void popSlot(GameScreen2 screen)
	{
		// An empty queue opens nothing.
		if (screen.commandCount == 0)
			return;

		int id = screen.commandBuffer[0];
		screen.commandCount--;
		// The rest of the queue moves up one place: first in, first out.
		System.arraycopy(screen.commandBuffer, 1, screen.commandBuffer, 0, screen.commandCount);
		screen.command = (byte)id;
		openScreen(createScreen(id, screen), screen);
	}

	// The screen that command id opens: its kind (the id), its pack and its state; the timed pages with their time.
	public static ActionScreen createScreen(int id, GameScreen2 host)
	{
		switch (id)
		{
			case 1:
			case 2:
			case 3:
				// Commands 1 to 3 open timed pages from packs 13 to 15, each for 3000 ms.
				return new ActionScreen(host, (byte)id, 12 + id, 3000, true, ActionScreen.ST_WAIT_FOR_START);

			case 4:
				return new ActionScreen(host, (byte)id, 4, ActionScreen.ST_CHARGE);

			case 5:
				return new ActionScreen(host, (byte)id, 5, ActionScreen.ST_STARTING);

			case 6:
				return new ActionScreen(host, (byte)id, 6, ActionScreen.ST_TO_PSWORD);

			case 7:
				return new ActionScreen(host, (byte)id, 27, ActionScreen.ST_CHALLENGE);

			case 9:
				return new ActionScreen(host, (byte)id, 53, ActionScreen.ST_TO_SUBMENU);

			case 16:
				return new ActionScreen(host, (byte)id, 16, ActionScreen.ST_INTERMEDIATE);

			case 20:
				return new ActionScreen(host, (byte)id, 21, ActionScreen.ST_CHALLENGE);

			case 25:
				return new ActionScreen(host, (byte)id, 25, ActionScreen.ST_LIVING);

			default:
				// Any other id opens a screen of kind 0 on pack 0.
				return new ActionScreen(host, (byte)0, 0, ActionScreen.ST_DEBUG);
		}
	}

	// next takes the place of the screen that ran, which is left (refreshState, updateState): it is linked after it,
	// and the chain moves on to it (Chain -116).
	public static void openScreen(ActionScreen next, GameScreen2 screen)
	{
		Chain last = screen.chainHead;

		if (last == null)
			screen.chainHead = next;
		else
		{
			((ActionScreen)last).refreshState();
			((ActionScreen)last).updateState();
			last.next = next;
		}

		// The sprites are loaded before the screen joins the scene and hears -116.
		next.loadSprites();
		setParent(screen, next);
		sendEvent(next, -116, -1, next);
	}

	// The screen's page (its pack's entry 0) is shown, in place of the "saving" curtain.
	public static void switchPage(ActionScreen screen)
	{
		showCurtain(false, screen.gameHost);
		screen.menuSprite = (Node)getResource(0, screen.pack);
		setParent(screen, screen.menuSprite);
	}

	// The pack's entry 1 is the screen's menu (or what the state uses), entry 2 the soft keys: left, then right.
	public static void setupScreen(ActionScreen screen)
	{
		screen.page = (Entity)getResource(1, screen.pack);
		Node keys = (Node)getResource(2, screen.pack);

		// A pack without entry 2 has no soft keys, and leftKey and rightKey keep what they held.
		if (keys != null)
		{
			screen.leftKey = (Node)getChild(0, keys);
			screen.rightKey = (Node)getChild(1, keys);
		}
	}

	// A menu screen: its first item is selected.
	public static void applyState(ActionScreen screen)
	{
		setupScreen(screen);

		if (screen.page instanceof Node)
		{
			((Node)screen.page).selected = -1;
			// Starting from -1, a step of 1 lands on the first enabled item: index 0 when that
			// item is one.
			moveSelection(1, screen);
		}
	}

	// The page is taken away and its pack let go.
	public static void clearScreen(ActionScreen screen)
	{
		if (screen.menuSprite != null)
			setParent(null, screen.menuSprite);

		screen.menuSprite = null;
		unloadPack(screen.packId, screen.gameHost);
	}

	public static void removeNode(Chain chain)
	{
		setParent(null, chain);
	}

	// A key of the device (GameScreen.getGameAction), pressed (type 0) or let go (1), for the screen that runs.
	public static void keyEvent(int code, int type, SkaterMIDlet app)
	{
		// This takes the same lock as the frame's caller (see tick), so a key never lands in the
		// middle of a frame.
		synchronized (game)
		{
			// pressed holds the key held down, which applyOption reads; it becomes 0 once a key is
			// let go.
			app.canvas.pressed = type == 0 ? code : 0;
			Chain head = app.current.chainHead;

			if (head instanceof PlayScene)
			{
				// Keys the run has no command for (0) are dropped.
				int command = runCommand(code);

				// An open popup takes the presses, while releases still go to the run.
				if (command != 0 && type == 0 && ((PlayScene)head).popup != null)
					((PlayScene)head).handleKey(command);
				else if (command != 0 && type == 0)
					((PlayScene)head).keyPressed(command);
				else if (command != 0)
					((PlayScene)head).keyReleased(command);

				return;
			}

			if (!(head instanceof ActionScreen))
				return;

			ActionScreen screen = (ActionScreen)head;

			// Letting go ends the key repeat of the setup rows.
			if (type != 0)
				screen.pendingKey = 0;
			else
			{
				screen.markDone(code);

				if (screen.menuSprite != null)
					menuKey(code, screen);
			}
		}
	}

	// The commands of the menus: 18 goes on (the next screen of the queue, else the main menu); 4, 5, 7, 9, 20 and 25
	// open their screen from the main menu, which follows it; 30 and 31 turn the sound on and off; 1 starts a run
	// from the setup, or goes back to the one paused; 6 leaves it for the main menu.
	public static boolean handleCommand(int command, ActionScreen screen)
	{
		GameScreen2 host = screen.gameHost;
		Skater world = host.world;

		switch (command)
		{
			case 1:
			case 76:
				// host.next is null when no run is paused, so a new run starts with the setup's
				// choices.
				if (host.next == null)
				{
					// course and stage both take the course row (targetValue), and selected takes
					// the mission row (timerValue).
					world.course = world.stage = screen.targetValue;
					world.selected = screen.timerValue;
					world.action = -1;
					world.activeIndex = -1;
					world.finished = false;
					world.resultShown = false;
					world.popupPending = true;
					world.player.reloading = true;
					openScreen(new PlayScene(host), host);
				}
				else
					openScreen((ActionScreen)host.next, host);

				// It is cleared either way: a paused run, if there was one, runs again.
				host.next = null;
				return true;

			// The paused run hears that it is hidden, and is dropped.
			case 6:
				((ActionScreen)host.next).onHide(0);
				host.next = null;
				if (host.commandCount == 0)
					queue(0, host);
				popSlot(host);
				return true;

			case 30:
			case 31:
				// This falls through to 18: after the sound choice, the queue goes on.
				setSound(command == 30, host);
			case 18:
				// An empty queue gets the main menu (0), so popSlot always has a screen to open.
				if (host.commandCount == 0)
					queue(0, host);
				popSlot(host);
				return true;

			case 4:
			case 5:
			case 7:
			case 9:
			case 20:
			case 25:
				// The command is queued with the main menu behind it; popSlot takes whatever is
				// first in the queue.
				queue(command, host);
				queue(0, host);
				popSlot(host);
				return true;
		}

		// Any other command is not handled here.
		return false;
	}

	// Node types form a tree: each type's parent is typeParents[type] (-1: a root).
	public static final byte[] typeParents = {-1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, 3};

	// Is type ancestor, or within ancestor's tree?
	public static boolean isOfType(int type, byte ancestor)
	{
		// For example, types 2, 16 and 17 lie under 3. A type past the table's end has no parent,
		// and the walk stops at -1.
		for (; type >= 0; type = type < typeParents.length ? typeParents[type] : -1)
			if (type == ancestor)
				return true;

		return false;
	}

	// Is a sprite of this type (Sprite.NORMAL to PART)? A frame of an atlas is an image too.
	public static boolean hasKind(byte type, byte kind)
	{
		return type == kind || type == Sprite.NORMAL && kind == Sprite.BONE;
	}

	public static java.util.Random randomSource = new java.util.Random();

	// A whole number from low to high.
	public static int random(short low, short high)
	{
		// >>> 1 drops the sign bit, so the remainder is never negative: random(1, 6) gives 1 to 6.
		// high must not be below low.
		return low + (randomSource.nextInt() >>> 1) % (high - low + 1);
	}

	// The sound channel: Element kind 2, made the first time.
	public static Element getSoundSystem()
	{
		// The new Element is not assigned here; game.soundSystem is read after it is made.
		if (game.soundSystem == null)
			new Element(2);

		return game.soundSystem;
	}

	// Command id goes to the end of the queue that popSlot takes from.
	public static void queue(int id, GameScreen2 screen)
	{
		// The id is added at the end; popSlot takes from index 0.
		screen.commandBuffer[screen.commandCount++] = (byte)id;
	}

	// The selection moves by step to the next item (node type 3) that is enabled; the screen hears of it (setSelected).
	public static void moveSelection(int step, ActionScreen screen)
	{
		Node menu = (Node)screen.page;
		int n = menu.children.size();
		int i = menu.selected;

		// There are at most n tries, so with no enabled item the selection stays where it was.
		for (int tries = 0; tries < n; tries++)
		{
			// Adding n keeps a step back from going negative: with n 5, i 0 and a step of -1, it
			// wraps to 4.
			i = (i + step + n) % n;
			Entity item = getChild(i, menu);

			if (item instanceof Node && isOfType(((Node)item).nodeType, (byte)3) && ((Node)item).enabled)
			{
				setSelected(i, true, menu);
				return;
			}
		}
	}

	// A key on a screen's page: up and down (or 2 and 8) move the selection, left and right (4 and 6) change a
	// setup row and repeat while held, fire (5) takes the selected item, the soft keys take theirs (the left one,
	// when it has no command of its own, the selected item).
	public static void menuKey(int code, ActionScreen screen)
	{
		Node menu = screen.page instanceof Node ? (Node)screen.page : null;
		Node item = menu != null && menu.selected >= 0 ? (Node)getChild(menu.selected, menu) : null;

		// -9996 and -9997 are the left and right soft keys, as in runCommand. The left key runs
		// its own command when it has one; otherwise it takes the selected item.
		if (code == -9996 && screen.leftKey != null && screen.leftKey.visible && screen.leftKey.itemId != 0)
			item = screen.leftKey;
		else if (code == -9997)
			item = screen.rightKey != null && screen.rightKey.visible ? screen.rightKey : null;

		switch (code)
		{
			case Canvas.UP:
			case Canvas.KEY_NUM2:
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				if (item != null)
					moveSelection(code == Canvas.UP || code == Canvas.KEY_NUM2 ? -1 : 1, screen);
				break;

			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				// Items 78 to 80 are the setup's rows: the change runs now, and repeats while the
				// key is held.
				if (item != null && item.itemId >= 78 && item.itemId <= 80)
				{
					screen.handleKey(item.itemId);
					screen.pendingKey = item.itemId;
					screen.keyRepeat = -6;
				}
				break;

			// 99999 and 5 act as fire.
			case 99999:
			case Canvas.KEY_NUM5:
			case -9996:
			case -9997:
				if (item != null)
					screen.handleInput(item, -125, 0);
				break;
		}
	}

	public static void showKey(Bone text, Node key)
	{
		setVisible(text != null, key);

		if (text != null)
			setText(text, (Sprite)getChild(0, key));
	}

	// A trick done: its points, one more to the multiplier (count) and to this jump's combo, and boost energy.
	public static void doneTrick(int points, int kind, Skater rider)
	{
		Skater world = rider.track;
		rider.points += points;
		rider.count++;
		rider.combo++;
		// learnt collects the kinds as bits.
		world.learnt |= kind;
		// Energy stops at 500, so ten tricks from empty fill it.
		world.energy = Math.min(500, world.energy + 50);
		progress(4, 1, world);
		progress(24, 1, world);
		// Kind 1 counts for code 14 and kind 2 for code 18; any other kind (4, a grind) counts for
		// code 11.
		progress(kind == 1 ? 14 : kind == 2 ? 18 : 11, 1, world);
		progress(3, rider.combo, world);
		progress(15, points, world);
		progress(23, rider.points, world);
	}

	// The device's keys in a run, as PlayScene's commands: right and left (6, 4) steer, up and down (2, 8) change
	// lane, 7 goes, fire jumps (and 5: 24), # boosts, the right soft key pauses.
	public static int runCommand(int code)
	{
		switch (code)
		{
			case Canvas.RIGHT: case Canvas.KEY_NUM6: return 1;
			case Canvas.LEFT: case Canvas.KEY_NUM4: return 2;
			case Canvas.UP: case Canvas.KEY_NUM2: return 3;
			case Canvas.DOWN: case Canvas.KEY_NUM8: return 4;
			case Canvas.KEY_NUM7: return 7;
			case 99999: case -9996: return 12;
			case Canvas.KEY_NUM5: return 24;
			case Canvas.KEY_POUND: return 17;
			case -9997: return 18;
		}

		return 0;
	}

	// Something the rider did, for the current mission's steps of that code: 4 and 24 tricks, 15 points, 18 spins
	// (counted to their amount); 3 a combo, 23 points in one go, 20 time in the air (as much as their amount, or a
	// second); 11 a grind, 14 a trick, 19 a gap jumped. The first step not done only, in an ordered mission.
	public static void progress(int code, int value, Skater world)
	{
		Cell mission = getCurrentMission(world);

		// With no mission, a mission not started, or nothing to add (a value of 0 or less),
		// nothing changes.
		if (mission == null || !mission.started || value <= 0)
			return;

		// code is the mission's own tally: the best combo or points in one go, or the tricks added
		// up.
		if (isType(code, mission) && (code == 3 || code == 23))
			mission.code = Math.max(mission.code, value);
		else if (isType(code, mission) && code == 24)
			mission.code += value;

		for (int i = 0; i < mission.count; i++)
		{
			Cell step = mission.steps[i];

			if (step.completed)
				continue;

			if (step.code == code)
			{
				// timer adds up the values that reach this step.
				step.timer += value;
				// Code 20 needs a second in the air. Other steps need at least 1 of their amount,
				// so an amount of 0 is met by one.
				int need = code == 20 ? 1000 : Math.max(1, step.amount);
				// The in-one-go codes compare this value alone; the others compare the running
				// sum, so an amount of 3 on code 4 takes three tricks.
				step.completed = code == 3 || code == 23 || code == 20 ? value >= need : step.timer >= need;

				if (step.completed)
					world.player.pendingAnim = i;
			}

			// In an ordered mission the loop stops at the first step not done, whether or not this
			// code was that step's.
			if (mission.ordered)
				return;
		}
	}

	// ---- sound: while it is on, SaveLoader gathers the clips of packs 40 (its header) and 41 (its footer) ----

	public static void setSound(boolean on, GameScreen2 host)
	{
		host.soundEnabled = on;

		// Turning the sound off lets nothing go; tick loads the packs once the sound is on and
		// there is no header.
		if (on && host.sound != null)
		{
			host.sound.header = loadPack(40, true, host);
			host.sound.footer = loadPack(41, true, host);
		}
	}

	// A clip (Element kind 1) plays on the channel (getSoundSystem's Element kind 0, its Status linking the clip), in
	// place of the one there; its Player is made from its bytes the first time. Where the host has no sound
	// device, it makes none: the channel is not ready.
	public static void play(Element clip)
	{
		Status channel = getSoundSystem().channels[0].channel;
		// Whatever was playing stops, so only one clip is on the channel.
		stopClip(0);
		channel.link = clip.clip;
		channel.valid = true;

		try
		{
			// The Player is made once for each clip and kept.
			if (clip.clip.player == null)
				clip.clip.player = Manager.createPlayer(new ByteArrayInputStream(clip.clip.buffer), "audio/x-wav");

			clip.clip.player.start();
			channel.ready = true;
		}
		catch (Exception e)
		{
			// Any failure (no sound device, or a bad clip) leaves the channel not ready, and the
			// game goes on.
			channel.ready = false;
		}
	}

	// ---- the run ----

	// Each frame for the current mission: the areas its steps ask for (6 in order, 7 and 17 any), as the rider's
	// lane and x reach them; the end of the course (13, 25) and the upper lane (22). Other missions have nothing
	// to place: their areas are parts of the track.
	public static void addMission(Cell mission, MapScene scene)
	{
		Skater world = scene.player.rider.track;
		Skater rider = world.player;

		// This runs only for the current, started mission, and only once the rider has a lane.
		if (mission != getCurrentMission(world) || !mission.started || rider.boxes == null)
			return;

		for (int i = 0; i < mission.count; i++)
		{
			Cell step = mission.steps[i];
			// A step has its own area plus count more from areas; bit a of timer marks area a as
			// reached.
			int areas = 1 + step.count;
			boolean placed = step.code == 6 || step.code == 7 || step.code == 17;

			if (!step.completed && placed)
				for (int a = 0; a < areas; a++)
				{
					Box area = a == 0 ? step.area : world.boxGroups[step.areas[a - 1].group][step.areas[a - 1].extra];

					// An area is reached when the rider is in its lane (group) with x inside it.
					if ((step.timer & 1 << a) == 0 && area.group == world.current && rider.posX >= area.start && rider.posX < getEnd(area))
						step.timer |= 1 << a;

					// Code 6 takes its areas in order, so the first area not reached stops the
					// rest.
					if (step.code == 6 && (step.timer & 1 << a) == 0)
						break;
				}

			// For 22 the rider must be in lane 1; for the others, at the last box of lane 0.
			boolean reached = step.code == 22 ? world.current == 1 : rider.boxIndex == rider.boxCount - 1 && world.current == 0;

			// A placed step is done once all its area bits are set: three areas need a timer of 7.
			if (!step.completed && (step.code == 13 || step.code == 25 || step.code == 22) && reached
				|| !step.completed && placed && step.timer == (1 << areas) - 1)
			{
				step.completed = true;
				rider.pendingAnim = i;
			}

			if (mission.ordered && !step.completed)
				return;
		}
	}

	// The parts show their pose's frames (GameState.poses, through each part's Bounds), a trick or a spin in the air
	// goes on until it is done, and the time in the air is counted.
	public static void animate(int time, Skater rider)
	{
		if (rider.motion == 2)
		{
			rider.airTime += time;
			// airTime is this jump's running total, so each frame progress sees the jump so far.
			progress(20, rider.airTime, rider.track);

			if (rider.spin != 0)
				rotate(time, rider);

			if (rider.trick == 10)
			{
				rider.trickTime -= time;

				if (rider.trickTime <= 0)
				{
					resetTrick(rider);
					doneTrick(100, 1, rider);
				}
			}
		}

		GameState view = rider.view;

		if (view == null || view.poses[rider.pose] == null)
			return;

		short[] path = view.poses[rider.pose];
		// The pose moves on one frame every 100 ms and loops: a path of 4 frames at elapsed 650
		// shows path[2].
		int frame = path[rider.elapsed / 100 % path.length];

		for (int i = 0; i < 6; i++)
		{
			// With relative at 0, the frame is written as it is, not added to anything.
			view.properties[i].relative = 0;
			view.properties[i].values[0] = frame;
			view.properties[i].owner.property(view.properties[i].id, true, view.properties[i]);
		}
	}

	public static void applyGravity(int time, Skater rider)
	{
		// The pull is divided by airScale squared, so with the boost a quarter of it applies. The
		// sum is done in long because GRAVITY times more than about 1092 ms would overflow an int.
		rider.current -= (int)((long)GRAVITY * time / 1000 / (rider.airScale * rider.airScale));
	}

	public static void applyMission(Skater world)
	{
		startMission(getCurrentMission(world));
		world.timeLeft = 7000;
		world.hintDue = false;
	}

	// The setup's row takes the option its list shows, moved to the next one that is enabled while left or right is
	// held: row 0 the mission (1 to 4), 1 the course, 2 vibration.
	public static void applyOption(int row, ActionScreen screen)
	{
		int key = app.canvas.pressed;
		// The step comes from the key held: -1 for left, 1 for right, and 0 (the list keeps its
		// choice) for none.
		int step = key == Canvas.LEFT || key == Canvas.KEY_NUM4 ? -1 : key == Canvas.RIGHT || key == Canvas.KEY_NUM6 ? 1 : 0;
		Node list = (Node)getNthChild(1, getChild(row, (Node)screen.page));
		int n = list.children.size();
		int value = list.selected;

		// A list with nothing enabled comes back round after n tries to where it started.
		for (int tries = 0; step != 0 && tries < n; tries++)
		{
			value = (value + step + n) % n;

			if (((Node)getChild(value, list)).enabled)
				break;
		}

		if (row == 0)
			screen.timerValue = value;
		else if (row == 1)
			screen.targetValue = value;
		else
			screen.rateValue = value;
	}

	// ---- the map and the camera ----

	// A bonus for several tricks in one jump, due at markTime: its value times its count in points.
	public static void awardBonus(Skater rider)
	{
		// Type 5 at level 2 with a count of 1 gives 50 * 5 + 10 * 2 = 270 points.
		rider.points += getBonusValue(rider.bonusType, rider.bonusLevel, rider) * rider.bonusCount;
		rider.count++;
		rider.bonusCount = 0;
		rider.bonusType = 0;
	}

	// Near the ground, a press is kept for the landing.
	public static boolean canQueueAction(Skater rider)
	{
		// The rider is falling and less than half a unit (8 pixels) above the ground under it.
		return rider.current < 0 && rider.box != null && rider.posY - heightAt(rider.posX, rider.box) < UNIT / 2;
	}

	public static boolean canShowPrompt(Skater rider)
	{
		return rider.motion <= 2;
	}

	// A box to start again on: solid, long enough, and neither a crash (0x1c0) nor a fall (0x1a00) to land on.
	public static boolean canRespawn(Skater rider, int side, Box box)
	{
		// 3 * UNIT is 48 pixels.
		return box.solid && (box.flags & (0x1c0 | 0x1a00)) == 0 && box.length >= 3 * UNIT;
	}

	// 0 the run starts: the mission chosen is the current one, the rider waits for a push; 1 back to the setup;
	// 5 the mission failed: the setup, to try again (kind 20); 6 it is done, and counted (Cell.finished): the setup
	// with the last course open (kind 21), the progress saved; 9 the pause page, the run waiting behind it
	// (GameScreen2.next).
	public static void changeState(int state, PlayScene scene)
	{
		GameScreen2 host = scene.host;
		Skater world = scene.world;

		switch (state)
		{
			case 0:
				// target is the mission chosen for the run.
				world.activeIndex = world.target;
				applyMission(world);
				world.timer.running = true;
				scene.rider.motion = 5;
				break;

			case 1:
				host.next = null;
				if (host.commandCount == 0)
					queue(0, host);
				popSlot(host);
				break;

			case 5:
			case 6:
				if (state == 6)
				{
					getCurrentMission(world).finished = true;
					world.saveDue = true;
				}

				// Both results go back to the setup on pack 4: kind 20 after a failure, kind 21
				// after a success.
				openScreen(new ActionScreen(host, (byte)(state == 5 ? 20 : 21), 4, ActionScreen.ST_CHARGE), host);
				break;

			case 9:
				world.timer.running = false;
				// The run is kept in host.next, so command 1 goes back to it instead of starting
				// another.
				host.next = scene;
				openScreen(new ActionScreen(host, (byte)24, 31, ActionScreen.ST_PRESS_START_PAUSE), host);
				break;
		}
	}

	public static void clearEffects(Skater rider)
	{
		rider.airTime = 0;
		rider.pendingAnim = -1;
	}

	public static void clearMessages(PlayScene scene)
	{
		setVisible(false, scene.messageLabel);
		hideBonus(scene);
	}

	public static void clearPending(Skater rider)
	{
		rider.action = 0;
	}

	// EventHandler's, for an item of type 16 in a popup over a run: the run's popup has none.
	public static void clearSlot(int slot, EventHandler menu)
	{
	}

	public static void closeMissionInfo(PlayScene scene)
	{
		scene.popupId = -1;

		if (scene.missionInfoTimer != null)
			detach(scene.missionInfoTimer, scene.world.timer);

		setVisible(false, scene.missionInfo);
	}

	// The camera's bounds: the map (lower), less the screen.
	public static void computeBounds(Element2 upper, Element2 lower, AudioConfig config)
	{
		Entity map = (Entity)lower;
		config.minX = map.originX;
		// A map 400 wide at 0 lets the camera run from 0 to 224; a map smaller than the screen
		// gives a maximum below the minimum.
		config.maxX = map.originX + map.width - 176;
		config.minY = map.originY;
		config.maxY = map.originY + map.height - 220;
	}

	public static int countFor(int code)
	{
		return code;
	}

	// Kinds of trick learnt: 1 in the air, 2 a spin, 4 a grind; how many of them.
	public static int countTricksOfKind(int kind, Skater world)
	{
		int n = 0;

		// This counts the bits of learnt: 5 (in the air and a grind) gives 2.
		for (int bits = world.learnt; bits != 0; bits >>= 1)
			n += bits & 1;

		return n;
	}

	public static void crash(Skater rider)
	{
		rider.motion = 4;
		rider.speedX /= 2;
		// The rider is thrown up at 4 units a second, or 2 with the boost.
		rider.current = 4 * UNIT / rider.airScale;
		rider.count = 0;
		rider.points = 0;
		resetTrick(rider);
	}

	public static int currentLaneHeight(Skater rider)
	{
		return rider.track.current;
	}

	// A run's command while the popup over it (PlayScene.popup) is open: fire (12) takes its button, the event its
	// handleInput reads (-125); the popup holds every key.
	public static boolean dispatch(int key, EventHandler menu)
	{
		if (key == 12)
			menu.handleInput(getChild(0, menu), -125, 0);

		// This always returns true, so no key reaches the run while the popup is open.
		return true;
	}

	public static void endBoost(Skater world)
	{
		// When not boosting there is nothing to undo, so a second call changes nothing.
		if (!world.boosting)
			return;

		Skater rider = world.player;
		world.boosting = false;
		world.trail = false;
		setRate(getRate(world.timer) * 2, world.timer);
		rider.speedX *= 2;
		rider.current *= 2;
		rider.activeIndex /= 2;
		rider.trickTime /= 2;
		// airScale goes back from 2 to 1, and never below 1.
		rider.airScale = Math.max(1, rider.airScale / 2);
	}

	// The box of boxes that holds x (-1: none).
	public static int findBox(int x, Box[] boxes, int count)
	{
		// Boxes are half-open: an x at a box's end lies in the next box.
		for (int i = 0; i < count; i++)
			if (x >= boxes[i].start && x < getEnd(boxes[i]))
				return i;

		return -1;
	}

	// The lane in a direction of the respawn search from the rider's (9: its own): 0 and 1 along it, 2, 4 and 6
	// the one above, 3, 5 and 7 the one below; -1 when there is none.
	public static int findGroup(int direction, int tries, Skater rider)
	{
		Skater world = rider.track;
		// Directions 0, 1 and 9 stay in the lane. Even directions from 2 take the group one lower,
		// odd ones the group one higher.
		int group = world.current + (direction == 9 || direction < 2 ? 0 : direction % 2 == 0 ? -1 : 1);
		// world.posY bounds the group numbers, as it does in moveLane.
		return group >= 0 && group < world.posY ? group : -1;
	}

	// The language in force (the world's language: 3 English, 4 Spanish, 5 French, 7 German, 8 Italian) as the place
	// of its line in the packs' texts.
	public static int textLanguage()
	{
		Skater world = game.screen.world;
		int language = world == null ? 3 : world.language;
		return language == 7 || language == 8 ? language - 4 : language == 4 || language == 5 ? language - 3 : 0;
	}

	// Where in the screen's menu the item of this language is.
	public static int findIndex(int language, ActionScreen screen)
	{
		Node menu = (Node)screen.page;

		for (int i = 0; i < menu.children.size(); i++)
			if (toCategory(((Node)getChild(i, menu)).itemId) == language)
				return i;

		// When the language is not found, the first item is used.
		return 0;
	}

	public static int getBonusValue(int type, int level, Skater rider)
	{
		// Type 0 is no bonus and is worth 0.
		return type > 0 ? 50 * type + 10 * level : 0;
	}

	// ---- the boost ----

	// The rider's speed before the boost slows it.
	public static int getBoostSpeed(Skater rider)
	{
		return rider.speedX;
	}

	// ---- missions: four a course, world.stage the course, activeIndex the one of the run (-1: not started) ----

	public static Cell getCurrentMission(Skater world)
	{
		// Course 2, mission 1 is missions[9].
		return world.activeIndex < 0 ? null : world.missions[world.stage * 4 + world.activeIndex];
	}

	public static int getEnd(Box box)
	{
		return box.start + box.length;
	}

	// ---- the run's states ----

	public static int getStartState(Skater world)
	{
		return 0;
	}

	public static int getStepTotal(Cell mission)
	{
		int done = 0;

		for (int i = 0; i < mission.count; i++)
			if (mission.steps[i].completed)
				done++;

		return done;
	}

	public static int getTop(Box box)
	{
		// This is the higher end of a box: its foot, plus the rise only when the box rises.
		return box.y + Math.max(0, box.rise);
	}

	public static int getTrackX(Skater rider)
	{
		return rider.posX;
	}

	public static int getVerticalSpeed(Skater rider)
	{
		return Math.abs(rider.current);
	}

	// A grind trick (11, 12) landing on a rail grinds it to its end.
	public static void grind(Box box, boolean on, Skater rider)
	{
		if (on && (box.flags & 0x1000) != 0)
		{
			rider.motion = 1;
			rider.trickTime = timeForDistance(getEnd(box) - rider.posX, rider) + 300;
		}
	}

	public static boolean hasAction(Skater rider)
	{
		return rider.trick != 0;
	}

	// The map stops once the run is over.
	public static boolean isRunOver(Skater world)
	{
		return world.finished;
	}

	public static boolean hasNeighbor(boolean after, boolean solid, Skater world)
	{
		Skater rider = world.player;
		return after ? rider.boxIndex + 1 < rider.boxCount : rider.boxIndex > 0;
	}

	public static int heightAt(int x, Box box)
	{
		// x is clamped to the box, so heights past its ends are the heights of its ends.
		int along = Math.max(0, Math.min(box.length, x - box.start));
		// The product is done in long, because a rise and a distance of 1 unit each already make
		// 2^32. A length of 0 is flat, which also avoids dividing by zero.
		int up = box.length == 0 ? 0 : (int)((long)box.rise * along / box.length);

		// Slopes 0x84 rise along x, slopes 0x108 fall from y + rise, and 0x240 boxes stand at
		// their full rise; any other box lies at y. A 0x4 box 4 units long with a rise of 2 is
		// half a unit up at 1 unit along.
		if ((box.flags & 0x84) != 0)
			return box.y + up;

		if ((box.flags & 0x108) != 0)
			return box.y + box.rise - up;

		return (box.flags & 0x240) != 0 ? box.y + box.rise : box.y;
	}

	public static void hideBonus(PlayScene scene)
	{
		setVisible(false, scene.badge);
		scene.bonusTimer.running = false;
		scene.badgeDelay.running = false;
	}

	public static void hideBoostHud(PlayScene scene)
	{
		setVisible(false, scene.boostBanner);
		setVisible(true, scene.boostHint);
	}

	// ---- the track: groups (lanes) of boxes, x along the track and y upwards, 65536 a unit (16 pixels) ----

	public static final int UNIT = 65536;
	/**
	 * 8 units a second is 128 pixels a second.
	 */
	public static final int CRUISE = 8 * UNIT;
	/**
	 * Vertical speed drops by 30 units a second, every second.
	 */
	public static final int GRAVITY = 30 * UNIT;
	/**
	 * The upward speed when the rider leaves the ground.
	 */
	public static final int JUMP = 14 * UNIT;

	// A box: flags 0x2 flat, 0x4 and 0x8 a 20 degree slope up and down, 0x80 and 0x100 a 30 degree one, 0x40 a block
	// as high as its rise (a pit when it is below), 0x200 a kink, 0x800 a ledge, 0x1000 a rail; y is its foot.
	public static void initBox(int flags, int start, int y, int length, int rise, boolean solid, int group, int extra, Box box)
	{
		box.flags = flags;
		box.start = start;
		box.y = y;
		box.length = length;
		box.rise = rise;
		box.solid = solid;
		box.group = group;
		box.extra = extra;
	}

	// The world's progress: a reset of the settings 3 s after the start, when one is pending (Progress, stage 16).
	public static void initProgress(Progress progress)
	{
		progress.stage = 16;
	}

	// Tricks timed on the ground: the grinds (11 and 12).
	public static boolean isAirborne(int trick)
	{
		return trick >= 11;
	}

	// A prompt is due (1: a rail ahead).
	public static boolean isPromptDue(int code)
	{
		return code != 0;
	}

	public static boolean isComplete(Skater world)
	{
		Cell mission = getCurrentMission(world);
		// A won mission ends at once; a mission with no steps is never complete by its steps.
		return mission.won || mission.count > 0 && getStepTotal(mission) == mission.count;
	}

	public static boolean isCrashed(Skater rider)
	{
		return rider.motion == 3 || rider.motion == 4;
	}

	// Lost, or out of its time (amount, in seconds).
	public static boolean isFailed(Skater world)
	{
		Cell mission = getCurrentMission(world);
		// An amount of 0 sets no limit. With an amount of 60, the mission fails once 60000 of the
		// timer's ms have passed since startMission.
		return mission.lost || mission.amount > 0 && world.timer.value - mission.timer > mission.amount * 1000;
	}

	// The run is over once its result has been shown.
	public static boolean isFinished(Skater world)
	{
		return world.finished && !world.resultShown;
	}

	// Upside down: a spin between a quarter and three quarters of a turn.
	public static boolean isFlipped(Skater rider)
	{
		// target is the turn so far: 180 is upside down. 450 % 360 is 90, which is not flipped;
		// exactly 90 and 270 are not flipped either.
		return rider.spin != 0 && rider.target % 360 > 90 && rider.target % 360 < 270;
	}

	public static boolean isIdle(Skater rider)
	{
		return rider.motion == 5 || rider.motion == 0 && rider.speedX == 0;
	}

	// A mission's type is its first step's code.
	public static boolean isType(int type, Cell mission)
	{
		return mission.count > 0 && mission.steps[0].code == type;
	}

	// Vibration: the setup's third row.
	public static boolean isVibrationOn()
	{
		return game.screen.world.vibration != 0;
	}

	// A mission whose param is 1 is won when it ends by itself (at a respawn), and needs no wait.
	public static boolean isWinCode(int param)
	{
		return param == 1;
	}

	// The first press pushes the board (stage 0, phase the push's time); when it is over and the key let go, or at
	// a second press, the rider leaves the ground.
	public static void jump(Skater rider)
	{
		// While the cooldown lasts, presses do nothing.
		if (rider.cooldown > 0)
			return;

		// Any stage but 0 means this press is the push; at stage 0, the press jumps.
		if (rider.stage != 0)
		{
			rider.stage = 0;
			rider.phase = 150;
			rider.holding = true;
			return;
		}

		rider.stage = 1;
		rider.motion = 2;
		// With the boost the jump is 7 units a second.
		rider.current = JUMP / rider.airScale;
		// A new jump starts its combo from 0.
		rider.combo = 0;
	}

	// A trick ends before it is done: 4 the rider falls off (a grind) or lands upside down, 3 it rolls on without it.
	public static void land(int how, Skater rider)
	{
		if (how == 4)
		{
			crash(rider);
			return;
		}

		// A grind (motion 1) goes on. Otherwise the rider rolls and its trick is dropped.
		if (rider.motion != 1)
		{
			rider.motion = 0;
			resetTrick(rider);
		}

		rider.current = 0;
	}

	public static void leaveBoost(PlayScene scene)
	{
		setRate(-65536, scene.boostHudTimer);
	}

	// Whether the mission's steps are taken in order (its areas, for a type 6 one).
	public static void markMission(boolean ordered, Cell mission)
	{
		mission.ordered = ordered;
	}

	// A landing: one of several tricks earns a bonus in place of their points (its kind Double, Triple or Combo,
	// its level the tricks, one more to its count), due a second after the landing, on the new pose's time; one the
	// rider made no trick on scores a little.
	public static void markTrack(Skater world)
	{
		Skater rider = world.player;

		if (rider.combo > 1)
		{
			// 2 tricks give type 5, 3 give type 6, and 4 or more give type 4.
			rider.bonusType = rider.combo == 2 ? 5 : rider.combo == 3 ? 6 : 4;
			rider.bonusLevel = rider.combo;
			rider.bonusCount++;
			rider.markTime = 1000;
			// The tricks' own points are dropped in favour of the bonus.
			rider.points = rider.count = 0;
			return;
		}

		// A combo of 0 or 1 earns 25 points for the landing.
		rider.points += 25;
		rider.count++;
		progress(15, 25, world);
		progress(23, rider.points, world);
	}

	// The courses open: the first, and each one after a course with a mission done.
	public static int openCourses(ActionScreen screen)
	{
		Cell[] missions = screen.gameHost.world.missions;
		int open = 1;

		// A course opens once any of the previous course's four missions is finished, so a
		// finished mission of course 0 gives 2. The result runs from 1 to 6.
		while (open < 6 && (missions[open * 4 - 4].finished || missions[open * 4 - 3].finished || missions[open * 4 - 2].finished || missions[open * 4 - 1].finished))
			open++;

		return open;
	}

	// After a step from x, y: the rider goes on to the next box at the end of one. Rolling on, it flies off when the
	// ground falls away (with the rise of the slope it left), and a grind ends at the end of its rail.
	public static void moveFrom(int x, int y, Skater world)
	{
		Skater rider = world.player;

		if (rider.boxes == null)
			return;

		// Past a box's end the rider moves to the next box in the lane; the last box keeps the
		// rider.
		if (rider.posX >= getEnd(rider.box) && rider.boxIndex + 1 < rider.boxCount)
		{
			Box left = rider.box;

			// In the air over a block lying below the track (a pit), a gap is jumped.
			if (rider.motion == 2 && (left.flags & 0x40) != 0 && left.rise < 0)
				progress(19, 1, world);

			rider.previousIndex = rider.boxIndex;
			rider.previousBox = left;
			rider.box = rider.boxes[++rider.boxIndex];

			// Grinding or rolling. A grind that reaches its rail's end scores 150.
			if (rider.motion <= 1)
			{
				if (rider.motion == 1)
					doneTrick(150, 4, rider);

				rider.motion = 0;

				// When the next box is lower than the rider, the rider leaves the ground.
				if (heightAt(rider.posX, rider.box) < rider.posY)
				{
					rider.motion = 2;
					rider.stage = 1;
					// The upward speed comes from the rising slope just left: speed times rise
					// over length, so 8 units a second on a slope of 1 in 4 gives 2. Any other box
					// gives 0.
					rider.current = (left.flags & 0x84) == 0 || left.length == 0 ? 0 : (int)((long)rider.speedX * left.rise / left.length);
				}
				else
					rider.posY = heightAt(rider.posX, rider.box);
			}
		}

		// The last box looks at itself.
		int ahead = rider.boxIndex + 1 < rider.boxCount ? rider.boxIndex + 1 : rider.boxIndex;
		// ahead is 1 when a rail starts less than 4 units (64 pixels) on; performAction then turns
		// a trick into a grind.
		rider.ahead = (rider.boxes[ahead].flags & 0x1000) != 0 && rider.boxes[ahead].start - rider.posX < 4 * UNIT ? 1 : 0;
	}

	// To the lane above (-1: the next group, drawn above) or below, where it has ground under the rider.
	public static void moveLane(int direction, PlayScene scene)
	{
		Skater rider = scene.rider;
		Skater world = rider.track;
		// A direction of -1 goes to group current + 1.
		int group = world.current - direction;

		// The rider changes lanes only on the ground (motion 0 or 1), to a lane that exists and
		// has a box under x.
		if (rider.motion > 1 || group < 0 || group >= world.posY || findBox(rider.posX, world.boxGroups[group], world.groupSizes[group]) < 0)
			return;

		world.current = group;
		setBoxes(world.boxGroups[group], world.groupSizes[group], rider);
	}

	// 10: a trick in the air (a grind trick, 11, when a rail is near); 1 and 6, kept for a landing, score it.
	public static void performAction(int action, Skater rider)
	{
		if (action == 10)
		{
			rider.trick = rider.ahead == 1 ? 11 : 10;
			// 300 ms, doubled with the boost.
			rider.trickTime = 300 * rider.airScale;
			rider.lastTrick = rider.trick;
		}
		else
		{
			rider.points += 50;
			rider.count++;
		}
	}

	public static void placePlayer(int group, int x, Skater rider)
	{
		rider.homeGroup = group;
		rider.homeX = x;
		rider.posX = x;
	}

	// The clip on channel index stops.
	public static void stopClip(int index)
	{
		Status channel = getSoundSystem().channels[index].channel;

		try
		{
			// A player that fails to stop is left as it is; the channel is freed either way.
			if (channel.valid && channel.link.player != null)
				channel.link.player.stop();
		}
		catch (Exception e)
		{
		}

		channel.valid = false;
	}

	// The trick prompts' area stays where its pack puts it.
	public static void positionNode(Node node)
	{
	}

	// An event of the game (20 the boost starts, 21 it ends) plays the clip of that kind, while the sound is on.
	public static void postEvent(Object source, int x, int y, int event, int arg, Skater world)
	{
		GameScreen2 host = game.screen;
		SaveLoader sounds = host.sound;

		// Every clip of the event plays, each in place of the one before, so the last such clip is
		// the one heard.
		for (int i = 0; host.soundEnabled && i < sounds.clips.length; i++)
			if (sounds.clips[i] != null && sounds.events[i] == event)
				play(sounds.clips[i]);
	}

	public static void pushOff(int strength, Skater rider)
	{
		rider.motion = 0;
		rider.stage = 2;
		// A strength of 1 gives 8 units a second, or 4 with the boost.
		rider.speedX = CRUISE * strength / rider.airScale;
	}

	public static void refreshAt(int index, Node node)
	{
		setSelected(index, true, node);
	}

	// The credits, a run and the plain pages keep nothing when they are left.
	public static void refreshItem(ActionScreen screen)
	{
	}

	// The map is let go: none is loaded (79).
	public static void releaseScene(MapScene scene)
	{
		scene.layerCount = 0;
		scene.tileCounts = null;
		scene.tileLayout = null;
		scene.tileObjects = null;
		scene.tileFrames = null;
		scene.mapPack = 79;
	}

	// What the setup screen that is left keeps in the world: 42 to 44 its rows; 45 asks for a save.
	public static void releaseSlot(int slot, GameScreen2 host)
	{
		ActionScreen screen = (ActionScreen)host.chainHead;
		Skater world = host.world;

		if (slot == 42)
			world.missionChoice = screen.timerValue;
		else if (slot == 43)
			world.courseChoice = screen.targetValue;
		else if (slot == 44)
			world.vibration = screen.rateValue;
		else
			world.saveDue = true;
	}

	// The setup's row shows the screen's value.
	public static void resetOption(int row, ActionScreen screen)
	{
		int value = row == 0 ? screen.timerValue : row == 1 ? screen.targetValue : screen.rateValue;
		setSelected(value, true, (Node)getNthChild(1, getChild(row, (Node)screen.page)));
	}

	// Back to the start of the track (home), its score cleared too (clear).
	public static void resetPlayer(boolean home, boolean clear, Skater rider)
	{
		Skater world = rider.track;

		if (home)
		{
			rider.posX = rider.homeX;
			world.current = rider.homeGroup;
			// The home lane's boxes are set again, so the box under x is found anew.
			setBoxes(world.boxGroups[world.current], world.groupSizes[world.current], rider);
		}

		if (clear)
		{
			rider.points = 0;
			rider.count = 0;
			rider.bonusCount = 0;
		}

		rider.motion = 5;
		rider.stage = 2;
		rider.speedX = 0;
		rider.current = 0;
		rider.airScale = 1;
		resetTrick(rider);
	}

	// The rider's looks start again: its parts as big as their atlas's frames, drawn from its feet, half its width
	// to the left, and no trail.
	public static void resetState(int trailNext, int trailLength, GameState state)
	{
		// The parts are sized first, because anchorWidth and partsX use part 0's new size.
		for (int i = 0; i < 6; i++)
			setSize(state.parts[i].model.cellWidth, state.parts[i].model.cellHeight, state.parts[i]);

		state.trailNext = trailNext;
		state.trailLength = trailLength;
		state.rider.view = state;
		state.anchorWidth = state.parts[0].width;
		// A part 0 of 24 by 32 is drawn 12 pixels left of the feet and 32 pixels up.
		state.partsX = (short)-(state.anchorWidth / 2);
		state.partsY = (short)-state.parts[0].height;
		state.shadowWidth = state.shadow.width;
	}

	public static void resetTrick(Skater rider)
	{
		rider.trick = 0;
		rider.trickTime = 0;
		rider.spin = 0;
		rider.target = 0;
		rider.threshold = 0;
	}

	// The overlays and the boost's HUD back as they start.
	public static void resetView(PlayScene scene)
	{
		if (scene.leftOverlay == null)
			return;

		setVisible(false, scene.leftOverlay);
		setVisible(false, scene.rightOverlay);
		setVisible(false, scene.boostBanner);
	}

	// A menu left: the world's time runs again (after the pause page).
	public static void restoreGame(ActionScreen screen)
	{
		screen.gameHost.world.timer.running = true;
	}

	// A spin: target is how far it has turned, in degrees, threshold how far it must.
	public static void rotate(int time, Skater rider)
	{
		// 720 degrees a second, halved with the boost, in whole degrees: 16 ms adds 11, and a
		// frame under 2 ms adds nothing.
		rider.target += 720 * time / 1000 / rider.airScale;

		// steer sets the threshold to 360: one full turn.
		if (rider.target >= rider.threshold)
		{
			rider.spin = 0;
			doneTrick(200, 2, rider);
		}
	}

	// A menu's item taken (-125) runs its command.
	public static boolean routeEvent(Entity source, int id, int arg, ActionScreen screen)
	{
		// Only an item taken (-125 with arg 0) from a node that has a command runs it.
		if (id == -125 && arg == 0 && source instanceof Node && ((Node)source).itemId != 0)
			return screen.handleKey(((Node)source).itemId);

		return false;
	}

	// The world's settings and progress, saved as the record of "skater".
	public static void saveGame(GameScreen2 host)
	{
		short[] saved = host.settings;
		Skater world = host.world;
		// A language not kept is saved as 0, so it is asked for again at the next start.
		saved[0] = (short)(world.languageKept ? world.language : 0);
		saved[1] = (short)world.missionChoice;
		saved[2] = (short)world.courseChoice;
		saved[3] = (short)world.vibration;
		saved[4] = (short)(host.soundEnabled ? 1 : 0);
		// These are cleared first, because the bits are or-ed in.
		saved[6] = saved[7] = 0;

		for (int i = 0; i < 24; i++)
			if (world.missions[i].finished)
				saved[6 + i / 16] |= 1 << i % 16;

		// The 16 shorts take 32 bytes, high byte first, as initState reads them.
		byte[] record = new byte[32];

		for (int i = 0; i < 16; i++)
		{
			record[2 * i] = (byte)(saved[i] >> 8);
			record[2 * i + 1] = (byte)saved[i];
		}

		// Record 1 is the only record: it is added the first time and overwritten after that. A
		// store that cannot be written saves nothing, and no error is shown.
		try
		{
			RecordStore store = RecordStore.openRecordStore("skater", true);

			if (store.getNumRecords() == 0)
				store.addRecord(record, 0, 32);
			else
				store.setRecord(1, record, 0, 32);

			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
		}
	}

	// EventHandler's, for the scroll events of a popup over a run: the run's popup sends none.
	public static boolean scroll(int step, boolean page, EventHandler menu)
	{
		return false;
	}

	public static void scrollTo(int x, int y, GameState state)
	{
		state.anchorX = (short)x;
		state.anchorY = (short)y;
	}

	// The popup's button: its action closes the popup (it leaves the run's page), and the run goes on.
	public static boolean select(int action, EventHandler menu)
	{
		setParent(null, menu);
		menu.view.popup = null;
		return true;
	}

	public static void selectMission(int index, Skater world)
	{
		world.activeIndex = index;
	}

	// 4: the rider's course is ready; it reloads.
	public static void sendCommand(byte command, GameScreen2 host)
	{
		host.world.player.reloading = true;
	}

	public static void setActive(boolean active, Entity entity)
	{
		entity.setActive(active);

		if (entity instanceof Node)
			((Node)entity).enabled = active;
	}

	// The rider's lane: its boxes, and the one under it.
	public static void setBoxes(Box[] boxes, int count, Skater rider)
	{
		rider.boxes = boxes;
		rider.boxCount = count;
		// When x is on no box, the first box is used.
		rider.boxIndex = Math.max(0, findBox(rider.posX, boxes, count));
		rider.box = boxes[rider.boxIndex];
		// The rider is set on the ground of that box.
		rider.posY = heightAt(rider.posX, rider.box);
	}

	// "Loading" (pack 2's entry 3) over the screen while a course loads.
	public static void setLoading(boolean loading, GameScreen2 host)
	{
		setParent(loading ? host : null, (Node)getResource(3, loadPack(2, true, host)));
	}

	public static void setPose(int pose, Skater rider)
	{
		// The same pose lets its animation go on; a new pose starts at frame 0.
		if (rider.pose != pose)
		{
			rider.pose = pose;
			rider.elapsed = 0;
		}
	}

	public static void setStopped(boolean stopped, Skater rider)
	{
		rider.speedX = stopped ? 0 : CRUISE / rider.airScale;
	}

	// ---- the run's screen ----

	// The view's title (null: none), on the HUD pack's entry 4 as loaded now (the page shown after a pause is new),
	// while the run's pack is loaded.
	public static void setTitle(Bone title, PlayScene scene)
	{
		// A pack that has been let go (isLoaded false) takes no title.
		if (!isLoaded(scene.resources))
			return;

		Sprite panel = (Sprite)getResource(4, scene.resources);
		setVisible(title != null, panel);

		if (title != null)
			setText(title, panel);
	}

	// A step done (the rider's pendingAnim): the overlays, and the popup over the run says so.
	public static void showAnimation(boolean show, PlayScene scene)
	{
		setVisible(show, scene.leftOverlay);
		setVisible(show, scene.rightOverlay);

		if (show)
			openPopup((Bone)getResource(29, scene.resources), scene);
	}

	// The popup over the run (PlayScene.popup, on the run's bounds), from the HUD pack: its button (85), and text on
	// a band (86, 87) over the message line. The run and its clock wait until fire takes the button (dispatch, select).
	public static void openPopup(Bone text, PlayScene scene)
	{
		scene.popup = new EventHandler(0, scene);
		setText(text, (Sprite)getResource(87, scene.resources));

		for (int i = 85; i <= 87; i++)
			setParent(scene.popup, (Entity)getResource(i, scene.resources));

		setParent(scene, scene.popup);
		scene.world.timer.running = false;
	}

	public static void showBonus(PlayScene scene)
	{
		setVisible(true, scene.badge);
		scene.bonusTimer.value = 0;
		scene.bonusTimer.running = true;
	}

	// The boost's HUD (boostHint out, boostBanner in) and the rider's trail.
	public static void showBoostHud(PlayScene scene)
	{
		setVisible(false, scene.boostHint);
		setVisible(true, scene.boostBanner);
	}

	// The mission's time left (its amount, in seconds), in the second label slot.
	public static void showCounter(boolean show, PlayScene scene)
	{
		Cell mission = getCurrentMission(scene.world);
		LabelSlot slot = scene.world.labelSlots[1];
		int left = Math.max(0, mission.amount - (scene.world.timer.value - mission.timer) / 1000);
		setText(concat(new Bone(left).data, concat(fromString(" ").data, slot.text)), slot.sprite);
		setVisible(true, slot.sprite);
	}

	// The "saving" curtain (pack 2's entry 1) over the screen, or taken away.
	public static void showCurtain(boolean show, GameScreen2 host)
	{
		Node curtain = (Node)getResource(1, loadPack(2, true, host));
		setParent(show ? host : null, curtain);
	}

	// The left soft key's label (none: the key is hidden).
	public static void showLeftKey(Bone text, ActionScreen screen)
	{
		showKey(text, screen.leftKey);
	}

	public static void showRightKey(Bone text, ActionScreen screen)
	{
		showKey(text, screen.rightKey);
	}

	// ---- the HUD's messages ----

	// A tier message (0) or a hint (2) in the bonus line, shown after 100 ms (showBonus).
	public static void showMessage(int kind, Bone text, Bone more, PlayScene scene)
	{
		Bone line = new Bone(text);

		if (more != null)
			appendBytes(more.data, appendBytes(fromString(" ").data, line));

		setText(line, scene.badge);
		scene.badgeDelay.value = 0;
		scene.badgeDelay.running = true;
	}

	// The chosen mission's title and text in the popup (missionInfo: its background, its text), for 2.1 s (missionInfoTimer, which the run advances).
	public static void showMissionInfo(PlayScene scene)
	{
		Skater world = scene.world;
		scene.popupId = world.selected;
		TextGroup course = world.tracks[world.stage];
		setText(concat(course.secondaryTexts[world.selected].data, concat(fromString(": ").data, course.primaryTexts[world.selected])), (Sprite)getChild(1, scene.missionInfo));
		setVisible(true, scene.missionInfo);
		scene.missionInfoTimer = new Counter();
	}

	// The mission's result: its text (the course's third text for it) while it shows, in the popup over the run.
	public static void showResult(boolean show, PlayScene scene)
	{
		Skater world = scene.world;
		setText(world.tracks[world.stage].tertiaryTexts[world.activeIndex], scene.messageLabel);
		setVisible(show, scene.messageLabel);

		if (show)
			openPopup(world.tracks[world.stage].tertiaryTexts[world.activeIndex], scene);
	}

	// The missions are read once (their steps are there); the pack they come from (20) is loaded again while the
	// courses' texts are read again in another language (slotsLoaded).
	public static boolean skipsMissions(Skater world)
	{
		return world.missions[0].steps != null && world.slotsLoaded;
	}

	public static void startBoost(PlayScene scene)
	{
		scene.world.trail = true;
		scene.renderer.player.trailLength = 0;
	}

	// The mission starts over: its steps not done, its clock (timer) from now.
	public static void startMission(Cell mission)
	{
		mission.started = true;
		mission.completed = mission.won = mission.lost = false;
		mission.code = 0;
		mission.timer = game.screen.world.timer.value;

		for (int i = 0; i < mission.count; i++)
		{
			mission.steps[i].completed = false;
			mission.steps[i].timer = 0;
		}
	}

	// ---- the run's keys ----

	// On the ground: faster (forward) or slower; in the air, a spin.
	public static void steer(boolean forward, PlayScene scene)
	{
		Skater rider = scene.rider;

		// In the air, one spin a jump, and not during a trick: target stays above 0 until
		// resetTrick. On the ground the speed moves by a quarter of a unit, held between 2 and 14
		// units a second, and is then divided by airScale.
		if (rider.motion == 2)
		{
			if (rider.spin == 0 && rider.trick == 0 && rider.target == 0)
			{
				rider.spin = forward ? 1 : -1;
				rider.threshold = 360;
			}
		}
		else if (rider.motion <= 1 && rider.speedX != 0)
			rider.speedX = Math.max(2 * UNIT, Math.min(14 * UNIT, rider.speedX + (forward ? UNIT : -UNIT) / 4)) / rider.airScale;
	}

	// ---- the rider: speeds in units a second; airScale 1, 2 while the boost slows it ----

	public static int stepX(int time, Skater rider)
	{
		// The product is done in long, because 14 units a second (917504) times 3000 ms overflows
		// an int. 8 units a second over 16 ms gives 8388.
		return (int)((long)rider.speedX * time / 1000);
	}

	// Rolling: to the ground under it (its x has moved already); else by its speed.
	public static int stepY(int time, Skater rider)
	{
		if (rider.motion <= 1)
			return heightAt(rider.posX, rider.box) - rider.posY;

		return (int)((long)rider.current * time / 1000);
	}

	public static void stopPlayer(Skater rider)
	{
		rider.speedX = 0;
	}

	// At the end of the last box the rider stops.
	public static void stopSliding(Skater rider)
	{
		if (rider.boxIndex + 1 >= rider.boxCount)
			rider.speedX = 0;
	}

	public static void stopVibration(SkaterMIDlet device)
	{
		// vibrate(0) stops any vibration.
		device.handle.vibrate(0);
		device.handle = null;
	}

	// At least a millisecond: each step of the run's loop takes some of its time.
	public static int timeForDistance(int distance, Skater rider)
	{
		// A stopped rider gives 1 ms, so a loop over steps still moves on. 4 units at 8 units a
		// second take 500 ms.
		return rider.speedX == 0 ? 1 : Math.max(1, (int)((long)distance * 1000 / Math.abs(rider.speedX)));
	}

	// The time to fall the gap (below, so negative) at the speed it falls.
	public static int timeForFall(int gap, Skater rider)
	{
		// Rising or level gives 0. Gap and current are both negative, so the time is positive: -2
		// units at -4 units a second take 500 ms.
		return rider.current >= 0 ? 0 : (int)((long)gap * 1000 / rider.current);
	}

	// A language item's id is 30 and the language's code.
	public static int toCategory(int itemId)
	{
		// Item 35 is language 5.
		return itemId - 30;
	}

	public static int toTrackX(int x, Skater rider)
	{
		return x;
	}

	// In the air: falling (locked) or still rising.
	public static void touchDown(Skater rider)
	{
		rider.locked = rider.current < 0;
	}

	// Where the rider is on the map (pixels, y down), its shadow on the ground while it flies, and its trail.
	public static void updateAnimation(int time, int delta, GameState state)
	{
		Skater rider = state.rider;
		// Shifting by 12 gives pixels, 4096 to a pixel, since a unit of 65536 is 16 pixels. y is
		// turned to point down for the screen.
		state.anchorX = (short)(rider.posX >> 12);
		state.anchorY = (short)-(rider.posY >> 12);
		// -1 means no shadow while the rider is on the ground.
		state.hoverY = rider.motion == 2 && rider.box != null ? (short)-(heightAt(rider.posX, rider.box) >> 12) : -1;
		state.timer += delta;

		// A snapshot of the trail is taken every 80 ms into a ring of 6 slots.
		if (rider.track.trail && state.timer >= 80)
		{
			Slot snap = state.trailSlots[state.trailNext];
			snap.snapX = state.anchorX + state.partsX;
			snap.snapY = state.anchorY + state.partsY;

			for (int i = 0; i < 6; i++)
				snap.frames[i] = state.parts[i].frame;

			// trailNext wraps at 6, and trailLength stops at 5.
			state.trailNext = (state.trailNext + 1) % 6;
			state.trailLength = Math.min(5, state.trailLength + 1);
		}

		// The 80 ms count restarts whether or not a snapshot was taken, and any time over 80 is
		// dropped.
		if (state.timer >= 80)
			state.timer = 0;
	}

	// The camera follows the rider: a third of the screen ahead of it, its feet two thirds down.
	public static void updateCamera(int time, AudioConfig config)
	{
		GameState state = config.owner;
		// 60 and 150 pixels put the rider about a third of 176 across and two thirds of 220 down.
		// The minimum is applied last, so it wins when a map is smaller than the screen.
		config.scrollX = (short)Math.max(config.minX, Math.min(config.maxX, state.anchorX - 60));
		config.scrollY = (short)Math.max(config.minY, Math.min(config.maxY, state.anchorY - 150));
		config.depth = 0;
	}

	// The pose of the rider's parts: 0 waiting, 1 rolling, 2 in the air, 3 a trick, 4 a spin, 5 down.
	public static void updatePose(Skater rider)
	{
		setPose(rider.motion == 5 ? 0 : rider.motion <= 1 ? 1 : rider.motion == 2 ? rider.spin != 0 ? 4 : rider.trick != 0 ? 3 : 2 : 5, rider);

		// Once landed, the next jump counts its time in the air from 0.
		if (rider.motion != 2)
			rider.airTime = 0;
	}

	// The sound question's choice is the one in force.
	public static void updateSelection(ActionScreen screen)
	{
		Node menu = (Node)screen.page;

		// 30 is sound on and 31 is off, the same items as handleCommand's 30 and 31.
		for (int i = 0; i < menu.children.size(); i++)
			if (getChild(i, menu) instanceof Node && ((Node)getChild(i, menu)).itemId == (screen.gameHost.soundEnabled ? 30 : 31))
				setSelected(i, true, menu);
	}

	public static void vibrate(int time, SkaterMIDlet device)
	{
		device.handle = Display.getDisplay(device);
		device.handle.vibrate(time);
	}

	// How far x is from the end (direction 1) or the start of box index.
	public static int distanceToEdge(int x, int direction, int index, Box[] boxes, int count)
	{
		return direction > 0 ? getEnd(boxes[index]) - x : x - boxes[index].start;
	}

	// Child index of node is selected: of a choice (node type 4) only it is shown; in a menu, the first child of
	// each item (its highlight) is shown on the selected one only. The screen whose page holds it hears of it (-128).
	public static void setSelected(int index, boolean selected, Node node)
	{
		node.selected = index;

		for (int i = 0; i < node.children.size(); i++)
		{
			Entity child = getChild(i, node);

			// A choice (node type 4) shows only the selected child.
			if (node.nodeType == 4)
				setVisible(i == index, child);
			else if (child instanceof Node && ((Node)child).children.size() > 0)
				setVisible(selected && i == index, getChild(0, (Node)child));
		}

		// Deselecting hides every highlight and tells no one. Otherwise the owners are walked up
		// to the first ActionScreen, which hears -128; an index of -1 tells no one.
		for (Entity screen = node; selected && index >= 0 && screen != null; screen = screen.owner)
			if (screen instanceof ActionScreen)
			{
				((ActionScreen)screen).handleInput(getChild(index, node), -128, 1);
				return;
			}
	}
}
