/*
 * Draws an ImGui item chooser each frame. Category pills and a namespace combo narrow the
 * candidate items, and a text filter ranks them; clicking a list row or a recent-item button hands
 * a new ItemStack to the caller. All state is static, so the selections, filter text, matched list
 * and up to nine recent items persist across calls. render draws the selectors before
 * refreshIfNeeded, so a change made this frame already shapes this frame's list, and it returns
 * true only on a frame where a pick happens.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiListClipper;
import imgui.lordbanana.callback.ImListClipperCallback;
import imgui.lordbanana.type.ImString;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Item picker: category pills + namespace filter + recent + list.
 */
public final class ActorItemPicker {
    private ActorItemPicker() {}

    private static final ImString filter = ImGuiHelper.createResizableImString("");
    private static String lastFilter = null;
    private static Identifier lastTabId = null;
    private static String lastNamespace = null;
    /**
     * Result of the last refreshIfNeeded. It is rebuilt only when the filter, tab or namespace
     * differs from the stored last values.
     */
    private static List<Item> matches = new ArrayList<>();

    private static Identifier selectedTabId = null;
    private static String selectedNamespace = null;

    private static final int RECENT_MAX = 9;
    /**
     * The most recently picked item is first. pick keeps each item at most once and trims the
     * deque to RECENT_MAX.
     */
    private static final ArrayDeque<Item> recent = new ArrayDeque<>();

    /**
     * Sorted namespaces of all registered items, built on first use and never rebuilt.
     */
    private static List<String> namespacesCache = null;

    public static boolean render(Consumer<ItemStack> onPick) {
        // A one-element array, so the clipper callback and renderNamespaceAndRecent can set the
        // result.
        boolean[] picked = {false};

        renderCategoryPills();
        renderNamespaceAndRecent(onPick, picked);

        // The shown count is at least 1, and a typed value is clamped to 1..99 before it is
        // stored: 150 becomes 99 and 0 becomes 1.
        int[] count = {Math.max(1, ActorPanelState.itemPickerCount)};
        ImGui.setNextItemWidth(ReplayUI.scaleUi(120));
        if (ImGuiHelper.inputInt(I18n.get("flashreplay.actor.item.count"), count)) {
            ActorPanelState.itemPickerCount = Math.max(1, Math.min(99, count[0]));
        }

        ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
        ReplayUIInput.render("##actorItemFilter", I18n.get("flashreplay.actor.item.filter"), filter);

        refreshIfNeeded();

        if (matches.isEmpty()) {
            ImGui.textUnformatted(I18n.get("flashreplay.actor.item.none"));
        } else if (ImGui.beginChild("##actorItemList", 0, 260)) {
            // The clipper calls accept only for rows in view, so each frame builds only the
            // visible rows of a long list. The ##actorItem index suffix keeps IDs unique when two
            // labels are equal.
            ImGuiListClipper.forEach(matches.size(), new ImListClipperCallback() {
                @Override
                public void accept(int i) {
                    Item item = matches.get(i);
                    Identifier id = BuiltInRegistries.ITEM.getKey(item);
                    String label = itemName(item) + "  (" + id + ")";
                    if (ImGui.selectable(label + "##actorItem" + i)) {
                        pick(onPick, item);
                        picked[0] = true;
                    }
                }
            });
        }
        // ImGui needs endChild after every beginChild, whatever it returned. Repeating the isEmpty
        // test pairs the two calls, since nothing in between changes matches.
        if (!matches.isEmpty()) ImGui.endChild();

        return picked[0];
    }

    private static void renderCategoryPills() {
        List<CreativeModeTab> tabs = categoryTabs();
        // The All pill is drawn as primary only while no tab is chosen.
        boolean allActive = (selectedTabId == null);
        if (allActive
                ? ReplayUIButtons.primarySmallButton(I18n.get("flashreplay.actor.item.category_all"))
                : ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.item.category_all"))) {
            selectedTabId = null;
        }

        for (CreativeModeTab tab : tabs) {
            Identifier tabId = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
            if (tabId == null) continue;
            // The ##tab_ suffix keeps button IDs apart when display names repeat, while
            // sameLineIfFits measures only the visible name.
            String label = tab.getDisplayName().getString() + "##tab_" + tabId;
            ReplayUIButtons.sameLineIfFits(tab.getDisplayName().getString());
            boolean active = tabId.equals(selectedTabId);
            if (active ? ReplayUIButtons.primarySmallButton(label) : ReplayUIButtons.secondarySmallButton(label)) {
                // Clicking the active tab again clears the selection, so each pill toggles.
                selectedTabId = active ? null : tabId;
            }
        }
    }

