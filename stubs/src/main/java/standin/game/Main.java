// Stand-in for the game's launcher, which can't be had here:
// java -jar game.jar --gameDir <dir> [--version 26.1], then one command a line on standard input.
package standin.game;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        String version = "26.1";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--version" -> version = args[i + 1];
                default -> System.out.println("[game] unknown option: " + args[i]);
            }
        }
        Game game = Game.start(gameDir, version);
        // The standard-input command console is only in this stub; the real game client reads no
        // commands from its console.
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while (game.isRunning() && (line = in.readLine()) != null) {
                    try {
                        game.command(line);
                    } catch (RuntimeException e) {
                        System.out.println("[game] " + line + ": " + e);
                    }
                }
                game.command("quit");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "Console");
        console.setDaemon(true);
        console.start();
        game.awaitStop();
        System.exit(0);
    }
}
