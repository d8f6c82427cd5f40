// Stand-in for Minecraft's MultiLineLabel (host; not rebuilt): word-wraps by the Font stand-in's widths.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.TextAlignment;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public interface MultiLineLabel {
    MultiLineLabel EMPTY = create(new Font(), Component.empty(), 1);

    int getLineCount();

    void visitLines(TextAlignment alignment, int x, int y, int lineHeight, ActiveTextCollector collector);

    static MultiLineLabel create(Font font, Component text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && font.width(candidate) > maxWidth) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            if (!line.isEmpty()) {
                lines.add(line.toString());
            }
        }
        return new MultiLineLabel() {
            @Override
            public int getLineCount() { return lines.size(); }

            @Override
            public void visitLines(TextAlignment alignment, int x, int y, int lineHeight, ActiveTextCollector collector) {
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    // Each line is drawn as a plain literal, so the source text's styles are lost,
                    // unlike Minecraft, which keeps them.
                    collector.accept(alignment.calculateLeft(x, font.width(line)), y + i * lineHeight, Component.literal(line));
                }
            }
        };
    }
}
