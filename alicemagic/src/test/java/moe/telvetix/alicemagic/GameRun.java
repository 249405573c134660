package moe.telvetix.alicemagic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.game.Game;

/**
 * Starts the stand-in game with this mod found on the class path, types console commands and
 * reads what the game prints. One game a test class: surefire gives each class its own JVM.
 */
final class GameRun {
    private static final long TIMEOUT_MS = 10_000;

    final Path gameDir;
    private final List<String> lines = new ArrayList<>();
    private final Game game;
    private int cursor;

    private GameRun(Path gameDir) throws Exception {
        this.gameDir = gameDir;
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                console.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                synchronized (lines) {
                    lines.add(line.toString(StandardCharsets.UTF_8));
                    lines.notifyAll();
                }
                line.reset();
            }
        }, true, StandardCharsets.UTF_8));
        game = Game.start(gameDir, "26.1");
    }

    /** A game folder as the test laid it out before the start. */
    static GameRun start(Path gameDir) throws Exception {
        return new GameRun(gameDir);
    }

    static GameRun start() throws Exception {
        return start(Files.createTempDirectory("alice-magic-game"));
    }

    void run(String... commands) throws InterruptedException {
        for (String command : commands) game.command(command);
    }

    /** The next printed line, after the last one awaited, that starts with the prefix. */
    String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (lines) {
            while (true) {
                for (int i = cursor; i < lines.size(); i++) {
                    if (lines.get(i).startsWith(prefix)) {
                        cursor = i + 1;
                        return lines.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) fail("no line \"" + prefix + "...\" in time");
                lines.wait(left);
            }
        }
    }

    /** Types the command every 200 ms until a line starting with the prefix comes. */
    String poll(String command, String prefix) throws InterruptedException {
        for (long end = System.currentTimeMillis() + TIMEOUT_MS; System.currentTimeMillis() < end; ) {
            run(command);
            if (count(prefix, 200) > 0) return await(prefix);
        }
        return fail("no line \"" + prefix + "...\" in time");
    }

    boolean running() {
        return game.isRunning();
    }

    /** Lets the game run, then counts the lines since the last one awaited that start so. */
    int count(String prefix, long waitMs) throws InterruptedException {
        Thread.sleep(waitMs);
        synchronized (lines) {
            return (int) lines.subList(cursor, lines.size()).stream().filter(l -> l.startsWith(prefix)).count();
        }
    }

    void assertNone(String prefix, long waitMs) throws InterruptedException {
        assertEquals(0, count(prefix, waitMs), "unexpected \"" + prefix + "...\" line");
    }
}
