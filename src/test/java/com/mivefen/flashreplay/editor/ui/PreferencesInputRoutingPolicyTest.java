/*
 * Checks the order in which route picks an input target from three flags.
 */
package com.mivefen.flashreplay.editor.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PreferencesInputRoutingPolicyTest {
    @Test
    void preferencesTakeInputFirstThenTheReplayUiUnlessAVanillaScreenIsOpen() {
        // The first flag wins whatever the others are. Otherwise the second flag sends input to
        // the replay UI only while the third is false, and every other case goes to the vanilla
        // route.
        assertEquals(PreferencesInputRoutingPolicy.Route.PREFERENCES, PreferencesInputRoutingPolicy.route(true, true, true));
        assertEquals(PreferencesInputRoutingPolicy.Route.PREFERENCES, PreferencesInputRoutingPolicy.route(true, false, false));
        assertEquals(PreferencesInputRoutingPolicy.Route.REPLAY, PreferencesInputRoutingPolicy.route(false, true, false));
        assertEquals(PreferencesInputRoutingPolicy.Route.VANILLA, PreferencesInputRoutingPolicy.route(false, true, true));
        assertEquals(PreferencesInputRoutingPolicy.Route.VANILLA, PreferencesInputRoutingPolicy.route(false, false, false));
    }
}
