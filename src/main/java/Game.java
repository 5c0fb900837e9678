import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The start: java -cp target/classes Game LEVEL_FILE, then one line of standard input per frame of
 * 36 ms naming the keys held (up down left right fire), and one line printed per frame.
 */
public final class Game {
	
	// A key's bit in GameEngine.keys is 1 << its index here.
	private static final List<String> KEYS = List.of("", "right", "left", "down", "up", "fire");
	
	public static void main(String[] args) throws Exception {
		try {
			// With no argument the index throws too, so a missing argument also prints the usage
			// and exits with 1.
			Level.load(args[0]);
		} catch (Exception e) {
			System.out.println("usage: java -cp target/classes Game LEVEL_FILE (" + e + ")");
			System.exit(1);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		int number = 0;
		// One output line per input line, until standard input ends; frame numbers start at 1.
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			System.out.println(frame(++number, line));
		}
	}
	
	/**
	 * Runs one frame of 36 ms with the keys named in keys held, and answers the line it prints.
	 */
	public static String frame(int number, String keys) {
		GameEngine.keys = 0;
		// trim drops leading spaces, so a blank line splits to one empty word. That word is index
		// 0 and gives no bit, as does an unknown word, whose index is -1.
		for (String key : keys.trim().split("\\s+")) {
			int index = KEYS.indexOf(key);
			GameEngine.keys |= index > 0 ? 1 << index : 0;
		}
		Sprite hero = Level.heroSprite;
		// The hero updates before the effect moves, so an effect it spawns moves 4 px in that same
		// frame.
		hero.update(36);
		
		Sprite effect = Level.effect;
		if (effect != null && effect.active) {
			effect.posX += effect.direction == 1 ? 4 : effect.direction == 3 ? -4 : 0;
			effect.posY += effect.direction == 2 ? 4 : effect.direction == 0 ? -4 : 0;
			// The effect stops on the first position that touches a wall and keeps it. Once
			// inactive it neither moves nor prints.
			effect.active = GameEngine.isFree(effect);
		}
		for (Sprite sprite : Level.sprites) {
			sprite.update(36);
		}
		
		StringBuilder line = new StringBuilder(number + " hero " + hero.posX + " " + hero.posY
				+ " state " + hero.state + " facing " + (hero instanceof Player ? hero.direction : hero.facing)
				+ " anim " + hero.animId);
		// hold is printed only when it is nonzero.
		if (Level.holdLevel != 0) {
			line.append(" hold ").append(Level.holdLevel);
		}
		if (effect != null && effect.active) {
			line.append(" effect ").append(effect.posX).append(' ').append(effect.posY);
		}
		for (Sprite sprite : Level.sprites) {
			line.append(" sprite ").append(sprite.posX).append(' ').append(sprite.posY).append(' ').append(sprite.state);
		}
		return line.toString();
	}
	
}
