/*
 * Maps each named profile to a fixed list of enabled rules that a planner can be built from.
 * rules() builds a new list on every call, and every rule uses a 30-second clip; profiles differ
 * in which events they react to, the action taken and the cooldown in ticks.
 */
package com.mivefen.flashreplay.capture.trigger;

import java.util.List;

/**
 * Named automation rule sets. This enum is pure rule data.
 */
public enum RecordingAutomationProfile {
    OFF,
    SAFE,
    HIGHLIGHTS,
    HAZARDS,
    MOVEMENT,
    MANUAL_LOCKED;

    private static RecordingAutomationRule rule(
        String id,
        TriggerEvent.Type type,
        RecordingAutomationActionKind action,
        int cooldownTicks,
        int clipSeconds
    ) {
        // Every profile rule is created enabled, since the last constructor argument here is
        // always true.
        return new RecordingAutomationRule(id, type, action, cooldownTicks, clipSeconds, true);
    }

    public List<RecordingAutomationRule> rules() {
        return switch (this) {
            // No rules, so a planner built from this profile never plans an action.
            case OFF -> List.of();
            case SAFE -> List.of(
                    rule("max-duration-finish", TriggerEvent.Type.MAX_DURATION,
                        RecordingAutomationActionKind.FINISH_IF_RECORDING, 0, 30));
            // Ids such as max-duration-finish repeat across profiles; the planner keys cooldowns
            // by id, but switching profile in the runtime builds a new planner, so they share no
            // cooldown.
            case HIGHLIGHTS -> List.of(
                    rule("combat-save-last", TriggerEvent.Type.COMBAT,
                        RecordingAutomationActionKind.SAVE_LAST, 100, 30),
                    rule("death-highlight", TriggerEvent.Type.DEATH,
                        RecordingAutomationActionKind.HIGHLIGHT, 0, 30),
                    rule("high-fall-highlight", TriggerEvent.Type.HIGH_FALL,
                        RecordingAutomationActionKind.HIGHLIGHT, 60, 30),
                    rule("max-duration-finish", TriggerEvent.Type.MAX_DURATION,
                        RecordingAutomationActionKind.FINISH_IF_RECORDING, 0, 30));
            // All four actions here are ADD_MARKER or SAVE_LAST, which the planner's gate only
            // lets through while recording.
            case HAZARDS -> List.of(
                    rule("darkness-marker", TriggerEvent.Type.DARKNESS,
                        RecordingAutomationActionKind.ADD_MARKER, 100, 30),
                    rule("wither-save-last", TriggerEvent.Type.WITHER,
                        RecordingAutomationActionKind.SAVE_LAST, 100, 30),
                    rule("freezing-marker", TriggerEvent.Type.FREEZING,
                        RecordingAutomationActionKind.ADD_MARKER, 100, 30),
                    rule("fire-save-last", TriggerEvent.Type.FIRE,
                        RecordingAutomationActionKind.SAVE_LAST, 100, 30));
            case MOVEMENT -> List.of(
                    rule("dimension-marker", TriggerEvent.Type.DIMENSION_CHANGE,
                        RecordingAutomationActionKind.ADD_MARKER, 20, 30),
                    rule("high-fall-highlight", TriggerEvent.Type.HIGH_FALL,
                        RecordingAutomationActionKind.HIGHLIGHT, 60, 30),
                    rule("elytra-highlight", TriggerEvent.Type.ELYTRA,
                        RecordingAutomationActionKind.HIGHLIGHT, 60, 30));
            // START_THEN_LOCK passes the gate only when idle; after it fires the runtime sets its
            // lock, which keeps FINISH_IF_RECORDING rules from ending that recording.
            case MANUAL_LOCKED -> List.of(
                    rule("wither-start-lock", TriggerEvent.Type.WITHER,
                        RecordingAutomationActionKind.START_THEN_LOCK, 200, 30),
                    rule("combat-start-lock", TriggerEvent.Type.COMBAT,
                        RecordingAutomationActionKind.START_THEN_LOCK, 200, 30));
        };
    }
}
