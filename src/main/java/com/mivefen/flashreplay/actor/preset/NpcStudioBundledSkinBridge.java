package com.mivefen.flashreplay.actor.preset;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Loads the skins and cloaks NPC Studio bundles with its own mod into the actor appearance catalog.
 * <p>
 * Reached purely by reflection on NPC Studio's bundled-catalog entry points — the two mods share no
 * compile-time dependency, so FlashReplay stays valid without NPC Studio installed (every lookup then
 * simply finds nothing). Each entry's display name is derived from its resource file name plus the
 * variant it was listed under; entries whose file name is blank are skipped.
 */
public final class NpcStudioBundledSkinBridge {
    private static final String SKIN_CATALOG_CLASS = "com.npcstudio.client.BundledSkinCatalog";
    private static final String CLOAK_CATALOG_CLASS = "com.npcstudio.client.BundledCloakCatalog";

    private NpcStudioBundledSkinBridge() {
    }

    /** Bundled appearances in discovery order: slim skins, then wide skins, then cloaks. */
    public static List<ActorAppearanceCatalog.AppearanceEntry> bundledAppearances(
            @Nullable Object minecraftClient) {
        if (minecraftClient == null) {
            return List.of();
        }
        Class<?> catalogClass;
        try {
            // Only the skin catalog's presence is checked here; if it is absent, cloaks are never
            // looked up, even when the cloak catalog exists.
            catalogClass = Class.forName(SKIN_CATALOG_CLASS);
        } catch (Throwable notInstalled) {
            return List.of();
        }
        List<ActorAppearanceCatalog.AppearanceEntry> out = new ArrayList<>();
        collect(catalogClass, "listBundledOfficialSlimSkins", minecraftClient, out, "slim");
        collect(catalogClass, "listBundledOfficialWideSkins", minecraftClient, out, "wide");
        collectCloaks(minecraftClient, out);
        return out;
    }

    /**
     * Adds NPC Studio's bundled cloak textures as cloak-only entries: no skin path, with the bundled
     * texture as the cloak.
     */
    private static void collectCloaks(Object client, List<ActorAppearanceCatalog.AppearanceEntry> out) {
        Class<?> cloaks;
        try {
            cloaks = Class.forName(CLOAK_CATALOG_CLASS);
        } catch (Throwable notInstalled) {
            return;
        }
        List<ActorAppearanceCatalog.AppearanceEntry> discovered = new ArrayList<>();
        // Cloaks go through the skin path first, so their names come out as "name (cape)". Each is
        // then rebuilt with an empty skin path, and the resource path moves into the cloak slot.
        collect(cloaks, "listBundledOfficialCloaks", client, discovered, "cape");
        for (ActorAppearanceCatalog.AppearanceEntry cloak : discovered) {
            out.add(new ActorAppearanceCatalog.AppearanceEntry(
                    cloak.displayName(), "", Optional.of(cloak.skinPath())));
        }
    }

    private static void collect(Class<?> catalogClass, String methodName, Object client,
            List<ActorAppearanceCatalog.AppearanceEntry> out, String variant) {
        try {
            // getMethod with the client's runtime class only matches a parameter declared as
            // exactly that class.
            Method method = catalogClass.getMethod(methodName, client.getClass());
            Object result = method.invoke(null, client);
            addResourceList(result, out, variant);
        } catch (NoSuchMethodException missingMethod) {
            // No exact match for the client's concrete class: fall back to any public one-argument
            // method of the same name, e.g. one declared against a supertype of the client.
            try {
                for (Method fallback : catalogClass.getMethods()) {
                    if (!fallback.getName().equals(methodName) || fallback.getParameterCount() != 1) {
                        continue;
                    }
                    // Only the first public method with this name and one parameter is tried; if
                    // its invoke throws, the catch below ends the search.
                    addResourceList(fallback.invoke(null, client), out, variant);
                    return;
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
            // A single failing catalog entry point must not take out the rest of the list.
        }
    }

    private static void addResourceList(Object result, List<ActorAppearanceCatalog.AppearanceEntry> out,
            String variant) {
        // A null or non-List result adds nothing. Elements are read through toString, so their
        // type is not assumed.
        if (!(result instanceof List<?> ids)) {
            return;
        }
        for (Object id : ids) {
            if (id == null) {
                continue;
            }
            String path = id.toString();
            String displayName = deriveName(path, variant);
            if (!displayName.isBlank()) {
                out.add(new ActorAppearanceCatalog.AppearanceEntry(displayName, path, Optional.empty()));
            }
        }
    }

    /** {@code example.png} listed as slim → {@code "example (slim)"}. Blank if no file name. */
    private static String deriveName(String resourcePath, String variant) {
        int slash = resourcePath.lastIndexOf('/');
        // A trailing slash leaves the whole path as the tail. Example: "textures/npc/alex.PNG"
        // gives tail "alex.PNG", which becomes "alex (slim)".
        String tail = slash >= 0 && slash < resourcePath.length() - 1
                ? resourcePath.substring(slash + 1)
                : resourcePath;
        if (tail.toLowerCase(Locale.ROOT).endsWith(".png")) {
            tail = tail.substring(0, tail.length() - ".png".length());
        }
        // A bare ".png" strips to empty, so the caller skips it.
        if (tail.isBlank()) {
            return "";
        }
        return tail + " (" + variant + ")";
    }
}
