// Stand-in for Minecraft's ClientAsset (host; not rebuilt): a client-side asset named by an id, with its texture path.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
	Identifier id();

	interface Texture extends ClientAsset {
		Identifier texturePath();
	}

	record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
		public ResourceTexture(Identifier id) {
			this(id, id.withPath(path -> "textures/" + path + ".png"));
		}
	}

	record DownloadedTexture(Identifier texturePath, String url) implements Texture {
		@Override
		public Identifier id() {
			return texturePath;
		}
	}
}
