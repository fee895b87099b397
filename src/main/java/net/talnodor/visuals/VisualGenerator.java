/*
 * Assembles a resource-pack zip from a JSON manifest. generate first writes pack.mcmeta, then
 * processes the manifest entries in order. Each entry's bytes come either inline or from a Source
 * read (optionally checked against a SHA-256), and the parsed JSON may be transformed according to
 * the entry kind before it is written under the entry's dest path. Poser files go through rewrite,
 * animation files through animation, timing files through fixTimings, and models may gain locator
 * bones through addLocators; these helpers rely on maxFrame and translate. The zip is built in a
 * temporary file beside the target, read back in full, then moved over the target, while a Stats
 * object counts the changes made.
 */
package net.talnodor.visuals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Builds the Pokémon visual resource pack described by a manifest.
 *
 * <p>The manifest contains the file list, transformation rules and optional source
 * hashes; non-inline entries are read from the installed mods through a {@link Source}.
 */
public final class VisualGenerator {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Matches an unqualified bedrock(a, b) call whose two arguments are plain identifiers, quoted
     * or not, and captures both arguments. The lookbehind skips calls already prefixed with a name
     * or dot, such as q.bedrock(.
     */
    private static final Pattern LEGACY = Pattern.compile("(?<![a-zA-Z0-9_.])bedrock\\(\\s*['\"]?([a-zA-Z0-9_-]+)['\"]?\\s*,\\s*['\"]?([a-zA-Z0-9_-]+)['\"]?\\s*\\)");
    /**
     * Matches q.bedrock or query.bedrock, optionally with a suffix such as _stateful, up to the
     * first quoted argument. Group 1 is the prefix through the opening quote, group 2 the argument
     * and group 3 the closing quote, so only the argument is replaced.
     */
    private static final Pattern BEDROCK = Pattern.compile("((?:q|query)\\.bedrock(?:_[a-z_]+)?\\(\\s*['\"])([^'\"]+)(['\"])");

    /**
     * Supplies raw file bytes for a mod id and a path inside that mod. An IOException from this
     * call aborts generation.
     */
    public interface Source { byte[] read(String modId, String path) throws IOException; }

    /**
     * Counters filled during one generate call and returned to the caller. animationFallbacks
     * records one text line per required animation that had to be synthesized.
     */
    public static final class Stats {
        public int entries, locatorModels, missingAnimations, timingRepairs, filteredBones;
        public final List<String> animationFallbacks = new ArrayList<>();
    }

    private VisualGenerator() { }

    /**
     * The manifest must contain an integer format and an entries array. Each entry needs a kind
     * and a dest; entries that are not json also need a mod and a source. Any failure throws, and
     * the finally block then removes the partly written temporary file, so the existing target is
     * left untouched.
     */
    public static Stats generate(JsonObject manifest, Source source, Path output) throws IOException {
        Stats stats = new Stats();
        Path target = output.toAbsolutePath().normalize();
        Files.createDirectories(target.getParent());
        // The temporary file is created in the target's own directory so that the final move stays
        // on one file system, which the atomic move attempt needs.
        Path temporary = Files.createTempFile(target.getParent(), "talnodor-visual-", ".tmp");
        // Keyed by mod:path, so a source listed by several entries is read, and hash-checked, only
        // once. Each use parses the cached bytes afresh, so transforms never alter the cached
        // data.
        Map<String, byte[]> cache = new HashMap<>();
        try {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
                JsonObject root = new JsonObject();
                JsonObject pack = new JsonObject();
                pack.addProperty("pack_format", manifest.get("format").getAsInt());
                pack.addProperty("description", "Talnodor v2.2 coherent Pokemon visuals and Synchro locators");
                root.add("pack", pack);
                write(zip, "pack.mcmeta", bytes(root));

                for (JsonElement item : manifest.getAsJsonArray("entries")) {
                    JsonObject entry = item.getAsJsonObject();
                    String kind = str(entry, "kind");
                    byte[] data;
                    if (kind.equals("json")) {
                        data = bytes(entry.get("data"));
                    } else {
                        String mod = str(entry, "mod");
                        String sourcePath = str(entry, "source");
                        String key = mod + ":" + sourcePath;
                        data = cache.get(key);
                        if (data == null) {
                            data = source.read(mod, sourcePath);
                            // The expected hash is compared as a string against lowercase hex, so
                            // a manifest value in uppercase would not match.
                            if (entry.has("sourceSHA256") && !sha(data).equals(str(entry, "sourceSHA256"))) {
                                throw new IOException("Installed visual asset differs from tested v2.2 source: " + key);
                            }
                            cache.put(key, data);
                        }

                        // copy entries keep their raw bytes. Every other non-json kind must parse
                        // as a JSON object and is re-serialized through GSON even when no change
                        // is made, as happens for a model without synchroSource.
                        if (!kind.equals("copy")) {
                            JsonObject json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                            switch (kind) {
                                case "model" -> {
                                    // The locator source is read straight from a fixed mod id and
                                    // bypasses the cache and the hash check.
                                    if (entry.has("synchroSource")) {
                                        JsonObject locators = JsonParser.parseString(new String(
                                            source.read("cobblemon_synchro_machine", str(entry, "synchroSource")), StandardCharsets.UTF_8)).getAsJsonObject();
                                        addLocators(json, locators);
                                        stats.locatorModels++;
                                    }
                                }
                                case "poser" -> json = rewrite(json, entry.getAsJsonObject("groupMap")).getAsJsonObject();
                                // For emptyAnimation the source file is still read and parsed, but
                                // an empty object is passed on, so the output holds only the
                                // synthesized required animations.
                                case "animation", "emptyAnimation" -> json = animation(kind.equals("emptyAnimation") ? new JsonObject() : json, entry, stats);
                                case "timing" -> fixTimings(json, stats);
                                case "itemParent" -> json.addProperty("parent", str(entry, "parent"));
                                default -> throw new IOException("Unsupported generation instruction " + kind);
                            }
                            data = bytes(json);
                        }
                    }
                    write(zip, str(entry, "dest"), data);
                    stats.entries++;
                }
            }

            // Opening the finished zip and draining every entry makes structural or data
            // corruption surface as an IOException before the target is replaced.
            try (ZipFile verify = new ZipFile(temporary.toFile())) {
                Enumeration<? extends ZipEntry> entries = verify.entries();
                byte[] buffer = new byte[16 * 1024];
                while (entries.hasMoreElements()) {
                    try (InputStream stream = verify.getInputStream(entries.nextElement())) { while (stream.read(buffer) >= 0) { } }
                }
            }
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return stats;
        } finally {
            // After a successful move the temporary path no longer exists, so this only deletes
            // the file when generation failed.
            Files.deleteIfExists(temporary);
        }
    }

