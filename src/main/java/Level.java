import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The level: its map of 16 px tiles, its settings, the camera and the level's sprites. Sound and
 * screen effects have no device here: each prints one line to standard output.
 */
public final class Level {
	
	public static GameEngine engine;
	public static Sprite effect;
	// The hero: Player reads heroSprite, Player2 reads player.
	public static Sprite heroSprite;
	public static Sprite player;
	// The other sprites of the level.
	public static Sprite[] sprites = new Sprite[0];
	
	// Level modes, each under Player's name and then Player2's.
	public static boolean iceLevel, slippery;
	public static boolean physicsOn, autoScroll;
	public static int fastFactor, slipDivisor;
	public static int slowFactor, speedDivisor;
	public static boolean cutscene, buttonHeld, blocked;
	public static long holdTime;
	public static int holdLevel;
	
	// The camera, under Player's names and then Player2's.
	public static int boundsLeft, boundsTop, boundsWidth, boundsHeight;
	public static int camLeft, camTop, camWidth, camHeight;
	
	// The hero's centre is clamped to these when clampToBounds (Player) or clampBounds (Player2).
	public static boolean clampToBounds, clampBounds;
	public static int minX, minY, maxX, maxY;
	
	private static String[] map = new String[0];
	private static int mapWidth, mapHeight;
	
