/*
 * Runs the whole client start once for the class in a separate JVM, on a game directory built
 * under a temporary folder, then checks what it printed and the files it left. start writes the
 * policy JSON into a folder beside the game directory and launches the KnotClient main class with
 * the test's own java binary and class path. It returns the exit code after collecting stdout and
 * stderr together. startClient fills the static output, which the first four tests only read, so
 * they depend on that one run having exited with 0. The last test builds its own broken directory
 * and starts again.
 */
package net.talnodor.visuals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Starts the client as the README does, in a child java process (Mixin is bootstrapped once per JVM),
// with a policy of the test's own ahead of the bundled one on the class path.
class StartTest {
    /**
     * Used as the policy's packFile, as the zip name under resourcepacks and as the file/ entry in
     * options.txt, so all three must agree.
     */
    private static final String PACK = "Talnodor-v2.2-visual-compat-generated.zip";

    @TempDir
    static Path dir;
    static String output;

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    // Runs the start with this policy on this game directory; gives its exit code and output.
    private static int start(Path gameDir, String entries, StringBuilder printed) throws Exception {
        // For a game directory named game this gives game-policy beside it, outside the game
        // directory itself.
        Path policy = gameDir.resolveSibling(gameDir.getFileName() + "-policy");
        // The entries text is spliced in raw, so it must be a JSON array; the alias points
        // cobblemon:pikachu_alias at the built-in bulbasaur.
        write(policy.resolve("talnodor-visual-policy.json"), "{\"packFile\": \"" + PACK + "\", \"format\": 34, \"entries\": " + entries
            + ", \"builtinAliases\": {\"cobblemon:pikachu_alias\": \"cobblemon:bulbasaur\"}}");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-classpath",
            policy + File.pathSeparator + System.getProperty("java.class.path"),
            "net.fabricmc.loader.impl.launch.knot.KnotClient", "--gameDir", gameDir.toString()).redirectErrorStream(true).start();
        // Reading all output before waitFor drains the pipe, so a child that prints a lot cannot
        // block on a full buffer and hang the test.
        printed.append(new String(process.getInputStream().readAllBytes()));
        return process.waitFor();
    }

    @BeforeAll
    static void startClient() throws Exception {
        Path game = dir.resolve("game");
        // A folder counts as a mod when its fabric.mod.json has the id looked up, so the cobblemon
        // entries read from this folder.
        write(game.resolve("mods/cobblemon/fabric.mod.json"), "{\"id\": \"cobblemon\"}");
        write(game.resolve("mods/cobblemon/poser.json"), "{\"head\": \"bedrock(pika, idle)\"}");
        write(game.resolve("mods/cobblemon/anim.json"), "{\"animations\": {\"animation.pika.ground_idle\": {\"bones\": {}}}}");
        write(game.resolve("mods/cobblemon/model.json"), "{\"minecraft:geometry\": [{\"bones\": [{\"name\": \"head\"}]}]}");
        write(game.resolve("mods/cobblemon/skin.png"), "skin");
        // The model entry's synchroSource is read from this second mod; its head bone carries a
        // locator, and the stats are expected to count 1 locator model.
        write(game.resolve("mods/cobblemon_synchro_machine/fabric.mod.json"), "{\"id\": \"cobblemon_synchro_machine\"}");
        write(game.resolve("mods/cobblemon_synchro_machine/synchro.json"),
            "{\"minecraft:geometry\": [{\"bones\": [{\"name\": \"head\", \"locators\": {\"beam\": [0, 1, 0]}}]}]}");
        write(game.resolve("resourcepacks/other.zip"), "other pack");
        write(game.resolve("options.txt"), "resourcePacks:[\"vanilla\",\"file/" + PACK + "\",\"file/other.zip\"]\n");
        StringBuilder printed = new StringBuilder();
        // Four entries, hence 4 in the stats; anim.json holds only ground_idle, so the required
        // battle_idle has to be filled by a fallback.
        int exit = start(game, """
            [{"kind": "poser", "mod": "cobblemon", "source": "poser.json", "dest": "poser.json", "groupMap": {"pika": "pikachu"}},
             {"kind": "animation", "mod": "cobblemon", "source": "anim.json", "dest": "anim.json", "group": "pikachu",
              "allowedBones": [], "requiredAnimations": ["battle_idle"], "loopAnimations": []},
             {"kind": "model", "mod": "cobblemon", "source": "model.json", "dest": "model.json", "synchroSource": "synchro.json"},
             {"kind": "copy", "mod": "cobblemon", "source": "skin.png", "dest": "skin.png"}]""", printed);
        output = printed.toString();
        assertEquals(0, exit, output);
    }

    @Test
    void startGeneratesThePackFromTheModsFiles() throws IOException {
        try (ZipFile pack = new ZipFile(dir.resolve("game/resourcepacks/" + PACK).toFile())) {
            // groupMap turns the unquoted legacy bedrock(pika, idle) into q.bedrock with pikachu;
            // the JSON comes back compact, without spaces.
            assertEquals("{\"head\":\"q.bedrock('pikachu', 'idle')\"}", new String(pack.getInputStream(pack.getEntry("poser.json")).readAllBytes()));
            assertEquals("skin", new String(pack.getInputStream(pack.getEntry("skin.png")).readAllBytes()));
        }
        JsonObject stats = JsonParser.parseString(Files.readString(dir.resolve("game/logs/talnodor-visual-generation.json"))).getAsJsonObject();
        assertEquals(4, stats.get("entries").getAsInt());
        assertEquals(1, stats.get("locatorModels").getAsInt());
        assertTrue(output.contains("4 entries, 1 locator models, 1 action fallbacks"), output);
    }

    @Test
    void aliasSharesItsTargetsPoser() {
        // bulbasaur_poser is the value the repository stub registers for cobblemon:bulbasaur; the
        // alias must print the same value.
        assertTrue(output.contains("Poser cobblemon:bulbasaur -> bulbasaur_poser"), output);
        assertTrue(output.contains("Poser cobblemon:pikachu_alias -> bulbasaur_poser"), output);
    }

    @Test
    void generatedPackIsLastOnce() {
        // vanilla and other.zip keep their order, and the generated pack moves from the middle to
        // the end and is listed once.
        assertTrue(output.contains("Enabled packs: [vanilla, file/other.zip, file/" + PACK + "]"), output);
    }

    @Test
    void almanacLookupWaitsForItsConfig() {
        assertTrue(output.contains("Almanac patterns before its config: null"), output);
        // The later list equals AlmanacConfigFabric's default itemPatterns.
        assertTrue(output.contains("Almanac patterns after its config: [minecraft:.*_spawn_egg, cobblemon:.*_ball]"), output);
    }

    @Test
    void missingAssetStopsTheStartAndKeepsTheEarlierPack() throws Exception {
        Path game = dir.resolve("broken");
        write(game.resolve("mods/cobblemon/fabric.mod.json"), "{\"id\": \"cobblemon\"}");
        write(game.resolve("resourcepacks/" + PACK), "earlier pack");
        StringBuilder printed = new StringBuilder();
        // gone.png is not in mods/cobblemon, so the only entry cannot find its source.
        int exit = start(game, "[{\"kind\": \"copy\", \"mod\": \"cobblemon\", \"source\": \"gone.png\", \"dest\": \"gone.png\"}]", printed);
        // KnotClient rethrows the cause from the game's main, so the exception ends the child with
        // a non-zero code.
        assertNotEquals(0, exit);
        assertTrue(printed.toString().contains("IllegalStateException: Talnodor visual repair could not be generated safely"), printed.toString());
        assertTrue(printed.toString().contains("Required asset missing: cobblemon:gone.png"), printed.toString());
        assertEquals("earlier pack", Files.readString(game.resolve("resourcepacks/" + PACK)));
    }
}
