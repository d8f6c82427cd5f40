// Stand-in for Minecraft's SignedMessageBody (host; not rebuilt): only the packed form's text, the member FlashReplay calls.
package net.minecraft.network.chat;

public final class SignedMessageBody {
	private SignedMessageBody() {
	}

	public record Packed(String content) {
	}
}
