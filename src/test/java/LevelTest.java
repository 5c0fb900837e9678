import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads levels given as lines and runs frames through Game, as the start does.
 */
abstract class LevelTest {
	
	/**
	 * A 5 by 3 interior inside walls; '@' at tile 2,2 is pixel 40,40.
	 */
	static final List<String> ROOM = List.of("#######", "#.....#", "#.@...#", "#.....#", "#######");
	
	/**
	 * Loads a 5 x 3 room with the hero at its left, after the given settings.
	 */
	static void room(String... settings) throws Exception {
		// Settings come before the rows; load accepts them on any line.
		List<String> lines = new ArrayList<>(List.of(settings));
		lines.addAll(ROOM);
		load(lines.toArray(new String[0]));
	}
	
	static void load(String... lines) throws Exception {
		Path file = Files.createTempFile("level", ".txt");
		// The temporary file is removed when the JVM exits.
		file.toFile().deleteOnExit();
		Files.write(file, List.of(lines));
		Level.load(file.toString());
	}
	
	/**
	 * Runs count frames with keys held and answers what the level printed; a stack trace fails.
	 */
	static String frames(int count, String keys) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		// Anything on standard error, such as a stack trace, fails the assertion below.
		System.setErr(new PrintStream(errors));
		try {
			for (int i = 1; i <= count; i++) {
				// Frame numbers restart at 1 on every call.
				Game.frame(i, keys);
			}
		} finally {
			// Restored in finally, so a throwing frame does not leave the streams captured.
			System.setOut(out);
			System.setErr(err);
		}
		assertEquals("", errors.toString());
		return printed.toString();
	}
	
}
