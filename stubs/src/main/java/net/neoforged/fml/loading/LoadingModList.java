// Stand-in for FML's LoadingModList (host; not rebuilt): the mod files found at load time (here: those in ModList).
package net.neoforged.fml.loading;

import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.jetbrains.annotations.Nullable;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    public List<IModInfo> getMods() {
        return ModList.get().getMods();
    }

    @Nullable
    public IModFileInfo getModFileById(String modId) {
        return ModList.get().getModContainerById(modId).map(container -> container.getModInfo().getOwningFile()).orElse(null);
    }
}
