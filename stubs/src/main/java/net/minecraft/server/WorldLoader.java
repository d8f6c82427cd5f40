// Stand-in for Minecraft's WorldLoader (host; not rebuilt): the world-load pipeline's settings and steps. Data
// packs are not read here, so the data loader sees empty resources and the registries the server starts with.
package net.minecraft.server;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.commands.Commands;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.WorldDataConfiguration;

public class WorldLoader {
    public static <D, R> CompletableFuture<R> load(InitConfig initConfig, WorldDataSupplier<D> worldDataSupplier,
                                                  ResultFactory<D, R> resultFactory, Executor backgroundExecutor, Executor mainThreadExecutor) {
        return CompletableFuture.supplyAsync(() -> {
            LayeredRegistryAccess<RegistryLayer> registries = RegistryLayer.createRegistryAccess();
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
            return resultFactory.create(resources, new ReloadableServerResources(), loaded, output.cookie());
        }, backgroundExecutor).thenApplyAsync(result -> result, mainThreadExecutor);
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
