/*
 * Shows a combo box for choosing an interpolation type, with the options grouped under labelled
 * separators by family. The groups are built once when the class loads, from
 * InterpolationType.INTERPOLATION_TYPES in Family declaration order, and are kept as unmodifiable
 * lists. combo returns the value passed in unless a different entry is clicked while the popup is
 * open.
 */
package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiComboFlags;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;

public final class InterpolationPicker {

    record FamilyGroup(InterpolationType.Family family, List<InterpolationType> members) {}

    /**
     * Built once during class initialisation and shared by every call to combo.
     */
    private static final List<FamilyGroup> GROUPS = buildGroups();

    private InterpolationPicker() {}

    public static InterpolationType combo(String label, InterpolationType current) {
        InterpolationType result = current;
        // HeightLargest lets the popup grow to fit all the grouped entries, and the preview shows
        // the current type's text.
        if(ImGui.beginCombo(label, current.text(), ImGuiComboFlags.HeightLargest)) {
            result = renderGroupedList(current);
            // endCombo is called only when beginCombo returned true, as ImGui requires.
            ImGui.endCombo();
        }
        return result;
    }

    private static InterpolationType renderGroupedList(InterpolationType current) {
        InterpolationType result = current;
        for(FamilyGroup group : GROUPS) {
            ImGuiHelper.separatorWithText(group.family().text());
            // The family's description is looked up by its localisation key and passed to the
            // tooltip right after the family separator.
            ImGuiHelper.tooltip(I18n.get(familyDescriptionKey(group.family())));
            for(InterpolationType type : group.members()) {
                boolean selected = type == current;
                // Scoping each entry by its ordinal keeps entries with identical text from sharing
                // an ID; the scope is popped after the entry.
                ImGui.pushID(type.ordinal());
                if(selected) ImGuiHelper.pushStyleColor(ImGuiCol.Text, ReplayUIPalette.ACCENT);
                // Clicking the entry that is already selected leaves the result unchanged.
                if(ImGui.selectable(type.text(), selected) && !selected) result = type;
                if(selected) {
                    ImGuiHelper.popStyleColor();
                    // Gives the current entry default focus so keyboard navigation starts there
                    // when the popup opens.
                    ImGui.setItemDefaultFocus();
                }
                ImGui.popID();
            }
        }
        return result;
    }

    static List<FamilyGroup> groups() {
        return GROUPS;
    }

    static String familyDescriptionKey(InterpolationType.Family family) {
        // For example, an i18nKey of "a.b" gives "a.b.description".
        return family.i18nKey + ".description";
    }

    /**
     * Groups the types in an EnumMap, so members keep their order in INTERPOLATION_TYPES. Families
     * with no members are left out.
     */
    private static List<FamilyGroup> buildGroups() {
        Map<InterpolationType.Family, List<InterpolationType>> byFamily = new EnumMap<>(InterpolationType.Family.class);
        for(InterpolationType type : InterpolationType.INTERPOLATION_TYPES) byFamily.computeIfAbsent(type.family(), family -> new ArrayList<>()).add(type);
        List<FamilyGroup> groups = new ArrayList<>();
        for(InterpolationType.Family family : InterpolationType.Family.values()) {
            List<InterpolationType> members = byFamily.get(family);
            if(members != null) groups.add(new FamilyGroup(family, List.copyOf(members)));
        }
        return List.copyOf(groups);
    }
}