    private static void write(ZipOutputStream zip, String relative, byte[] data) throws IOException {
        // Names that start with a slash or contain .. or a backslash are rejected before any entry
        // is written.
        if (relative.startsWith("/") || relative.contains("..") || relative.contains("\\")) throw new IOException("Unsafe resource name " + relative);
        ZipEntry entry = new ZipEntry(relative);
        // Every entry gets the same fixed modification time, so identical inputs produce identical
        // entry metadata.
        entry.setTime(1_792_195_200_000L);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private static String sha(byte[] data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }

    private static byte[] bytes(JsonElement json) { return GSON.toJson(json).getBytes(StandardCharsets.UTF_8); }
    private static String str(JsonObject object, String key) { return object.get(key).getAsString(); }

    private static JsonElement rewrite(JsonElement value, JsonObject groups) { return rewrite(value, groups, false); }

    /**
     * Rebuilds the JSON tree, rewriting string values only. inAnimations becomes true below an
     * object-valued animations or namedAnimations key and stays true for everything beneath it.
     * For example, with groups {"old":"new"} inside animations, bedrock(old, idle) becomes
     * q.bedrock_stateful('new', 'idle').
     */
    private static JsonElement rewrite(JsonElement value, JsonObject groups, boolean inAnimations) {
        if (value.isJsonObject()) {
            JsonObject result = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                result.add(entry.getKey(), rewrite(entry.getValue(), groups, inAnimations
                    || ((entry.getKey().equals("animations") || entry.getKey().equals("namedAnimations")) && entry.getValue().isJsonObject())));
            }
            return result;
        }
        if (value.isJsonArray()) {
            JsonArray result = new JsonArray();
            for (JsonElement child : value.getAsJsonArray()) result.add(rewrite(child, groups, inAnimations));
            return result;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            // Legacy calls are normalized first, using the stateful form inside animation
            // sections, so the BEDROCK pass below also sees them.
            String text = LEGACY.matcher(value.getAsString()).replaceAll((inAnimations ? "q.bedrock_stateful(" : "q.bedrock(") + "'$1', '$2')");
            // Inside animation sections, existing plain q.bedrock( or query.bedrock( calls are
            // also switched to the stateful variant.
            if (inAnimations) text = text.replaceAll("\\b(q|query)\\.bedrock\\(", "$1.bedrock_stateful(");
            Matcher matcher = BEDROCK.matcher(text);
            StringBuffer replacement = new StringBuffer();
            while (matcher.find()) {
                // First arguments not listed in groups are kept as they are. quoteReplacement
                // stops $ or \ in a mapped name from being read as regex syntax.
                JsonElement mapped = groups.get(matcher.group(2));
                matcher.appendReplacement(replacement, Matcher.quoteReplacement(
                    matcher.group(1) + (mapped == null ? matcher.group(2) : mapped.getAsString()) + matcher.group(3)));
            }
            matcher.appendTail(replacement);
            return new JsonPrimitive(replacement.toString());
        }
        return value.deepCopy();
    }