    private static void renderNamespaceAndRecent(Consumer<ItemStack> onPick, boolean[] picked) {
        ImGui.textUnformatted(I18n.get("flashreplay.actor.item.namespace"));
        List<String> namespaces = namespaces();
        // Slot 0 is All, so namespace i sits at slot i + 1. With namespaces minecraft and mymod
        // and mymod selected, currentNs is 2; a selected namespace that is no longer listed falls
        // back to slot 0.
        String[] nsOptions = new String[namespaces.size() + 1];
        nsOptions[0] = I18n.get("flashreplay.actor.item.category_all");
        int currentNs = 0;
        for (int i = 0; i < namespaces.size(); i++) {
            nsOptions[i + 1] = namespaces.get(i);
            if (namespaces.get(i).equals(selectedNamespace)) currentNs = i + 1;
        }
        int pickedNs = ReplayUICombo.render("##actorItemNs", nsOptions, currentNs);
        if (pickedNs != currentNs) {
            selectedNamespace = (pickedNs == 0) ? null : namespaces.get(pickedNs - 1);
        }

        if (!recent.isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.actor.item.recent"));
            int i = 0;
            Item clicked = null;
            for (Item item : recent) {
                String name = itemName(item);
                // Names over 14 characters are cut to 13 plus an ellipsis, so Diamond Pickaxe
                // becomes Diamond Picka…; the tooltip shows the full name.
                String shortName = name.length() > 14 ? name.substring(0, 13) + "…" : name;
                ReplayUIButtons.sameLineIfFits(shortName);
                if (ReplayUIButtons.secondarySmallButton(shortName + "##recent" + i)) {
                    clicked = item;
                }
                ImGuiHelper.tooltip(name);
                i++;
            }
            // The pick is applied after the loop because pick reorders recent, which would break
            // the ongoing iteration over it.
            if (clicked != null) {
                pick(onPick, clicked);
                picked[0] = true;
            }
        }
    }

    /**
     * The count is clamped to 1..99 here too, since itemPickerCount is read straight from shared
     * state. Removing the item before addFirst moves a repeated pick to the front instead of
     * listing it twice.
     */
    private static void pick(Consumer<ItemStack> onPick, Item item) {
        int c = Math.max(1, Math.min(99, ActorPanelState.itemPickerCount));
        onPick.accept(new ItemStack(item, c));
        recent.remove(item);
        recent.addFirst(item);
        while (recent.size() > RECENT_MAX) recent.removeLast();
    }

    private static String itemName(Item item) {
        return item.getName().getString();
    }

    /**
     * Called every frame. With no level loaded, or if rebuilding or reading the tabs throws, it
     * yields no pills; otherwise only category tabs that have display items are kept.
     */
    private static List<CreativeModeTab> categoryTabs() {
        List<CreativeModeTab> tabs = new ArrayList<>();
        try {
            var level = Minecraft.getInstance().level;
            if (level == null) return tabs;
            CreativeModeTabs.tryRebuildTabContents(level.enabledFeatures(), false, level.registryAccess());
            for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
                if (tab.getType() == CreativeModeTab.Type.CATEGORY && !tab.getDisplayItems().isEmpty()) {
                    tabs.add(tab);
                }
            }
        } catch (RuntimeException ignored) {
            tabs.clear();
        }
        return tabs;
    }

    private static List<String> namespaces() {
        if (namespacesCache == null) {
            TreeSet<String> set = new TreeSet<>();
            for (Item item : BuiltInRegistries.ITEM) {
                set.add(BuiltInRegistries.ITEM.getKey(item).getNamespace());
            }
            namespacesCache = List.copyOf(set);
        }
        return namespacesCache;
    }

    /**
     * The filter is trimmed and lower-cased in the root locale, so case and surrounding spaces do
     * not matter. lastFilter starts null, so the first call always builds the list.
     */
    private static void refreshIfNeeded() {
        String search = ImGuiHelper.getString(filter).trim().toLowerCase(Locale.ROOT);
        if (search.equals(lastFilter)
                && Objects.equals(selectedTabId, lastTabId)
                && Objects.equals(selectedNamespace, lastNamespace)) {
            return;
        }
        lastFilter = search;
        lastTabId = selectedTabId;
        lastNamespace = selectedNamespace;
        matches = new ArrayList<>();
        List<Item> contains = new ArrayList<>();

        for (Item item : candidateItems()) {
            // Air is never offered as a pick.
            if (item == Items.AIR) continue;
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            if (selectedNamespace != null && !selectedNamespace.equals(id.getNamespace())) continue;

            String idStr = id.toString().toLowerCase(Locale.ROOT);
            String name = itemName(item).toLowerCase(Locale.ROOT);
            // Prefix hits on the id or name come first, then substring hits, each group in
            // candidate order; typing ston puts Stone before Cobblestone. An empty search makes
            // every candidate a prefix hit.
            boolean matchesSearch = search.isEmpty() || idStr.startsWith(search) || name.startsWith(search);
            boolean containsSearch = idStr.contains(search) || name.contains(search);

            if (matchesSearch) matches.add(item);
            else if (containsSearch) contains.add(item);
        }
        matches.addAll(contains);
    }

    /**
     * Falls back to the whole registry when no tab is chosen or the tab is missing or empty.
     * Otherwise the tab's display stacks are reduced to distinct items in tab order, so an item
     * listed several times with different components appears once.
     */
    private static Iterable<Item> candidateItems() {
        if (selectedTabId == null) return BuiltInRegistries.ITEM;
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(selectedTabId);
        if (tab == null || tab.getDisplayItems().isEmpty()) return BuiltInRegistries.ITEM;
        LinkedHashSet<Item> items = new LinkedHashSet<>();
        for (ItemStack stack : tab.getDisplayItems()) {
            items.add(stack.getItem());
        }
        return items;
    }
}
