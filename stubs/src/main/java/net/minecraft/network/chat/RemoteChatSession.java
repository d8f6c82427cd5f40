// Stand-in for Minecraft's RemoteChatSession (host; not rebuilt): another player's chat signing session.
package net.minecraft.network.chat;

import java.util.UUID;

public record RemoteChatSession(UUID sessionId) {
	public Data asData() {
		return new Data(sessionId, new byte[0]);
	}

	public record Data(UUID sessionId, byte[] profilePublicKey) {
		public RemoteChatSession validate() {
			return new RemoteChatSession(sessionId);
		}
	}
}