    /**
     * The result is keyed by the last dotted segment of each animation name, so
     * animation.x.ground_idle becomes ground_idle. If two names share a suffix, the later value
     * wins but keeps the first one's position. Bones missing from allowedBones are dropped from
     * every animation.
     */
    private static JsonObject animation(JsonObject output, JsonObject instruction, Stats stats) {
        String poser = str(instruction, "group");
        JsonObject animations = output.has("animations") ? output.getAsJsonObject("animations") : new JsonObject();
        Set<String> allowed = new HashSet<>();
        for (JsonElement bone : instruction.getAsJsonArray("allowedBones")) allowed.add(bone.getAsString());
        Map<String, JsonObject> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
            String suffix = entry.getKey().substring(entry.getKey().lastIndexOf('.') + 1);
            JsonObject animation = entry.getValue().getAsJsonObject().deepCopy();
            if (animation.has("bones")) {
                JsonObject bones = animation.getAsJsonObject("bones");
                List<String> remove = new ArrayList<>();
                for (String bone : bones.keySet()) if (!allowed.contains(bone)) remove.add(bone);
                for (String bone : remove) { bones.remove(bone); stats.filteredBones++; }
            }
            result.put(suffix, animation);
        }

        // Several poser states can share one action ("physical" and "physical_attack").
        // Keep every required state resolvable, falling back to a related animation or,
        // failing that, to a short neutral pose.
        for (JsonElement requiredElement : instruction.getAsJsonArray("requiredAnimations")) {
            String required = requiredElement.getAsString();
            // Because filled entries are added to result, a later required name can fall back to
            // an animation synthesized earlier in this loop.
            if (result.containsKey(required)) continue;
            String fallback = findFallback(required, result.keySet());
            JsonObject template;
            if (fallback != null) {
                template = result.get(fallback).deepCopy();
            } else {
                template = new JsonObject();
                // With no related animation, the neutral pose is a 0.1 second animation with no
                // bones.
                template.addProperty("animation_length", 0.1D);
                template.add("bones", new JsonObject());
            }
            result.put(required, template);
            stats.missingAnimations++;
            stats.animationFallbacks.add(poser + ":" + required + " -> " + (fallback == null ? "neutral optional action" : fallback));
        }

