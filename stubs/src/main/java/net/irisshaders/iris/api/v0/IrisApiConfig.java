// Stand-in for Iris's IrisApiConfig (other mod's API): reads and sets whether shaders are on.
package net.irisshaders.iris.api.v0;

public interface IrisApiConfig {
    boolean areShadersEnabled();

    void setShadersEnabledAndApply(boolean enabled);
}
