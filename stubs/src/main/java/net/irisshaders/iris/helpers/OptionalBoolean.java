// Stand-in for Iris's OptionalBoolean (other mod's API): true, false or unset.
package net.irisshaders.iris.helpers;

public enum OptionalBoolean {
    DEFAULT,
    FALSE,
    TRUE
}
