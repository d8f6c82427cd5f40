// Stand-in for Iris's IrisConfig (other mod's API): the selected shader pack and whether shaders are on.
package net.irisshaders.iris.config;

import java.io.IOException;
import java.util.Optional;

public class IrisConfig {
    private String shaderPackName;
    private boolean enableShaders;

    public Optional<String> getShaderPackName() {
        return Optional.ofNullable(shaderPackName);
    }

    public void setShaderPackName(String name) {
        this.shaderPackName = name;
    }

    public boolean areShadersEnabled() {
        return enableShaders;
    }

    public void setShadersEnabled(boolean enabled) {
        this.enableShaders = enabled;
    }

    /** Nothing is written by the stand-in. */
    public void save() throws IOException {
    }
}
