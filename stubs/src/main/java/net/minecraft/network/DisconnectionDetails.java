// Stand-in for Minecraft's DisconnectionDetails (host; not rebuilt): why a connection closed.
package net.minecraft.network;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public record DisconnectionDetails(Component reason, Optional<Path> report, Optional<java.net.URI> bugReportLink) {
	public DisconnectionDetails(Component reason) {
		this(reason, Optional.empty(), Optional.empty());
	}
}
