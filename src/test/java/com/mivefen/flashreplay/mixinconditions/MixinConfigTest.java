/*
 * Checks flashreplay.mixins.json against the compiled classes of the mixin package it names. The
 * config is parsed with Gson, and the classes are read with ASM, skipping method bodies. A class
 * counts as a mixin when @Mixin is among its class-file (invisible) annotations. The first test
 * requires the common and client lists to be free of duplicates and overlap, the plugin to be the
 * expected class, and the listed names to match the compiled top-level mixins exactly. The second
 * loads every class-typed @Mixin target without initialising it and reports each one that is
 * missing.
 */
package com.mivefen.flashreplay.mixinconditions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MixinConfigTest {
    private static final String MIXIN_DESC = Type.getDescriptor(Mixin.class);

    @Test
    void configListsEveryCompiledMixinAndNothingElse() throws Exception {
        JsonObject config = readConfig();
        String pkg = config.get("package").getAsString();
        Set<String> listed = new HashSet<>();
        // names() fails on a name repeated within one array; a name shared between the two arrays
        // is caught by the loop below.
        Set<String> common = names(config.getAsJsonArray("mixins"));
        Set<String> client = names(config.getAsJsonArray("client"));
        for (String name : common) {
            assertFalse(client.contains(name), name + " is listed both common and client");
        }
        listed.addAll(common);
        listed.addAll(client);
        // The config must route mixin loading through this plugin class.
        assertEquals("com.mivefen.flashreplay.mixinconditions.FlashReplayMixinPlugin", config.get("plugin").getAsString());

        // Every compiled class in the mixin package is listed exactly when it is a mixin; a helper
        // there would be refused by Mixin when something loads it.
        Set<String> compiledMixins = new TreeSet<>();
        // Sorted sets keep the failure messages in a stable order.
        Set<String> listedNonMixins = new TreeSet<>();
        for (ClassNode node : compiledClasses(pkg)) {
            // ASM names use slashes; after switching to dots and dropping the package plus its
            // dot, the name matches config entries, e.g. package a.b and class a/b/c/D give c.D.
            String name = node.name.replace('/', '.').substring(pkg.length() + 1);
            // Nested and anonymous classes are neither required in the config nor checked against
            // it.
            if (name.contains("$")) {
                continue;
            }
            boolean mixin = mixinAnnotation(node) != null;
            if (mixin) {
                compiledMixins.add(name);
            } else if (listed.contains(name)) {
                listedNonMixins.add(name);
            }
        }
        // Guards against a walk that finds no mixins at all, which would make the set checks below
        // pass trivially.
        assertFalse(compiledMixins.isEmpty());
        // What remains after removing every listed name are mixins the config does not list.
        compiledMixins.removeAll(listed);
        assertEquals(Set.of(), compiledMixins, "mixins missing from the config");
        assertEquals(Set.of(), listedNonMixins, "config entries that are not mixins");
    }

    @Test
    void everyMixinTargetClassExists() throws Exception {
        String pkg = readConfig().get("package").getAsString();
        List<String> missing = new ArrayList<>();
        for (ClassNode node : compiledClasses(pkg)) {
            AnnotationNode mixin = mixinAnnotation(node);
            if (mixin == null || mixin.values == null) {
                continue;
            }
            // AnnotationNode.values alternates attribute names and values, so i points at a name
            // and i + 1 at its value.
            for (int i = 0; i < mixin.values.size(); i += 2) {
                // Only class targets; string targets name classes of other mods.
                if (!"value".equals(mixin.values.get(i))) {
                    continue;
                }
                // ASM stores a class-array attribute as a list of Type objects.
                for (Object target : (List<?>) mixin.values.get(i + 1)) {
                    String targetName = ((Type) target).getClassName();
                    try {
                        // Passing false loads the target without running its static initialisers.
                        Class.forName(targetName, false, MixinConfigTest.class.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        missing.add(node.name + " -> " + targetName);
                    }
                }
            }
        }
        assertTrue(missing.isEmpty(), "missing mixin targets: " + missing);
    }

    private static JsonObject readConfig() throws IOException {
        try (InputStream in = MixinConfigTest.class.getClassLoader().getResourceAsStream("flashreplay.mixins.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static Set<String> names(JsonArray array) {
        Set<String> names = new HashSet<>();
        for (JsonElement element : array) {
            assertTrue(names.add(element.getAsString()), element.getAsString() + " is listed twice");
        }
        return names;
    }

    private static AnnotationNode mixinAnnotation(ClassNode node) {
        // @Mixin is kept in the class file but not visible at run time.
        if (node.invisibleAnnotations == null) {
            return null;
        }
        // Returns the first @Mixin annotation found, or null when the class has none.
        return node.invisibleAnnotations.stream().filter(a -> MIXIN_DESC.equals(a.desc)).findFirst().orElse(null);
    }

    private static List<ClassNode> compiledClasses(String pkg) throws IOException, URISyntaxException {
        // The root is the classpath location holding ConditionalMixinGate; the package path below
        // it is walked as plain files, so that location has to be a directory.
        Path root = Path.of(ConditionalMixinGate.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<ClassNode> nodes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root.resolve(pkg.replace('.', '/')))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                ClassNode node = new ClassNode();
                // SKIP_CODE is enough since only class names and annotations are inspected.
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                nodes.add(node);
            }
        }
        return nodes;
    }
}
