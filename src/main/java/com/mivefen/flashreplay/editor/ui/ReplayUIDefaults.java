/*
 * Holds the editor's default ImGui docking layout as ini text and applies the editor's colour
 * theme to an ImGuiStyle. The theme starts from ImGui's dark preset and then overrides colours
 * with ReplayUIPalette entries. The layout string and the style method do not depend on each
 * other.
 */
package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiStyle;
import imgui.lordbanana.flag.ImGuiCol;

public class ReplayUIDefaults {
	/**
	 * Ini text in ImGui's saved-settings format for a 1920x1080 dock space. The root splits
	 * vertically into an 830-tall top node and a 250-tall bottom node that holds the Timeline
	 * window. The top node splits horizontally into a 1670-wide central node with no tab bar and a
	 * 250-wide right node that holds the Visuals window. The hex IDs in each window's DockId and
	 * in each node's Parent entry must agree, or the windows will not land in their nodes.
	 */
	public static final String LAYOUT = """
			[Window][###Timeline]
			Pos=0,830
			Size=1920,250
			Collapsed=0
			DockId=0x00000002,0

			[Window][###Visuals]
			Pos=1670,0
			Size=250,830
			Collapsed=0
			DockId=0x00000004,0

			[Docking][Data]
			DockSpace     ID=0x7C6B3D9B Window=0xA787BDB4 Pos=0,22 Size=1920,1080 Split=Y Selected=0x1F1A625A
			  DockNode    ID=0x00000001 Parent=0x7C6B3D9B SizeRef=1920,830 Split=X Selected=0x1F1A625A
			    DockNode  ID=0x00000003 Parent=0x00000001 SizeRef=1670,830 CentralNode=1 NoTabBar=1 Selected=0x1F1A625A
			    DockNode  ID=0x00000004 Parent=0x00000001 SizeRef=250,830 Selected=0x595032EA
			  DockNode    ID=0x00000002 Parent=0x7C6B3D9B SizeRef=1920,250 Selected=0xBF88A430
			""";
	
	public static void applyStyle(ImGuiStyle style) {
		// The dark preset runs first because it rewrites every colour slot, so anything set before
		// it would be lost. Slots not overridden below keep the preset's values.
		ImGui.styleColorsDark(style);
		style.setColor(ImGuiCol.Text, ReplayUIPalette.TEXT_PRIMARY);
		style.setColor(ImGuiCol.TextDisabled, ReplayUIPalette.TEXT_DISABLED);
		style.setColor(ImGuiCol.Separator, ReplayUIPalette.DIVIDER);
		
		style.setColor(ImGuiCol.WindowBg, ReplayUIPalette.WINDOW_BG);
		style.setColor(ImGuiCol.Border, ReplayUIPalette.BORDER);
		
		style.setColor(ImGuiCol.TitleBg, ReplayUIPalette.PANEL_DEEP);
		style.setColor(ImGuiCol.TitleBgActive, ReplayUIPalette.PANEL_BG);
		style.setColor(ImGuiCol.PopupBg, ReplayUIPalette.POPUP_BG);
		
		style.setColor(ImGuiCol.FrameBg, ReplayUIPalette.FRAME_BG);
		style.setColor(ImGuiCol.FrameBgActive, ReplayUIPalette.FRAME_BG_ACTIVE);
		style.setColor(ImGuiCol.FrameBgHovered, ReplayUIPalette.FRAME_BG_HOVERED);
		
		style.setColor(ImGuiCol.Button, ReplayUIPalette.ACCENT);
		style.setColor(ImGuiCol.ButtonActive, ReplayUIPalette.ACCENT_ACTIVE);
		style.setColor(ImGuiCol.ButtonHovered, ReplayUIPalette.ACCENT_HOVERED);
		style.setColor(ImGuiCol.CheckMark, ReplayUIPalette.ACCENT_HOVERED);
		
		style.setColor(ImGuiCol.Header, ReplayUIPalette.HEADER);
		style.setColor(ImGuiCol.HeaderActive, ReplayUIPalette.HEADER_ACTIVE);
		style.setColor(ImGuiCol.HeaderHovered, ReplayUIPalette.HEADER_HOVERED);
		
		style.setColor(ImGuiCol.MenuBarBg, ReplayUIPalette.WINDOW_BG);
		style.setColor(ImGuiCol.Tab, ReplayUIPalette.PANEL_BG);
		
		style.setColor(ImGuiCol.TabSelected, ReplayUIPalette.PANEL_RAISED);
		style.setColor(ImGuiCol.TabHovered, ReplayUIPalette.FRAME_BG_HOVERED);
		style.setColor(ImGuiCol.TabDimmed, ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_BG, 170));
		style.setColor(ImGuiCol.TabDimmedSelected, ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_RAISED, 204));
		style.setColor(ImGuiCol.ModalWindowDimBg, ReplayUIPalette.abgr(160, 0, 0, 0));
		
		// A packed colour of zero has zero alpha, so the overline on selected and dimmed-selected
		// tabs is not drawn.
		style.setColor(ImGuiCol.TabSelectedOverline, 0x00000000);
		style.setColor(ImGuiCol.TabDimmedSelectedOverline, 0x00000000);
	}
}
