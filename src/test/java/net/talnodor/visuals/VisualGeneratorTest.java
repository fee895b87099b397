/*
 * Calls VisualGenerator.generate inside the test's own JVM. The manifest is the given entries
 * array under format 34, files come from an in-memory map keyed mod:path, and the pack goes to
 * pack.zip in a fresh temporary directory. Each test reads the written entries back out of that
 * zip and checks the counters on the returned Stats. The cases cover each entry kind, the
 * rewriting of posers and animations, the merging of synchro locators, and inputs the generator
 * must refuse without touching an existing pack.
 */
package net.talnodor.visuals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisualGeneratorTest {
    /**
     * Not static, so each test gets its own directory and its pack.zip is absent unless the test
     * writes one.
     */
    @TempDir
    Path dir;

    private VisualGenerator.Stats generate(String entries, Map<String, String> files) throws IOException {
        JsonObject manifest = JsonParser.parseString("{\"format\": 34, \"entries\": " + entries + "}").getAsJsonObject();
        return VisualGenerator.generate(manifest, (mod, path) -> {
            String text = files.get(mod + ":" + path);
            // An unlisted file surfaces as an IOException from the reader.
            if (text == null) throw new IOException("No test file " + mod + ":" + path);
            return text.getBytes(StandardCharsets.UTF_8);
        }, dir.resolve("pack.zip"));
    }

    private String read(String name) throws IOException {
        try (ZipFile zip = new ZipFile(dir.resolve("pack.zip").toFile())) {
            return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private JsonObject json(String name) throws IOException {
        return JsonParser.parseString(read(name)).getAsJsonObject();
    }

    private static JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }

    @Test
    void entryKindsWriteTheirFiles() throws IOException {
        VisualGenerator.Stats stats = generate("""
            [{"kind": "json", "dest": "data.json", "data": {"x": 1}},
             {"kind": "copy", "mod": "cobblemon", "source": "skin.png", "dest": "assets/skin.png"},
             {"kind": "itemParent", "mod": "cobblemon", "source": "item.json", "dest": "item.json", "parent": "minecraft:item/generated"},
             {"kind": "timing", "mod": "cobblemon", "source": "anim.json", "dest": "anim.json"}]""", Map.of(
            "cobblemon:skin.png", "raw bytes",
            "cobblemon:item.json", "{\"parent\": \"old\", \"textures\": {}}",
            "cobblemon:anim.json", "{\"animations\": {\"a\": {\"animation_length\": 0.5, \"bones\": {\"head\": {\"rotation\": {\"1.25\": [0, 0, 0]}}}},"
                + " \"b\": {\"animation_length\": 2.0, \"bones\": {\"head\": {\"rotation\": {\"1.0\": [0, 0, 0]}}}}}}"));

        assertEquals(34, json("pack.mcmeta").getAsJsonObject("pack").get("pack_format").getAsInt());
        assertEquals(parse("{\"x\": 1}"), json("data.json"));
        assertEquals("raw bytes", read("assets/skin.png"));
        // Only parent is replaced; textures stays as in the source.
        assertEquals(parse("{\"parent\": \"minecraft:item/generated\", \"textures\": {}}"), json("item.json"));
        JsonObject animations = json("anim.json").getAsJsonObject("animations");
        // a is stretched to its last keyframe, 1.25; b keeps 2.0 because 1.0 already fits, hence
        // one timing repair.
        assertEquals(1.25, animations.getAsJsonObject("a").get("animation_length").getAsDouble());
        assertEquals(2.0, animations.getAsJsonObject("b").get("animation_length").getAsDouble());
        assertEquals(4, stats.entries);
        assertEquals(1, stats.timingRepairs);
    }

    @Test
    void poserRewritesLegacyCallsAndMapsGroups() throws IOException {
        generate("""
            [{"kind": "poser", "mod": "cobblemon", "source": "poser.json", "dest": "poser.json", "groupMap": {"pika": "pikachu"}}]""",
            Map.of("cobblemon:poser.json", """
                {"portrait": "bedrock(pika, idle)", "other": "q.bedrock('eevee', 'idle')",
                 "animations": {"idle": "bedrock('pika', 'idle')", "walk": "q.bedrock('pika', 'walk')"}}"""));

        JsonObject poser = json("poser.json");
        // Outside animations the unquoted legacy call becomes q.bedrock with pika mapped to
        // pikachu; eevee has no groupMap entry and is left as is.
        assertEquals("q.bedrock('pikachu', 'idle')", poser.get("portrait").getAsString());
        assertEquals("q.bedrock('eevee', 'idle')", poser.get("other").getAsString());
        // Inside animations both calls, with or without q., become q.bedrock_stateful.
        assertEquals("q.bedrock_stateful('pikachu', 'idle')", poser.getAsJsonObject("animations").get("idle").getAsString());
        assertEquals("q.bedrock_stateful('pikachu', 'walk')", poser.getAsJsonObject("animations").get("walk").getAsString());
    }

    @Test
    void animationFiltersBonesFillsRequiredAndLoops() throws IOException {
        // allowedBones keeps head and drops tail (1 filtered bone); battle_idle, physical_attack
        // and status are absent and get added, and empty.json gets ground_idle, which matches the
        // 4 missing animations.
        VisualGenerator.Stats stats = generate("""
            [{"kind": "animation", "mod": "cobblemon", "source": "anim.json", "dest": "anim.json", "group": "pikachu",
              "allowedBones": ["head"], "requiredAnimations": ["battle_idle", "physical_attack", "status"], "loopAnimations": ["ground_idle"]},
             {"kind": "emptyAnimation", "mod": "cobblemon", "source": "anim.json", "dest": "empty.json", "group": "pikachu",
              "allowedBones": [], "requiredAnimations": ["ground_idle"], "loopAnimations": []}]""",
            Map.of("cobblemon:anim.json", """
                {"animations": {"animation.pika.ground_idle": {"animation_length": 1.0, "bones": {"head": {}, "tail": {}}},
                                "animation.pika.physical": {"animation_length": 0.5, "bones": {}}}}"""));

        JsonObject animations = json("anim.json").getAsJsonObject("animations");
        // Source animations come first with pika renamed to pikachu, then the added ones in the
        // order requiredAnimations lists them.
        assertEquals(List.of("animation.pikachu.ground_idle", "animation.pikachu.physical", "animation.pikachu.battle_idle",
            "animation.pikachu.physical_attack", "animation.pikachu.status"), List.copyOf(animations.keySet()));
        // ground_idle is in loopAnimations, so it gains loop: true; tail is gone.
        assertEquals(parse("{\"animation_length\": 1.0, \"bones\": {\"head\": {}}, \"loop\": true}"), animations.get("animation.pikachu.ground_idle"));
        // battle_idle is a copy of ground_idle but without the loop flag.
        assertEquals(parse("{\"animation_length\": 1.0, \"bones\": {\"head\": {}}}"), animations.get("animation.pikachu.battle_idle"));
        // physical_attack is filled from the source's physical animation.
        assertEquals(animations.get("animation.pikachu.physical"), animations.get("animation.pikachu.physical_attack"));
        // status has nothing to copy and gets an empty 0.1-second animation, as ground_idle does
        // in empty.json.
        assertEquals(parse("{\"animation_length\": 0.1, \"bones\": {}}"), animations.get("animation.pikachu.status"));
        assertEquals(parse("{\"animation_length\": 0.1, \"bones\": {}}"), json("empty.json").getAsJsonObject("animations").get("animation.pikachu.ground_idle"));
        assertEquals(1, stats.filteredBones);
        assertEquals(4, stats.missingAnimations);
        assertTrue(stats.animationFallbacks.contains("pikachu:battle_idle -> ground_idle"));
    }

    @Test
    void modelMergesSynchroLocators() throws IOException {
        // synchroSource is looked up under the cobblemon_synchro_machine mod, not the entry's own
        // cobblemon.
        VisualGenerator.Stats stats = generate("""
            [{"kind": "model", "mod": "cobblemon", "source": "model.json", "dest": "model.json", "synchroSource": "synchro.json"}]""", Map.of(
            "cobblemon:model.json", """
                {"minecraft:geometry": [{"bones": [{"name": "body", "pivot": [0, 10, 0]},
                    {"name": "head", "parent": "body", "pivot": [0, 12, 1], "locators": {"eye": [0, 13, 1]}}]}]}""",
            "cobblemon_synchro_machine:synchro.json", """
                {"minecraft:geometry": [{"bones": [{"name": "body", "pivot": [0, 8, 0]},
                    {"name": "head", "parent": "body", "locators": {"eye": [9, 9, 9], "mouth": [0, 10, 2]}},
                    {"name": "synchro", "parent": "body", "pivot": [0, 9, 0], "locators": {"beam": [0, 9, 1], "glow": {"offset": [1, 9, 0]}}}]}]}"""));

        var bones = json("model.json").getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
        // The base head keeps its own eye, [0, 13, 1], over the synchro one; mouth is added with
        // its coordinates unchanged.
        assertEquals(parse("{\"eye\": [0, 13, 1], \"mouth\": [0, 10, 2]}"), bones.get(1).getAsJsonObject().get("locators"));
        // The synchro bone, absent from the base, comes with every y raised by 2, the gap between
        // the body pivots 10 and 8: 9 becomes 11 in pivot, beam and glow.
        assertEquals(parse("""
            {"name": "synchro", "parent": "body", "pivot": [0, 11, 0], "locators": {"beam": [0, 11, 1], "glow": {"offset": [1, 11, 0]}}}"""), bones.get(2));
        assertEquals(1, stats.locatorModels);
    }

    @Test
    void refusalsLeaveTheExistingPack() throws IOException {
        Path pack = dir.resolve("pack.zip");
        Files.writeString(pack, "earlier pack");
        Map<String, String> files = Map.of("cobblemon:a.json", "{}");
        for (String entry : List.of(
                "{\"kind\": \"copy\", \"mod\": \"cobblemon\", \"source\": \"a.json\", \"dest\": \"a.json\", \"sourceSHA256\": \"00\"}",
                "{\"kind\": \"copy\", \"mod\": \"cobblemon\", \"source\": \"a.json\", \"dest\": \"../a.json\"}",
                "{\"kind\": \"unknown\", \"mod\": \"cobblemon\", \"source\": \"a.json\", \"dest\": \"a.json\"}")) {
            assertThrows(IOException.class, () -> generate("[" + entry + "]", files), entry);
            assertEquals("earlier pack", Files.readString(pack));
        }
        // After all three refusals no file ending in .tmp may remain in the directory.
        try (var left = Files.list(dir)) {
            assertFalse(left.anyMatch(path -> path.toString().endsWith(".tmp")));
        }
    }
}
