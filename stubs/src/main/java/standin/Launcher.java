// Stand-in for NeoForge's loader and the game's start: does NeoForge's part for the one @Mod class, and no more.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Launcher {
    public static final String MOD_CLASS = "com.mivefen.flashreplay.FlashReplay";
    static final String NEOFORGE_VERSION = "21.11.0";

    private Launcher() {
    }

    /** What the start registered. */
    public record Result(Object mod, ModContainer container, List<KeyMapping> keyMappings, List<KeyMapping.Category> keyCategories,
                         List<PayloadRegistrar.Registration<?>> payloads) {
    }

    /** Usage: Launcher [gameDir] [ticks]; gameDir defaults to -Dflashreplay.gameDir or ./run, ticks to 20. */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : System.getProperty("flashreplay.gameDir", "run"));
        int ticks = args.length > 1 ? Integer.parseInt(args[1]) : 20;
        Result result = run(gameDir, ticks);
        System.out.println("Started " + result.container().getModId() + " " + result.container().getModInfo().getVersion()
                + " in " + FMLPaths.GAMEDIR.get() + ", ran " + ticks + " client ticks");
        System.out.println("Key categories: " + result.keyCategories().size());
        for (KeyMapping keyMapping : result.keyMappings()) {
            System.out.println("  key " + keyMapping.getName());
        }
        System.out.println("Payload types: " + result.payloads().size());
        for (PayloadRegistrar.Registration<?> payload : result.payloads()) {
            System.out.println("  payload " + payload.id() + " play-to-client v" + payload.version() + (payload.optional() ? " optional" : ""));
        }
        try (Stream<Path> files = Files.list(FMLPaths.CONFIGDIR.get())) {
            System.out.println("Config folder: " + files.map(path -> path.getFileName().toString()).sorted().toList());
        }
        // Background work the mod started must not keep a finished start alive.
        System.exit(0);
    }

    public static Result run(Path gameDir, int ticks) throws Exception {
        // Folders: the game folder and <game>/config, as FML sets them before any mod loads.
        FMLPaths.loadAbsolutePaths(gameDir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        System.setProperty("flashreplay.gameDir", FMLPaths.GAMEDIR.get().toString());
        // Runs here have no network: the mod's update check is pointed at this machine unless set.
        if (System.getProperty("flashreplay.update.baseUrl") == null) {
            System.setProperty("flashreplay.update.baseUrl", "http://localhost:9");
        }
        FMLLoader.setCurrent(Dist.CLIENT, true);
        // The game fills its built-in registries (blocks, items, entity types) before any mod loads.
        for (String bootstrapped : List.of("net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType")) {
            Class.forName(bootstrapped, true, Launcher.class.getClassLoader());
        }

        Class<?> modClass = Class.forName(MOD_CLASS);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalStateException(MOD_CLASS + " has no @Mod annotation");
        }
        if (!List.of(mod.dist()).contains(Dist.CLIENT)) {
            throw new IllegalStateException(MOD_CLASS + " is not for the client");
        }

        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(new ModInfo(mod.value(), mod.value(), modVersion(modClass, mod.value())));
        ModList.of(List.of(
                new ModContainer(new ModInfo("minecraft", "Minecraft", SharedConstants.getCurrentVersion().name())),
                new ModContainer(new ModInfo("neoforge", "NeoForge", NEOFORGE_VERSION)),
                container));

        Object instance = construct(modClass, modBus, container);

        RegisterPayloadHandlersEvent payloads = post(modBus, new RegisterPayloadHandlersEvent());
        RegisterKeyMappingsEvent keys = post(modBus, new RegisterKeyMappingsEvent());
        post(modBus, new FMLCommonSetupEvent());
        post(modBus, new FMLClientSetupEvent());
        post(modBus, new FMLLoadCompleteEvent());

        // Each tick posts only the Pre and Post tick events, with no game running between them.
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
        return new Result(instance, container, keys.getKeyMappings(), keys.getCategories(), payloads.getRegistrations());
    }

    /**
     * Events go to the one mod's bus only, one after another on the calling thread, while FML
     * dispatches parallel events to every mod on worker threads.
     */
    private static <E extends Event> E post(IEventBus bus, E event) {
        bus.post(event);
        if (event instanceof ParallelDispatchEvent dispatch) {
            dispatch.runQueuedWork();
        }
        return event;
    }

    /** Calls the public constructor whose parameters are each an IEventBus, ModContainer or Dist, as FML does. */
    private static Object construct(Class<?> modClass, IEventBus modBus, ModContainer container) throws Exception {
        for (Constructor<?> constructor : modClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean matches = true;
            for (int i = 0; i < types.length && matches; i++) {
                if (types[i] == IEventBus.class) {
                    args[i] = modBus;
                } else if (types[i] == ModContainer.class) {
                    args[i] = container;
                } else if (types[i] == Dist.class) {
                    args[i] = Dist.CLIENT;
                } else {
                    matches = false;
                }
            }
            if (matches) {
                return constructor.newInstance(args);
            }
        }
        throw new IllegalStateException(modClass.getName() + " has no public constructor taking IEventBus, ModContainer or Dist");
    }

    /** The mod's version from its META-INF/neoforge.mods.toml, as the loader reads it (0.0.0 without that file). */
    private static String modVersion(Class<?> modClass, String modId) throws IOException {
        try (InputStream stream = Launcher.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (stream == null) {
                return "0.0.0";
            }
            String toml = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            // Finds mod blocks and keys by pattern instead of parsing TOML, so only double-quoted,
            // one-line modId and version values are seen.
            Matcher block = Pattern.compile("(?s)\\[\\[mods]](.*?)(?=\\n\\[|$)").matcher(toml);
            while (block.find()) {
                String body = block.group(1);
                Matcher id = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]*)\"").matcher(body);
                Matcher version = Pattern.compile("(?m)^\\s*version\\s*=\\s*\"([^\"]*)\"").matcher(body);
                if (id.find() && id.group(1).equals(modId)) {
                    String declared = version.find() ? version.group(1) : "0.0.0";
                    // FML fills ${file.jarVersion} from the jar manifest; classes run from a folder have none.
                    String jarVersion = modClass.getPackage().getImplementationVersion();
                    return declared.equals("${file.jarVersion}") ? (jarVersion != null ? jarVersion : "0.0.0") : declared;
                }
            }
            // Like FML: an @Mod whose id the mod file does not declare is not loaded.
            throw new IllegalStateException("@Mod(\"" + modId + "\") is not declared in META-INF/neoforge.mods.toml");
        }
    }
}
