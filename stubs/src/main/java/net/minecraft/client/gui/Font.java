// Stand-in for Minecraft's Font (host; not rebuilt): fixed-advance metrics (6 px a character, 9 px a line); draws nothing.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

import java.util.ArrayList;
import java.util.List;

public class Font {
    public static final int CHAR_ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_ADVANCE;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_ADVANCE;
    }

    /** Word-wraps the text to lines no wider than maxWidth (a longer single word keeps its own line). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        // Every line gets only the root component's style, so styles set on sibling parts are
        // lost, unlike Minecraft, which keeps each part's own style.
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && width(candidate) > maxWidth) {
                    lines.add(FormattedCharSequence.forward(line.toString(), text.getStyle()));
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(FormattedCharSequence.forward(line.toString(), text.getStyle()));
        }
        return lines;
    }

    public void drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                            MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor, int packedLight) {
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
