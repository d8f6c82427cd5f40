package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiStyle;

public class ReplayUIDefaults {
	/**
	 * ImGui ini layout for a 1920x1080 viewport. Window sections are keyed by the "###" part of a
	 * title, so the panel windows must use those same ids. Each DockId refers to a DockNode in the
	 * docking block below.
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
		// Starts from the dark preset so every colour not set below keeps its dark default.
		// Calling it after the overrides would reset them.
		ImGui.styleColorsDark(style);
		style.setColor(0, ReplayUIPalette.TEXT_PRIMARY);
		style.setColor(1, ReplayUIPalette.TEXT_DISABLED);
		style.setColor(27, ReplayUIPalette.DIVIDER);
		
		style.setColor(2, ReplayUIPalette.WINDOW_BG);
		style.setColor(5, ReplayUIPalette.BORDER);
		
		style.setColor(10, ReplayUIPalette.PANEL_DEEP);
		style.setColor(11, ReplayUIPalette.PANEL_BG);
		style.setColor(4, ReplayUIPalette.POPUP_BG);
		
		style.setColor(7, ReplayUIPalette.FRAME_BG);
		style.setColor(9, ReplayUIPalette.FRAME_BG_ACTIVE);
		style.setColor(8, ReplayUIPalette.FRAME_BG_HOVERED);
		
		style.setColor(21, ReplayUIPalette.ACCENT);
		style.setColor(23, ReplayUIPalette.ACCENT_ACTIVE);
		style.setColor(22, ReplayUIPalette.ACCENT_HOVERED);
		style.setColor(18, ReplayUIPalette.ACCENT_HOVERED);
		
		style.setColor(24, ReplayUIPalette.HEADER);
		style.setColor(26, ReplayUIPalette.HEADER_ACTIVE);
		style.setColor(25, ReplayUIPalette.HEADER_HOVERED);
		
		style.setColor(13, ReplayUIPalette.WINDOW_BG);
		style.setColor(34, ReplayUIPalette.PANEL_BG);
		
		style.setColor(35, ReplayUIPalette.PANEL_RAISED);
		style.setColor(33, ReplayUIPalette.FRAME_BG_HOVERED);
		style.setColor(37, ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_BG, 170));
		style.setColor(38, ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_RAISED, 204));
		style.setColor(56, ReplayUIPalette.abgr(160, 0, 0, 0));
		
		// These two entries are made fully transparent.
		style.setColor(36, 0x00000000);
		style.setColor(39, 0x00000000);
	}
}
