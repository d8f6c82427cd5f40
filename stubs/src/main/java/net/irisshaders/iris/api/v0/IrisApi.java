// Stand-in for Iris's IrisApi (other mod's API): the public entry point to Iris's state.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return Iris.getCurrentPackName() != null;
    }

    public IrisApiConfig getConfig() {
        return new IrisApiConfig() {
            @Override
            public boolean areShadersEnabled() {
                return Iris.getIrisConfig().areShadersEnabled();
            }

            @Override
            public void setShadersEnabledAndApply(boolean enabled) {
                // Only the flag is set here; Iris also saves its config and reloads.
                Iris.getIrisConfig().setShadersEnabled(enabled);
            }
        };
    }
}