        for (JsonElement loopElement : instruction.getAsJsonArray("loopAnimations")) {
            JsonObject animation = result.get(loopElement.getAsString());
            // Loop names that match no animation are ignored.
            if (animation != null) animation.addProperty("loop", true);
        }
        JsonObject repaired = new JsonObject();
        JsonObject repairedAnimations = new JsonObject();
        repaired.addProperty("format_version", "1.8.0");
        for (Map.Entry<String, JsonObject> entry : result.entrySet()) {
            // Names are rebuilt as animation.<group>.<suffix>, so the output uses the group from
            // the instruction, whatever prefix the source used.
            repairedAnimations.add("animation." + poser + "." + entry.getKey(), entry.getValue());
        }
        repaired.add("animations", repairedAnimations);
        // Runs last so that lengths also cover keyframes of copied fallback templates.
        fixTimings(repaired, stats);
        return repaired;
    }

    /**
     * Candidates are tried in the order they were added, and the requested name itself is skipped.
     * For example, battle_idle tries ground_idle, ground_idle, idle, air_idle and water_idle. A
     * name that matches several rules, such as one containing both idle and fly, tries the idle
     * list first.
     */
    private static String findFallback(String requested, Set<String> available) {
        List<String> candidates = new ArrayList<>();
        if (requested.equals("physical")) candidates.add("physical_attack");
        if (requested.equals("physical_attack")) candidates.add("physical");
        if (requested.equals("special") || requested.equals("status")) candidates.addAll(List.of("special_attack", "special"));
        if (requested.equals("special_attack")) candidates.add("special");
        if (requested.contains("idle")) candidates.addAll(List.of(
            requested.replace("battle_", "ground_"), "ground_idle", "idle", "air_idle", "water_idle"));
        if (requested.contains("walk") || requested.contains("run")) candidates.addAll(List.of(
            "ground_walk", "ground_run", "walk", "ground_idle", "idle"));
        if (requested.contains("fly") || requested.contains("glide") || requested.contains("hover") || requested.contains("dive")) {
            candidates.addAll(List.of("air_fly", "air_idle", "ground_idle", "idle"));
        }
        for (String candidate : candidates) if (!candidate.equals(requested) && available.contains(candidate)) return candidate;
        return null;
    }

    /**
     * Raises animation_length to the last keyframe time found in bones, particle_effects,
     * sound_effects or timeline, but never lowers it. A missing length counts as 0. For example,
     * declared 1.0 with a key 1.25 becomes 1.25.
     */
    private static void fixTimings(JsonObject animationFile, Stats stats) {
        if (!animationFile.has("animations")) return;
        for (JsonElement value : animationFile.getAsJsonObject("animations").asMap().values()) {
            JsonObject animation = value.getAsJsonObject();
            double declared = animation.has("animation_length") ? animation.get("animation_length").getAsDouble() : 0.0D;
            double actual = 0.0D;
            for (String section : List.of("bones", "particle_effects", "sound_effects", "timeline")) {
                if (animation.has(section)) actual = Math.max(actual, maxFrame(animation.get(section)));
            }
            // The 1e-7 tolerance avoids counting rounding noise as a repair. Rounding up to six
            // decimals keeps the new length at or above the real end; for example, 1.2500001
            // becomes 1.250001.
            if (actual > declared + 0.0000001D) {
                animation.addProperty("animation_length", Math.ceil(actual * 1_000_000D) / 1_000_000D);
                stats.timingRepairs++;
            }
        }
    }

    /**
     * Returns the largest numeric object key found at any depth, so both section keys and nested
     * channel keys such as rotation times count. Non-numeric keys add nothing, and NaN or infinite
     * keys are ignored. Primitive values contribute 0.
     */
    private static double maxFrame(JsonElement value) {
        double result = 0.0D;
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                try {
                    double key = Double.parseDouble(entry.getKey());
                    if (Double.isFinite(key)) result = Math.max(result, key);
                } catch (NumberFormatException ignored) { }
                result = Math.max(result, maxFrame(entry.getValue()));
            }
        } else if (value.isJsonArray()) {
            for (JsonElement child : value.getAsJsonArray()) result = Math.max(result, maxFrame(child));
        }
        return result;
    }

    /**
     * Works on the first geometry entry of each model. A source bone without locators is skipped.
     * A same-named target bone receives only the locator names it lacks, so existing target
     * locators win. Otherwise a new bone is appended, its positions shifted by the offset between
     * the two parent pivots.
     */
    private static void addLocators(JsonObject target, JsonObject source) {
        JsonArray targetBones = target.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
        JsonArray sourceBones = source.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
        Map<String, JsonObject> targetByName = new HashMap<>();
        Map<String, JsonObject> sourceByName = new HashMap<>();
        for (JsonElement bone : targetBones) targetByName.put(str(bone.getAsJsonObject(), "name"), bone.getAsJsonObject());
        for (JsonElement bone : sourceBones) sourceByName.put(str(bone.getAsJsonObject(), "name"), bone.getAsJsonObject());

        for (JsonElement element : sourceBones) {
            JsonObject sourceBone = element.getAsJsonObject();
            if (!sourceBone.has("locators")) continue;
            String name = str(sourceBone, "name");
            JsonObject existing = targetByName.get(name);
            if (existing != null) {
                JsonObject locators = existing.has("locators") ? existing.getAsJsonObject("locators") : new JsonObject();
                for (Map.Entry<String, JsonElement> locator : sourceBone.getAsJsonObject("locators").entrySet()) {
                    if (!locators.has(locator.getKey())) locators.add(locator.getKey(), locator.getValue().deepCopy());
                }
                existing.add("locators", locators);
                continue;
            }

            // The parent falls back to the target's first bone when the source bone has none. When
            // the chosen name does not exist in the target, head is used if present, or else the
            // first bone.
            String parent = sourceBone.has("parent") ? str(sourceBone, "parent") : str(targetBones.get(0).getAsJsonObject(), "name");
            if (!targetByName.containsKey(parent)) parent = targetByName.containsKey("head") ? "head" : str(targetBones.get(0).getAsJsonObject(), "name");
            JsonObject bone = new JsonObject();
            bone.addProperty("name", name);
            bone.addProperty("parent", parent);
            double[] delta = new double[3];
            JsonObject sourceParent = sourceBone.has("parent") ? sourceByName.get(str(sourceBone, "parent")) : null;
            JsonObject targetParent = targetByName.get(parent);
            // delta stays zero unless both parents and both pivots exist. For example, a target
            // parent pivot [0,10,0] and a source parent pivot [0,8,2] give delta [0,2,-2], so the
            // locator [1,9,3] becomes [1,11,1].
            if (sourceParent != null && targetParent != null && sourceParent.has("pivot") && targetParent.has("pivot")) {
                for (int index = 0; index < 3; index++) delta[index] = targetParent.getAsJsonArray("pivot").get(index).getAsDouble()
                    - sourceParent.getAsJsonArray("pivot").get(index).getAsDouble();
            }
            if (sourceBone.has("pivot")) bone.add("pivot", translate(sourceBone.get("pivot"), delta));
            JsonObject locators = sourceBone.getAsJsonObject("locators").deepCopy();
            for (Map.Entry<String, JsonElement> locator : locators.entrySet()) {
                if (locator.getValue().isJsonArray()) {
                    locators.add(locator.getKey(), translate(locator.getValue(), delta));
                } else if (locator.getValue().isJsonObject() && locator.getValue().getAsJsonObject().has("offset")) {
                    JsonObject object = locator.getValue().getAsJsonObject();
                    object.add("offset", translate(object.get("offset"), delta));
                }
            }
            bone.add("locators", locators);
            targetBones.add(bone);
            // Registering the new bone lets later source bones in the array find it as their
            // parent.
            targetByName.put(name, bone);
        }
    }

    /**
     * Only the first three components are shifted. Any further values are copied unchanged, and
     * shorter arrays simply end early.
     */
    private static JsonArray translate(JsonElement value, double[] delta) {
        JsonArray result = new JsonArray();
        JsonArray array = value.getAsJsonArray();
        for (int index = 0; index < array.size(); index++) {
            result.add(array.get(index).getAsDouble() + (index < 3 ? delta[index] : 0.0D));
        }
        return result;
    }
}
