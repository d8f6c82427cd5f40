// Stand-in for Minecraft's CommonComponents (host; not rebuilt): shared component constants.
package net.minecraft.network.chat;

public final class CommonComponents {
	public static final Component EMPTY = Component.empty();
	public static final Component GUI_DONE = Component.translatable("gui.done");
	public static final Component GUI_BACK = Component.translatable("gui.back");
	public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
	public static final Component NARRATION_SEPARATOR = Component.literal(". ");

	private CommonComponents() {
	}

	public static MutableComponent joinForNarration(Component... components) {
		MutableComponent result = Component.empty();
		for (int i = 0; i < components.length; i++) {
			if (i > 0) {
				result.append(NARRATION_SEPARATOR);
			}
			result.append(components[i]);
		}
		return result;
	}
}
