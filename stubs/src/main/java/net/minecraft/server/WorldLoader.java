// Stand-in for Minecraft's WorldLoader (host; not rebuilt): the world-load steps; no pack files are read, the vanilla pack gives the worldgen entries the stand-in knows.
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.serialization.Lifecycle;
import java.util.concurrent.Executor;

import net.minecraft.commands.Commands;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;

public class WorldLoader {
    public static <D, R> CompletableFuture<R> load(InitConfig initConfig, WorldDataSupplier<D> worldDataSupplier,
                                                  ResultFactory<D, R> resultFactory, Executor backgroundExecutor, Executor mainThreadExecutor) {
        return CompletableFuture.supplyAsync(() -> {
            LayeredRegistryAccess<RegistryLayer> registries = RegistryLayer.createRegistryAccess();
            if (initConfig.packConfig().packRepository().isAvailable(ServerPacksSource.VANILLA_ID)) {
                registries = registries.replaceFrom(RegistryLayer.WORLDGEN, vanillaWorldgen());
            }
            // Every lookup gives empty and closing does nothing, unlike the game's resource
            // manager, which reads the files of the selected packs.
            CloseableResourceManager resources = new CloseableResourceManager() {
                @Override
                public java.util.Optional<net.minecraft.server.packs.resources.Resource> getResource(Identifier id) {
                    return java.util.Optional.empty();
                }

                @Override
                public void close() {
                }
            };
            DataLoadContext context = new DataLoadContext(resources, initConfig.packConfig().initialDataConfig(),
                    registries.getLayer(RegistryLayer.WORLDGEN), registries.getLayer(RegistryLayer.DIMENSIONS));
            DataLoadOutput<D> output = worldDataSupplier.get(context);
            LayeredRegistryAccess<RegistryLayer> loaded = registries.replaceFrom(RegistryLayer.DIMENSIONS, output.finalDimensions());
            // The data-pack resources are a new, empty ReloadableServerResources, whereas the game
            // first loads recipes, tags and functions from the packs. The result factory also runs
            // here on the background executor, and only the final identity step runs on
            // mainThreadExecutor; the game calls the factory itself on mainThreadExecutor.
            return resultFactory.create(resources, new ReloadableServerResources(), loaded, output.cookie());
        }, backgroundExecutor).thenApplyAsync(result -> result, mainThreadExecutor);
    }

    private static RegistryAccess.Frozen vanillaWorldgen() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME, Lifecycle.stable());
        biomes.register(Biomes.PLAINS, new Biome());
        MappedRegistry<DimensionType> dimensionTypes = new MappedRegistry<>(Registries.DIMENSION_TYPE, Lifecycle.stable());
        dimensionTypes.register(BuiltinDimensionTypes.OVERWORLD, new DimensionType());
        return new RegistryAccess.ImmutableRegistryAccess(List.of(biomes.freeze(), dimensionTypes.freeze())).freeze();
    }

    public record PackConfig(PackRepository packRepository, WorldDataConfiguration initialDataConfig, boolean safeMode,
                             boolean initMode) {
    }

    public record InitConfig(PackConfig packConfig, Commands.CommandSelection commandSelection, PermissionSet functionCompilationPermissions) {
    }

    public record DataLoadContext(CloseableResourceManager resources, WorldDataConfiguration dataConfiguration,
                                  RegistryAccess.Frozen datapackWorldgen, RegistryAccess.Frozen datapackDimensions) {
    }

    public record DataLoadOutput<D>(D cookie, RegistryAccess.Frozen finalDimensions) {
    }

    @FunctionalInterface
    public interface WorldDataSupplier<D> {
        DataLoadOutput<D> get(DataLoadContext context);
    }

    @FunctionalInterface
    public interface ResultFactory<D, R> {
        R create(CloseableResourceManager resources, ReloadableServerResources dataPackResources,
                 LayeredRegistryAccess<RegistryLayer> registries, D loadedData);
    }
}
