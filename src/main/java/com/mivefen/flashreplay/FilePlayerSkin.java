package com.mivefen.flashreplay;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jetbrains.annotations.Nullable;

/**
 * A skin or cape image picked from a file. Only the path is saved with the editor state; the
 * image is read and registered as a texture the first time it is drawn, on the render thread.
 */
public final class FilePlayerSkin {
    /**
     * Skin and cape images are small; anything larger is refused.
     */
    private static final int MAX_IMAGE_BYTES = 4 * 1024 * 1024;

    private final String path;
    private transient boolean loadAttempted;
    @Nullable
    private transient Identifier textureLocation;
    @Nullable
    private transient PlayerSkin skin;

    public FilePlayerSkin(String path) {
        this.path = path;
    }

    public String pathToSkin() {
        return path;
    }

    /**
     * Empty when the file is missing or is not a readable PNG; such a file is tried once.
     */
    public Optional<Identifier> getTextureLocation() {
        load();
        return Optional.ofNullable(textureLocation);
    }

    /**
     * The image as the body texture of a wide-arm skin, or null when it cannot be loaded.
     */
    @Nullable
    public PlayerSkin getSkin() {
        load();
        if (skin == null && textureLocation != null) {
            skin = PlayerSkin.insecure(new ClientAsset.DownloadedTexture(textureLocation, Path.of(path).toUri().toString()),
                    null, null, PlayerModelType.WIDE);
        }
        return skin;
    }

    private void load() {
        if (loadAttempted) {
            return;
        }
        loadAttempted = true;
        try {
            if (Files.size(Path.of(path)) > MAX_IMAGE_BYTES) {
                throw new IOException("Image is over " + MAX_IMAGE_BYTES + " bytes");
            }
            byte[] bytes = Files.readAllBytes(Path.of(path));
            if (bytes.length > MAX_IMAGE_BYTES) {
                throw new IOException("Image is over " + MAX_IMAGE_BYTES + " bytes");
            }
            NativeImage image = NativeImage.read(bytes);
            // The id depends only on the path, so reloading the same file replaces its texture.
            Identifier id = FlashReplay.createPublicResourceLocation(
                    "file_skin/" + UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)));
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "Flash Replay file skin " + path, image));
            textureLocation = id;
        } catch (IOException | RuntimeException e) {
            FlashReplay.LOGGER.warn("Unable to load skin image {}", path, e);
        }
    }
}
