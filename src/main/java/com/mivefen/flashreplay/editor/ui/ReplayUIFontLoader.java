/*
 * Builds the editor's ImGui font atlas and uploads it as a texture. Font bytes come from the
 * resource manager first and from the mod jar second, capped at MAX_FONT_BYTES. One glyph range
 * set is built from the default ranges, the language-specific ranges, every translation string and
 * the keyboard key names. The body font is added first, then the icon font and any per-language
 * font are merged into it. The atlas is then built, uploaded, and its CPU pixel data freed, in
 * that order.
 */
package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.storage.DurableFiles;

import imgui.lordbanana.ImFontAtlas;
import imgui.lordbanana.ImFontConfig;
import imgui.lordbanana.ImFontGlyphRangesBuilder;
import imgui.lordbanana.ImGuiIO;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.glfw.GLFW;

/**
 * Font setup for {@link ReplayUI}: loads the bundled fonts (from the resource
 * manager, falling back to the mod jar), builds the glyph ranges from the
 * active language plus every translation string plus the key names, and
 * uploads the atlas.
 */
final class ReplayUIFontLoader {

    /** Largest font file accepted from the mod jar or a resource pack. */
    static final int MAX_FONT_BYTES = 20 * 1024 * 1024;

    /** The bundled Material Icons Round glyphs used by the editor. */
    private static final String MATERIAL_ICONS = "";

