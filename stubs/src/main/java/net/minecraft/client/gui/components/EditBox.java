// Stand-in for Minecraft's EditBox (host; not rebuilt): a single-line text value with a length limit and a responder.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) {
            this.setValue(previous.getValue());
        }
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setValue(String text) {
        this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        if (this.responder != null) {
            this.responder.accept(this.value);
        }
    }

    public String getValue() { return this.value; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.value = this.value.substring(0, maxLength);
            if (this.responder != null) {
                this.responder.accept(this.value);
            }
        }
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextShadow(boolean textShadow) { this.textShadow = textShadow; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setTextColorUneditable(int color) { this.textColorUneditable = color; }
    public void setHint(Component hint) { this.hint = hint; }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!this.active || !this.isFocused()) {
            return false;
        }
        // Every code point is appended at the end here, unlike Minecraft, which inserts at the
        // cursor and drops characters not allowed in chat.
        this.setValue(this.value + Character.toString(event.codepoint()));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
