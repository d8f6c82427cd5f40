// Stand-in for Minecraft's AbstractSelectionList (host; not rebuilt): rows of equal height under the list's top,
// one of them selected; clicks go to the row under the mouse; draws nothing itself.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private E selected;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, CommonComponents.EMPTY);
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() { return Collections.unmodifiableList(this.children); }

    protected int addEntry(E entry) {
        this.children.add(entry);
        return this.children.size() - 1;
    }

    protected void clearEntries() {
        this.children.clear();
        this.selected = null;
    }

    public E getSelected() { return this.selected; }

    public void setSelected(E entry) { this.selected = entry; }

    public int getRowWidth() { return 220; }

    public int getRowLeft() { return this.getX() + this.width / 2 - this.getRowWidth() / 2; }

    /**
     * No scroll offset is taken off here, unlike Minecraft, which subtracts the scroll amount, so
     * rows below the list's bottom never move into view.
     */
    protected int getRowTop(int index) { return this.getY() + 4 + index * this.itemHeight; }

    private void layoutEntry(int index) {
        E entry = this.children.get(index);
        entry.setBounds(this.getRowLeft(), this.getRowTop(index), this.getRowWidth(), this.itemHeight - 4);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < this.children.size(); i++) {
            this.layoutEntry(i);
            E entry = this.children.get(i);
            boolean hovered = mouseX >= entry.getX() && mouseX < entry.getX() + entry.getWidth()
                    && mouseY >= entry.getY() && mouseY < entry.getY() + entry.getHeight();
            entry.renderContent(graphics, mouseX, mouseY, hovered, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        if (!this.isMouseOver(event.x(), event.y())) {
            return false;
        }
        for (int i = 0; i < this.children.size(); i++) {
            this.layoutEntry(i);
            E entry = this.children.get(i);
            if (event.y() >= entry.getY() && event.y() < entry.getY() + this.itemHeight) {
                // The row is neither selected nor focused here, unlike Minecraft, which makes the
                // row that accepts the click the focused and selected entry.
                return entry.mouseClicked(event, isDoubleClick);
            }
        }
        return false;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int x;
        private int y;
        private int width;
        private int height;
        private boolean focused;

        void setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getX() { return this.x; }
        public int getY() { return this.y; }
        public int getWidth() { return this.width; }
        public int getHeight() { return this.height; }
        public int getContentX() { return this.x + 2; }
        public int getContentY() { return this.y + 2; }
        public int getContentWidth() { return this.width - 4; }
        public int getContentHeight() { return this.height - 4; }

        public abstract void renderContent(GuiGraphics graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        @Override
        public void setFocused(boolean focused) { this.focused = focused; }

        @Override
        public boolean isFocused() { return this.focused; }
    }
}
