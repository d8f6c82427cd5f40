// Stand-in for Minecraft's Options (host; not rebuilt): the option values FlashReplay reads, held in memory; save() writes nothing.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.serialization.Codec;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ParticleStatus;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", OptionInstance.noTooltip(),
            Options::genericValueLabel, new OptionInstance.IntRange(30, 110), Codec.INT, 70, value -> {});
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", OptionInstance.noTooltip(),
            Options::genericValueLabel, new OptionInstance.IntRange(2, 32), Codec.INT, 12, value -> {});
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", OptionInstance.noTooltip(),
            (caption, value) -> Component.literal(value.toString()), new OptionInstance.Enum<>(Arrays.asList(ParticleStatus.values())),
            null, ParticleStatus.ALL, value -> {});
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>("options.entityDistanceScaling", OptionInstance.noTooltip(),
            (caption, value) -> Component.literal(String.valueOf(value)), new OptionInstance.UnitDouble(0.5, 5.0),
            Codec.DOUBLE, 1.0, value -> {});
    private final OptionInstance<Integer> menuBackgroundBlurriness = new OptionInstance<>("options.accessibility.menu_background_blurriness",
            OptionInstance.noTooltip(), Options::genericValueLabel, new OptionInstance.IntRange(0, 10), Codec.INT, 5, value -> {});
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, 87, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, 65, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, 83, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, 68, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, 340, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, 341, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    /**
     * Only nine mappings here; the game's array holds all its key mappings, such as inventory and
     * chat.
     */
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint};
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final File optionsFile;

    public Options(Minecraft minecraft, File gameDirectory) {
        // Nothing is read from options.txt here; the game's constructor loads it.
        this.optionsFile = new File(gameDirectory, "options.txt");
    }

    public static Component genericValueLabel(Component caption, int value) {
        return Component.translatable("options.generic_value", caption, value);
    }

    public OptionInstance<Integer> fov() { return this.fov; }
    public OptionInstance<Integer> renderDistance() { return this.renderDistance; }
    public OptionInstance<ParticleStatus> particles() { return this.particles; }
    public OptionInstance<Double> entityDistanceScaling() { return this.entityDistanceScaling; }
    public OptionInstance<Integer> menuBackgroundBlurriness() { return this.menuBackgroundBlurriness; }
    public int getMenuBackgroundBlurriness() { return this.menuBackgroundBlurriness.get(); }
    public CameraType getCameraType() { return this.cameraType; }
    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }

    /** Stand-in only: appends a mapping as NeoForge's key-mapping registration does. */
    public void addKeyMapping(KeyMapping mapping) {
        List<KeyMapping> all = new java.util.ArrayList<>(Arrays.asList(this.keyMappings));
        all.add(mapping);
        this.keyMappings = all.toArray(new KeyMapping[0]);
    }

    public void save() {}
}
