// Stand-in for Minecraft's ChatComponent (host; not rebuilt): keeps the received chat lines.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) { this.messages.add(message); }

    public List<Component> messages() { return this.messages; }
}
