/*
 * Picks the layer that receives input: open preferences always win, otherwise replay only when
 * active with no vanilla screen, else vanilla.
 */
package com.mivefen.flashreplay.editor.ui;

final class PreferencesInputRoutingPolicy {
    enum Route {
        PREFERENCES, REPLAY, VANILLA
    }

    private PreferencesInputRoutingPolicy() {}

    static Route route(boolean preferencesOpen, boolean replayUiActive, boolean vanillaScreenOpen) {
        if (preferencesOpen) {
            return Route.PREFERENCES;
        }
        return !vanillaScreenOpen && replayUiActive ? Route.REPLAY : Route.VANILLA;
    }
}