    /**
     * Returns true only when every character of icon has a glyph in MATERIAL_ICONS, so callers can
     * test whether an icon will render; null or empty input gives false.
     */
    static boolean materialIconCovered(String icon) {
        if (icon == null || icon.isEmpty()) {
            return false;
        }
        for (int i = 0; i < icon.length(); i++) {
            if (MATERIAL_ICONS.indexOf(icon.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    private static final String UI_SYMBOLS = "";

    private static final String TURKISH_EXTRA = "";
    private static final String CZECH_EXTRA = "";
    /**
     * Inclusive begin/end pairs ended by a zero, the layout addRanges reads; this pair covers
     * 0x0100 to 0x017F, 128 code points.
     */
    private static final short[] LATIN_EXTENDED_A = {
            (short) 0x0100,
            (short) 0x017F,
            0x0,
    };
    private static final short[] HEBREW_RANGES = {};

    private ReplayUIFontLoader() {}

    /**
     * Loads the fonts, builds merged glyph ranges, and uploads the atlas
     * texture. Does nothing beyond storing the language code when the UI is
     * not initialised yet.
     *
     * @param languageCode active language code; {@code null} keeps the stored
     *                     code and loads no language-specific ranges or fonts
     */
    static void initFonts(String languageCode) {
        // A null code keeps the stored one, and the local is replaced so the prefix checks below
        // never receive null.
        if (languageCode != null) {
            ReplayUI.setLanguageCode(languageCode);
        } else {
            languageCode = "";
        }
        // Before initialisation only the code is stored, so this method must be called again once
        // ReplayUI is ready.
        if (!ReplayUI.isInitialized()) return;

        ImGuiIO io = ReplayUI.getIO();
        ImFontAtlas fonts = io.getFonts();
        // Clearing drops fonts from an earlier call, so rebuilding after a language change does
        // not stack duplicate fonts.
        fonts.clear();

        // The value is truncated toward zero: a scale of 1.5 gives 19.5, stored as 19.
        int size = (int) (13 * ReplayUI.getUiScale());

        ImFontGlyphRangesBuilder rangesBuilder = new ImFontGlyphRangesBuilder();
        rangesBuilder.addRanges(fonts.getGlyphRangesDefault());
        applyLanguageGlyphRanges(rangesBuilder, fonts, languageCode);

        // Cover every translation string and every key name so all of them
        // render with real glyphs.
        if (Language.getInstance() instanceof ClientLanguage cl) {
            for (String s : cl.storage.values()) {
                rangesBuilder.addText(s);
            }
        }
        rangesBuilder.addText(UI_SYMBOLS);
        // Only keys that have a scancode on this keyboard are named; each name is added in several
        // case forms so it has glyphs however it is displayed.
        for (int key = GLFW.GLFW_KEY_SPACE; key <= GLFW.GLFW_KEY_LAST; key++) {
            int scancode = GLFW.glfwGetKeyScancode(key);
            if (scancode == -1) continue;
            String keyName = GLFW.glfwGetKeyName(key, -1);
            if (keyName == null) continue;
            rangesBuilder.addText(keyName);
            rangesBuilder.addText(keyName.toLowerCase());
            rangesBuilder.addText(keyName.toUpperCase());
            rangesBuilder.addText(keyName.toLowerCase(Locale.ROOT));
            rangesBuilder.addText(keyName.toUpperCase(Locale.ROOT));
        }
        // These merged ranges are shared by the body font and the CJK fonts added below.
        short[] glyphRanges = rangesBuilder.buildRanges();

        ImFontConfig fontConfig = new ImFontConfig();
        fontConfig.setOversampleH(2);
        fontConfig.setOversampleV(2);
        fontConfig.setName("Source Sans 3 Medium, 13px");
        fontConfig.setGlyphOffset(0, 0);

        // Added with merge mode off, so it becomes the base font that later merged fonts attach
        // to.
        ReplayUI.font = fonts.addFontFromMemoryTTF(loadFont("source-sans-3-medium.ttf"), size, fontConfig, glyphRanges);

        // Merge the Material icon glyphs into the body font so icons render
        // inside regular text calls.
        fontConfig.setMergeMode(true);
        // Lower the icon baseline so it lines up with the surrounding text.
        fontConfig.setGlyphOffset(0, (int) (3 * ReplayUI.getUiScale()));
        // Icons use their own size, 16 at scale 1, and ranges that cover only the icon characters.
        io.getFonts().addFontFromMemoryTTF(loadFont("materialiconsround-regular.otf"), (int) (16 * ReplayUI.getUiScale()), fontConfig, ReplayUIFontLoader.buildMaterialIconRanges());
        // The offset is reset so the language fonts sit on the text baseline, while merge mode
        // stays on so they fill gaps in the body font.
        fontConfig.setGlyphOffset(0, 0);

        // Per-language optional fonts — load only the font for the configured
        // language.
        if (languageCode.startsWith("")) {
            tryAddOptionalFont(io, "heebo-medium.ttf", size, fontConfig, HEBREW_RANGES);
        } else if (languageCode.startsWith("")) {
            // Integer math: a size of 13 gives 65 / 4 = 16.
            tryAddOptionalFont(io, "", size * 5 / 4, fontConfig, glyphRanges);
        } else if (languageCode.startsWith("")) {
            tryAddOptionalFont(io, "notosanstc-medium.ttf", size * 5 / 4, fontConfig, glyphRanges);
            tryAddOptionalFont(io, "notosanssc-medium.ttf", size * 5 / 4, fontConfig, glyphRanges);
        } else if (languageCode.startsWith("")) {
            tryAddOptionalFont(io, "notosanskr-medium.ttf", size * 5 / 4, fontConfig, glyphRanges);
        }

        // The atlas must be built before updateFontsTexture uploads it, and clearTexData comes
        // last because it frees the pixels that upload reads.
        fontConfig.setMergeMode(false);
        fonts.build();
        ReplayUI.updateFontsTexture();
        fontConfig.destroy();
        fonts.clearTexData();
    }

    /**
     * Branches are checked in order and the first matching prefix wins, so at most one language's
     * ranges are added.
     */
    private static void applyLanguageGlyphRanges(ImFontGlyphRangesBuilder rangesBuilder, ImFontAtlas fonts, String languageCode) {
        if (startsWithAny(languageCode, "", "", "")) {
            addRanges(rangesBuilder, fonts.getGlyphRangesCyrillic());
        } else if (languageCode.startsWith("")) {
            rangesBuilder.addText(TURKISH_EXTRA);
        } else if (languageCode.startsWith("")) {
            addRanges(rangesBuilder, LATIN_EXTENDED_A);
        } else if (languageCode.startsWith("")) {
            rangesBuilder.addText(CZECH_EXTRA);
        } else if (languageCode.startsWith("")) {
            addRanges(rangesBuilder, HEBREW_RANGES);
        } else if (languageCode.startsWith("")) {
            addRanges(rangesBuilder, fonts.getGlyphRangesJapanese());
        } else if (languageCode.startsWith("")) {
            addRanges(rangesBuilder, fonts.getGlyphRangesChineseFull());
        } else if (languageCode.startsWith("")) {
            addRanges(rangesBuilder, fonts.getGlyphRangesKorean());
        }
    }

    private static boolean startsWithAny(String value, String... prefixes) {
        for (String prefix : prefixes) {
            if (value.startsWith(prefix)) return true;
        }
        return false;
    }

    private static void addRanges(ImFontGlyphRangesBuilder rangesBuilder, short[] ranges) {
        // Pairs are read until a zero start value or the end of the array, and each inclusive
        // range is added one character at a time. The unsigned conversion keeps high code points
        // positive: (short) 0xFFFF is -1 but becomes 65535. For LATIN_EXTENDED_A the loop adds
        // 0x0100 through 0x017F, then stops at the 0.
        for (int i = 0; i < ranges.length && ranges[i] != 0; i += 2) {
            int begin = Short.toUnsignedInt(ranges[i]);
            int end = Short.toUnsignedInt(ranges[i + 1]);
            for (int codepoint = begin; codepoint <= end; codepoint++) {
                rangesBuilder.addChar((char) codepoint);
            }
        }
    }

    /**
     * The icon font receives ranges for the icon characters alone, so it adds no glyphs beyond
     * them to the merged font.
     */
    private static short[] buildMaterialIconRanges() {
        ImFontGlyphRangesBuilder rangesBuilder = new ImFontGlyphRangesBuilder();
        rangesBuilder.addText(MATERIAL_ICONS);
        return rangesBuilder.buildRanges();
    }

    /**
     * A resource-pack copy overrides the jar copy under /assets/flashreplay/. A font missing from
     * both sources throws MissingResourceException, and an I/O failure is rethrown wrapped in a
     * RuntimeException.
     */
    private static byte[] loadFont(String name) {
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(FlashReplay.createPublicResourceLocation(name));
            if (resource.isPresent()) {
                try (InputStream inputStream = resource.get().open()) {
                    return DurableFiles.readBytesCapped(inputStream, MAX_FONT_BYTES, name);
                }
            }
            try (InputStream inputStream = ReplayUIFontLoader.class.getResourceAsStream("/assets/flashreplay/" + name)) {
                if (inputStream != null) {
                    return DurableFiles.readBytesCapped(inputStream, MAX_FONT_BYTES, name);
                }
            }
            throw new MissingResourceException("Missing font: " + name, "Font", "");
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Catching Throwable covers the missing-font exception from loadFont, so a failed language
     * font only logs a warning and the atlas build goes on.
     */
    private static void tryAddOptionalFont(ImGuiIO io, String name, int size, ImFontConfig config, short[] ranges) {
        try {
            io.getFonts().addFontFromMemoryTTF(loadFont(name), size, config, ranges);
        } catch (Throwable throwable) {
            FlashReplay.LOGGER.warn("Optional font '{}' not available in this build; skipping ({}).", name, throwable.toString());
        }
    }
}