	/**
	 * Loads a level file: lines name=value are settings, the others map rows. Every setting first
	 * goes back to its default.
	 */
	public static void load(String file) throws Exception {
		// Every setting is reset first, so nothing from an earlier load carries over.
		iceLevel = slippery = physicsOn = autoScroll = cutscene = buttonHeld = blocked = false;
		fastFactor = slipDivisor = slowFactor = speedDivisor = 12;
		holdTime = holdLevel = 0;
		boundsLeft = boundsTop = camLeft = camTop = 0;
		boundsWidth = camWidth = 176;
		boundsHeight = camHeight = 208;
		clampToBounds = clampBounds = true;
		effect = null;
		
		List<String> rows = new ArrayList<>();
		Map<String, String> settings = new LinkedHashMap<>();
		// Any line holding '=' is a setting. A repeated key keeps its first position but takes the
		// later value.
		for (String line : Files.readAllLines(Paths.get(file))) {
			int equals = line.indexOf('=');
			if (equals < 0) {
				rows.add(line);
			} else {
				settings.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
			}
		}
		map = rows.toArray(new String[0]);
		mapWidth = 0;
		for (String row : map) {
			// Rows may differ in length; the widest sets mapWidth, and cells past a short row's
			// end read as wall.
			mapWidth = Math.max(mapWidth, row.length() * 16);
		}
		mapHeight = map.length * 16;
		// The clamp keeps the centre half a 16 px sprite inside the map: "@." is 32 px wide, so
		// maxX is 24.
		minX = minY = 8;
		maxX = mapWidth - 8;
		maxY = mapHeight - 8;
		
		// hero is removed here so the field loop below never sees it. Any value other than Player2
		// gives Player, and both fields hold the same object.
		heroSprite = player = "Player2".equals(settings.remove("hero")) ? new Player2() : new Player();
		List<Sprite> others = new ArrayList<>();
		for (int ty = 0; ty < map.length; ty++) {
			for (int tx = 0; tx < map[ty].length(); tx++) {
				char c = map[ty].charAt(tx);
				if (c == '@') {
					// This sets the tile's centre: tile 2,2 gives 40,40. With several '@', the
					// last one wins.
					heroSprite.moveTo(tx * 16 + 8, ty * 16 + 8);
				} else if (c == 'E' || c == 'C') {
					Sprite enemy = new Sprite();
					enemy.type = 4;
					enemy.health = 1;
					enemy.moveTo(tx * 16 + 8, ty * 16 + 8);
					others.add(enemy);
					// Sprites are added in row order, each carrier directly followed by its item.
					if (c == 'C') {
						Sprite item = new Sprite();
						item.attached = false;
						item.moveTo(enemy.posX, enemy.posY - 8);
						enemy.carried = enemy.grabbed = item;
						others.add(item);
					}
				}
			}
		}
		sprites = others.toArray(new Sprite[0]);
		
		// Settings apply after placement, so posX and posY override the '@' tile. A Level field is
		// tried first, then a public field of the hero's class. A name that is neither throws
		// NoSuchFieldException.
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			Object target = null;
			Field field;
			try {
				field = Level.class.getField(setting.getKey());
			} catch (NoSuchFieldException e) {
				field = heroSprite.getClass().getField(setting.getKey());
				target = heroSprite;
			}
			String value = setting.getValue();
			Class<?> type = field.getType();
			// Any type other than boolean or long is parsed as an int; a bad number throws
			// NumberFormatException.
			field.set(target, type == boolean.class ? (Object) Boolean.valueOf(value)
					: type == long.class ? (Object) Long.valueOf(value) : (Object) Integer.valueOf(value));
		}
	}
	
	/**
	 * The tile at tile tx, ty: 1 wall '#' (and outside the map), 2 ledge '>', 3 ledge '<', else 0.
	 */
	public static int tileAt(int tx, int ty) {
		// indexOf gives -1 for any other char, hence 0. '>' is index 1, so 2.
		return "#><".indexOf(charAt(tx, ty)) + 1;
	}
	
	private static char charAt(int tx, int ty) {
		// Negative indexes, rows past the end and cells past a row's end all read as '#'.
		return ty >= 0 && ty < map.length && tx >= 0 && tx < map[ty].length() ? map[ty].charAt(tx) : '#';
	}
	
	public static int tileType(int px, int py) {
		// Division truncates toward zero, so px from -15 to -1 reads tile 0, not outside.
		return tileAt(px / 16, py / 16);
	}
	
	/**
	 * A pit 'O' lies under pixel px, py.
	 */
	public static boolean isPitAt(int px, int py) {
		return charAt(px / 16, py / 16) == 'O';
	}
	
	public static boolean isIceAt(int tx, int ty) {
		return charAt(tx, ty) == '*';
	}
	
	public static boolean onSurface(int tx, int ty) {
		return isIceAt(tx, ty);
	}
	
	public static boolean isWaterAt(int tx, int ty) {
		return charAt(tx, ty) == '~';
	}
	
	public static boolean isWater(int tx, int ty) {
		return isWaterAt(tx, ty);
	}
	
	public static boolean isHazardTile(int tx, int ty) {
		return charAt(tx, ty) == '^';
	}
	
	public static boolean isLadder(int tx, int ty) {
		return charAt(tx, ty) == 'H';
	}
	
	public static void hazardHit() {
		System.out.println("hazard");
	}
	
	public static void splash() {
		System.out.println("splash");
	}
	
	public static void flash() {
		System.out.println("flash");
	}
	
	public static void showHint() {
		System.out.println("hint");
	}
	
	public static void playSound(int sound) {
		System.out.println("sound " + sound);
	}
	
	/**
	 * Centres the camera on x, y, kept inside the map.
	 */
	public static void focusOn(int x, int y) {
		// For example, x 300 with width 176 asks for left 212.
		scrollBy(x - (boundsWidth >> 1) - boundsLeft, y - (boundsHeight >> 1) - boundsTop);
	}
	
	public static void centerOn(int x, int y) {
		focusOn(x, y);
	}
	
	/**
	 * Moves the camera, kept inside the map.
	 */
	public static void scrollBy(int dx, int dy) {
		// min comes before max, so a map narrower than the camera pins it at 0. On a 640 px map,
		// left is at most 464.
		boundsLeft = camLeft = Math.max(0, Math.min(boundsLeft + dx, mapWidth - boundsWidth));
		boundsTop = camTop = Math.max(0, Math.min(boundsTop + dy, mapHeight - boundsHeight));
	}
	
	public static void scroll(int dx, int dy) {
		scrollBy(dx, dy);
	}
	
}
