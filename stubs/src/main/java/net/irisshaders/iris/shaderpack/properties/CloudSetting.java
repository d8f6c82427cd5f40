// Stand-in for Iris's CloudSetting (other mod's API): how a shader pack wants clouds drawn.
package net.irisshaders.iris.shaderpack.properties;

public enum CloudSetting {
    DEFAULT,
    FAST,
    FANCY,
    OFF
}
