/*
 * Walks a config object by reflection and builds a FlashUiModel tree from its annotated instance
 * fields. bind starts a "root" category, and readCategory loops over the fields: each
 * @FlashCategory field recurses into a nested category, and every other field goes to readControl,
 * which picks the control kind, title, value binding, range, choices and format. Bindings capture
 * the live config and the Field in lambdas, so each read or write touches the real field; a
 * default config, when given, is read once per field for its default value. Hide, show, disable
 * and enable conditions call named no-arg methods on the config each time they are evaluated. All
 * keybind controls from one binder share a single KeyMappingListSupplier.
 */
package com.mivefen.flashreplay.flashui.bind;

import com.mivefen.flashreplay.combo_options.ComboOption;
import com.mivefen.flashreplay.combo_options.LocalizedComboOption;
import com.mivefen.flashreplay.flashui.annotation.FlashCategory;
import com.mivefen.flashreplay.flashui.annotation.FlashDynamicFrequency;
import com.mivefen.flashreplay.flashui.annotation.FlashFormatValues;
import com.mivefen.flashreplay.flashui.annotation.FlashOption;
import com.mivefen.flashreplay.flashui.annotation.constraint.FlashDisableIf;
import com.mivefen.flashreplay.flashui.annotation.constraint.FlashEnableIf;
import com.mivefen.flashreplay.flashui.annotation.constraint.FlashFloatRange;
import com.mivefen.flashreplay.flashui.annotation.constraint.FlashHideIf;
import com.mivefen.flashreplay.flashui.annotation.constraint.FlashIntRange;
import com.mivefen.flashreplay.flashui.annotation.constraint.FlashShowIf;
import com.mivefen.flashreplay.flashui.annotation.widget.FlashWidgetButton;
import com.mivefen.flashreplay.flashui.annotation.widget.FlashWidgetCustom;
import com.mivefen.flashreplay.flashui.annotation.widget.FlashWidgetDropdown;
import com.mivefen.flashreplay.flashui.annotation.widget.FlashWidgetKeybind;
import com.mivefen.flashreplay.flashui.annotation.widget.FlashWidgetMessage;
import com.mivefen.flashreplay.flashui.annotation.widget.FlashWidgetSlider;
import com.mivefen.flashreplay.flashui.annotation.widget.FlashWidgetTextArea;
import com.mivefen.flashreplay.flashui.annotation.widget.FlashWidgetTextField;
import com.mivefen.flashreplay.flashui.keybind.FlashUiKeybindBinding;
import com.mivefen.flashreplay.flashui.model.FlashUiCategory;
import com.mivefen.flashreplay.flashui.model.FlashUiChoice;
import com.mivefen.flashreplay.flashui.model.FlashUiCondition;
import com.mivefen.flashreplay.flashui.model.FlashUiConditionFrequency;
import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.model.FlashUiControlKind;
import com.mivefen.flashreplay.flashui.model.FlashUiMessageLayout;
import com.mivefen.flashreplay.flashui.model.FlashUiModel;
import com.mivefen.flashreplay.flashui.model.FlashUiRange;
import com.mivefen.flashreplay.flashui.model.FlashUiValueBinding;
import com.mivefen.flashreplay.flashui.model.FlashUiValueFormat;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

final class FlashConfigAnnotationBinder {
	/**
	 * The recognised widget annotations; findWidgetAnnotation allows at most one of these on a
	 * field.
	 */
	private static final Set<Class<? extends Annotation>> WIDGET_ANNOTATIONS = Set.of(
			FlashWidgetButton.class,
			FlashWidgetCustom.class,
			FlashWidgetDropdown.class,
			FlashWidgetKeybind.class,
			FlashWidgetMessage.class,
			FlashWidgetSlider.class,
			FlashWidgetTextArea.class,
			FlashWidgetTextField.class
	);
	/**
	 * Shared by every keybind binding this binder creates, so they all work against the same
	 * mapping list.
	 */
	private final KeyMappingListSupplier keyMappingListSupplier = new KeyMappingListSupplier();

	FlashUiModel bind(Component title, Object config) {
		return bind(title, config, null);
	}

	/**
	 * defaultConfig may be null, in which case bindings are built without a default value; the
	 * root category has no description and no conditions.
	 */
	FlashUiModel bind(Component title, Object liveConfig, Object defaultConfig) {
		return new FlashUiModel(readCategory("root", title, null, "settings", liveConfig, defaultConfig, null, null));
	}

	/**
	 * Controls and child categories keep the order in which getDeclaredFields returns the fields;
	 * the conditions passed in apply to the category as a whole.
	 */
	private FlashUiCategory readCategory(String id, Component title, @Nullable Component description, String icon, Object config, @Nullable Object defaultConfig, @Nullable FlashUiCondition hiddenWhen, @Nullable FlashUiCondition disabledWhen) {
		List<FlashUiControl> controls = new ArrayList<>();
		List<FlashUiCategory> children = new ArrayList<>();
		for (Field field : config.getClass().getDeclaredFields()) {
			// Static fields are skipped, so constants in a config class never become controls.
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			// The boolean result is ignored; a field that stays inaccessible only fails later,
			// when readField throws IllegalStateException.
			field.trySetAccessible();
			// Conditions are read before the category check, so they apply to nested categories as
			// well, and a conflicting pair throws even on a field that is skipped afterwards.
			FlashUiCondition fieldHidden = readHiddenCondition(config, field);
			FlashUiCondition fieldDisabled = readDisabledCondition(config, field);

			FlashCategory category = field.getDeclaredAnnotation(FlashCategory.class);
			if (category != null) {
				Object childConfig = readField(config, field);
				// A null nested config produces no category at all.
				if (childConfig == null) {
					continue;
				}
				// The default child is the same field on the default config; it stays null when
				// there is no default config.
				Object defaultChildConfig = defaultConfig == null ? null : readField(defaultConfig, field);
				Component childTitle = category.translate() ? Component.translatable(category.name()) : Component.literal(category.name());
				// For example, a category named "menu.replay.camera" gets the id "camera"; a blank
				// name falls back to the field name.
				children.add(readCategory(
						toId(category.name(), field.getName()),
						childTitle,
						readDescription(category.description(), category.name(), category.translate()),
						categoryIcon(category),
						childConfig,
						defaultChildConfig,
						fieldHidden,
						fieldDisabled
				));
				continue;
			}

			// readControl returns null for fields that are not options, so unannotated fields are
			// silently left out.
			FlashUiControl control = readControl(config, defaultConfig, field, fieldHidden, fieldDisabled);
			if (control != null) {
				controls.add(control);
			}
		}
		return new FlashUiCategory(id, title, description, icon, controls, children, hiddenWhen, disabledWhen);
	}

	@Nullable
	private FlashUiControl readControl(Object config, @Nullable Object defaultConfig, Field field, @Nullable FlashUiCondition hiddenWhen, @Nullable FlashUiCondition disabledWhen) {
		Annotation widget = findWidgetAnnotation(field);
		FlashOption option = field.getDeclaredAnnotation(FlashOption.class);
		// Fields with neither FlashOption nor a message widget are ignored, while a FlashOption
		// without any widget annotation throws below.
		if (option == null && !(widget instanceof FlashWidgetMessage)) {
			return null;
		}
		if (widget == null) {
			throw new IllegalArgumentException("Missing FlashUI widget annotation on " + field);
		}

		FlashUiControlKind kind = kindFor(field, widget);
		// A message title is the field's value read once, now, so later changes to that field are
		// not reflected.
		Component title = widget instanceof FlashWidgetMessage ? readMessage(config, field) : readTitle(option);
		Component description = widget instanceof FlashWidgetMessage ? null : readDescription(option);
		// Messages have no value binding; every other kind reads and writes its field through one.
		FlashUiValueBinding binding = kind == FlashUiControlKind.MESSAGE ? null : bindingFor(config, defaultConfig, field, widget);
		FlashUiRange range = rangeFor(field);
		List<FlashUiChoice> choices = choicesFor(field);
		// Message controls are excluded from search.
		boolean searchable = kind != FlashUiControlKind.MESSAGE;
		return new FlashUiControl(
				field.getName(),
				title,
				description,
				controlIcon(option, kind),
				kind,
				binding,
				range,
				choices,
				searchable,
				hiddenWhen,
				disabledWhen,
				valueFormatFor(field),
				messageLayoutFor(widget)
		);
	}

	@Nullable
	private FlashUiMessageLayout messageLayoutFor(Annotation widget) {
		// Only message controls carry a layout; all other kinds get null.
		if (widget instanceof FlashWidgetMessage message) {
			return new FlashUiMessageLayout(message.maxRows(), message.centered());
		}
		return null;
	}

	@Nullable
	private FlashUiValueFormat valueFormatFor(Field field) {
		FlashFormatValues format = field.getDeclaredAnnotation(FlashFormatValues.class);
		// Without FlashFormatValues the control has no value format.
		return format == null ? null : new FlashUiValueFormat(format.formattingString(), format.translate());
	}

	private Component readTitle(FlashOption option) {
		return option.translate() ? Component.translatable(option.title()) : Component.literal(option.title());
	}

	@Nullable
	private Component readDescription(FlashOption option) {
		return readDescription(option.description(), option.title(), option.translate());
	}

	@Nullable
	private Component readDescription(String description, String title, boolean translate) {
		// A null or empty description yields no description component.
		if (description == null || description.isEmpty()) {
			return null;
		}
		// Each "!!" is replaced by the title, e.g. "!!.tooltip" with title "option.speed" becomes
		// "option.speed.tooltip", then translated or shown literally.
		String key = description.replace("!!", title);
		return translate ? Component.translatable(key) : Component.literal(key);
	}

	/**
	 * A Component is used as is, a String becomes literal text, null becomes an empty component,
	 * and any other type throws.
	 */
	private Component readMessage(Object config, Field field) {
		Object value = readField(config, field);
		if (value instanceof Component component) {
			return component;
		}
		if (value instanceof String string) {
			return Component.literal(string);
		}
		if (value == null) {
			return Component.empty();
		}
		throw new IllegalArgumentException(field.getType() + " is not compatible with FlashWidgetMessage");
	}

	@Nullable
	private Annotation findWidgetAnnotation(Field field) {
		// Only annotations in WIDGET_ANNOTATIONS count; finding a second one throws, so each field
		// maps to at most one widget.
		Annotation found = null;
		for (Annotation annotation : field.getDeclaredAnnotations()) {
			if (!WIDGET_ANNOTATIONS.contains(annotation.annotationType())) {
				continue;
			}
			if (found != null) {
				throw new IllegalArgumentException("Duplicate FlashUI widget annotation on " + field);
			}
			found = annotation;
		}
		return found;
	}

	/**
	 * A button becomes SELECT on an enum, TOGGLE on boolean or Boolean, and ACTION on anything
	 * else; a slider becomes FLOAT_SLIDER only for float, Float, double or Double.
	 */
	private FlashUiControlKind kindFor(Field field, Annotation widget) {
		return switch (widget) {
			case FlashWidgetButton ignored -> {
				if (field.getType().isEnum()) {
					yield FlashUiControlKind.SELECT;
				}
				yield field.getType() == boolean.class || field.getType() == Boolean.class ? FlashUiControlKind.TOGGLE : FlashUiControlKind.ACTION;
			}
			case FlashWidgetSlider ignored -> field.getType() == float.class || field.getType() == Float.class || field.getType() == double.class || field.getType() == Double.class ? FlashUiControlKind.FLOAT_SLIDER : FlashUiControlKind.INT_SLIDER;
			case FlashWidgetDropdown ignored -> FlashUiControlKind.SELECT;
			case FlashWidgetTextField ignored -> FlashUiControlKind.TEXT;
			case FlashWidgetTextArea ignored -> FlashUiControlKind.TEXT_AREA;
			case FlashWidgetKeybind ignored -> FlashUiControlKind.KEYBIND;
			case FlashWidgetMessage ignored -> FlashUiControlKind.MESSAGE;
			case FlashWidgetCustom ignored -> FlashUiControlKind.CUSTOM;
			default -> FlashUiControlKind.CUSTOM;
		};
	}

	/**
	 * Keybinds ignore the default config. The default value is read once here, while the getter
	 * and setter reach the live field on every call.
	 */
	private FlashUiValueBinding bindingFor(Object config, @Nullable Object defaultConfig, Field field, Annotation widget) {
		if (widget instanceof FlashWidgetKeybind) {
			return keybindBindingFor(config, field, (FlashWidgetKeybind) widget);
		}
		if (defaultConfig == null) {
			return new FlashUiValueBinding(field.getType(), () -> readField(config, field), value -> writeField(config, field, value));
		}
		Object defaultValue = readField(defaultConfig, field);
		return new FlashUiValueBinding(field.getType(), () -> readField(config, field), value -> writeField(config, field, value), defaultValue);
	}

	private String categoryIcon(FlashCategory category) {
		// A blank category icon falls back to "settings".
		return category.icon().isBlank() ? "settings" : category.icon();
	}

	/**
	 * option is null for message controls, which then use the fallback icon for their kind.
	 */
	private String controlIcon(@Nullable FlashOption option, FlashUiControlKind kind) {
		if (option != null && !option.icon().isBlank()) {
			return option.icon();
		}
		return FlashUiControl.fallbackIcon(kind);
	}

	private FlashUiValueBinding keybindBindingFor(Object config, Field field, FlashWidgetKeybind widget) {
		Object value = readField(config, field);
		if (value == null && KeyMapping.class.isAssignableFrom(field.getType())) {
			// Unset KeyMapping field: bind a keybind that is always empty and ignores writes
			return new FlashUiValueBinding(FlashUiKeybindBinding.class, () -> null, ignored -> {});
		}
		// The getter always returns the same keybind object and the setter discards values, so the
		// field itself is never replaced.
		if (value instanceof KeyMapping keyMapping) {
			// Modifiers are rejected here because a KeyMapping cannot hold them.
			if (widget.allowModifiers()) {
				throw new IllegalArgumentException("Unable to bind FlashUI key option " + field + ": KeyMapping does not support modifiers");
			}
			// Make sure the mapping is part of the list the keybind binding works with
			keyMappingListSupplier.ensureRegistered(keyMapping);
			// Passing get as a method reference lets the binding resolve the list on each call, so
			// it sees the game's mappings once they become available.
			FlashUiKeybindBinding keybind = new KeyMappingFlashUiKeybindBinding(keyMapping, keyMappingListSupplier::get);
			return new FlashUiValueBinding(FlashUiKeybindBinding.class, () -> keybind, ignored -> {});
		}
		// Reached for a non-KeyMapping value, or for a null value when the field type is not
		// KeyMapping.
		throw new IllegalArgumentException(field.getType() + " is not compatible with @FlashWidgetKeybind");
	}

	/**
	 * The checked exception is wrapped as an unchecked one so the binding lambdas can call this
	 * directly.
	 */
	private Object readField(Object config, Field field) {
		try {
			return field.get(config);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Unable to read " + field, e);
		}
	}

	private void writeField(Object config, Field field, Object value) {
		try {
			field.set(config, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Unable to write " + field, e);
		}
	}

	@Nullable
	private FlashUiRange rangeFor(Field field) {
		// An int range takes precedence when both range annotations are present.
		FlashIntRange intRange = field.getDeclaredAnnotation(FlashIntRange.class);
		if (intRange != null) {
			return new FlashUiRange(
					intRange.min(),
					intRange.max(),
					intRange.step(),
					intRange.clampMin(),
					intRange.clampMax(),
					intRange.clampStep()
			);
		}

		FlashFloatRange floatRange = field.getDeclaredAnnotation(FlashFloatRange.class);
		if (floatRange != null) {
			// A step that is unparseable or not positive becomes 0.01, and clampStep falls back to
			// that step the same way; for example, step "abc" gives 0.01, and clampStep "0" then
			// gives 0.01.
			double step = positiveOr(parseDouble(floatRange.step(), 0.01), 0.01);
			double clampStep = positiveOr(parseDouble(floatRange.clampStep(), step), step);
			return new FlashUiRange(
					floatRange.min(),
					floatRange.max(),
					step,
					floatRange.clampMin(),
					floatRange.clampMax(),
					clampStep
			);
		}
		return null;
	}

	private double positiveOr(double value, double fallback) {
		return value > 0 ? value : fallback;
	}

	private double parseDouble(String value, double fallback) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	/**
	 * Non-enum fields get an empty list. Enum choices keep declaration order, and ComboOption
	 * constants that are not selectable are left out.
	 */
	private List<FlashUiChoice> choicesFor(Field field) {
		if (!field.getType().isEnum()) {
			return List.of();
		}
		Object[] constants = field.getType().getEnumConstants();
		List<FlashUiChoice> choices = new ArrayList<>(constants.length);
		for (Object constant : constants) {
			String id = ((Enum<?>) constant).name();
			if (constant instanceof ComboOption option && !option.isSelectable()) {
				continue;
			}
			Component label;
			// LocalizedComboOption is checked first, so a translation key wins over plain
			// ComboOption text.
			if (constant instanceof LocalizedComboOption localized) {
				label = Component.translatable(localized.translationKey());
			} else if (constant instanceof ComboOption comboOption) {
				label = Component.literal(comboOption.text());
			} else {
				label = Component.literal(readableEnumName(id));
			}
			choices.add(new FlashUiChoice(id, label, constant));
		}
		return choices;
	}

	/**
	 * Splits on underscores, drops empty words and capitalises each word, e.g. "FAST_FORWARD"
	 * gives "Fast Forward", and "A__B" gives "A B".
	 */
	private static String readableEnumName(String id) {
		String[] words = id.toLowerCase(Locale.ROOT).split("_");
		StringBuilder label = new StringBuilder(id.length());
		for (String word : words) {
			if (word.isEmpty()) {
				continue;
			}
			if (!label.isEmpty()) {
				label.append(' ');
			}
			label.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return label.toString();
	}

	@Nullable
	private FlashUiCondition readHiddenCondition(Object config, Field field) {
		FlashHideIf hideIf = field.getDeclaredAnnotation(FlashHideIf.class);
		FlashShowIf showIf = field.getDeclaredAnnotation(FlashShowIf.class);
		// Hide and show on the same field are rejected because they would contradict each other.
		if (hideIf != null && showIf != null) {
			throw new IllegalArgumentException("Cannot combine FlashHideIf and FlashShowIf on " + field);
		}
		if (hideIf != null) {
			return new FlashUiCondition(methodCondition(config, hideIf.function()), frequency(hideIf.frequency()));
		}
		if (showIf != null) {
			BooleanSupplier condition = methodCondition(config, showIf.function());
			// Show-if is stored as a negated hide condition, so the model only deals with "hidden
			// when".
			return new FlashUiCondition(() -> !condition.getAsBoolean(), frequency(showIf.frequency()));
		}
		return null;
	}

	@Nullable
	private FlashUiCondition readDisabledCondition(Object config, Field field) {
		FlashDisableIf disableIf = field.getDeclaredAnnotation(FlashDisableIf.class);
		FlashEnableIf enableIf = field.getDeclaredAnnotation(FlashEnableIf.class);
		if (disableIf != null && enableIf != null) {
			throw new IllegalArgumentException("Cannot combine FlashDisableIf and FlashEnableIf on " + field);
		}
		if (disableIf != null) {
			return new FlashUiCondition(methodCondition(config, disableIf.function()), frequency(disableIf.frequency()));
		}
		if (enableIf != null) {
			BooleanSupplier condition = methodCondition(config, enableIf.function());
			// Enable-if is stored as a negated disable condition, so the model only deals with
			// "disabled when".
			return new FlashUiCondition(() -> !condition.getAsBoolean(), frequency(enableIf.frequency()));
		}
		return null;
	}

	/**
	 * The method is looked up once here and invoked on every evaluation; a null or non-Boolean
	 * result counts as false, and exceptions from the method are rethrown wrapped.
	 */
	private BooleanSupplier methodCondition(Object config, String methodName) {
		Method method = findNoArgMethod(config.getClass(), methodName);
		method.trySetAccessible();
		return () -> {
			try {
				return Boolean.TRUE.equals(method.invoke(config));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Unable to evaluate condition " + methodName + " on " + config.getClass().getName(), e);
			}
		};
	}

	private Method findNoArgMethod(Class<?> type, String methodName) {
		// Searches the class and then each superclass, taking the first no-arg method with that
		// name; interface default methods are not searched.
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Method method : current.getDeclaredMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == 0) {
					return method;
				}
			}
		}
		throw new IllegalArgumentException("Missing no-arg condition method " + methodName + " on " + type.getName());
	}

	/**
	 * A one-to-one mapping from the annotation enum to the model enum.
	 */
	private FlashUiConditionFrequency frequency(FlashDynamicFrequency frequency) {
		return switch (frequency) {
			case ONCE -> FlashUiConditionFrequency.ONCE;
			case WHEN_CATEGORY_OPENED -> FlashUiConditionFrequency.WHEN_CATEGORY_OPENED;
			case EVERY_TICK -> FlashUiConditionFrequency.EVERY_TICK;
		};
	}

	/**
	 * A blank title falls back to the field name; the text after the last dot is kept unless the
	 * dot is the final character, e.g. "Camera Path" gives "camera_path" and "settings." gives
	 * "settings_".
	 */
	private String toId(String title, String fallback) {
		String raw = title == null || title.isBlank() ? fallback : title;
		int dot = raw.lastIndexOf('.');
		if (dot >= 0 && dot < raw.length() - 1) {
			raw = raw.substring(dot + 1);
		}
		return raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_");
	}

	/**
	 * Holds mappings in a delayed list until Minecraft's Options exist, then merges them into a
	 * copy of options.keyMappings; the options array itself is never modified.
	 */
	private static final class KeyMappingListSupplier {
		private List<KeyMapping> keyMappingsDelayedRegister = new ArrayList<>();
		private List<KeyMapping> keyMappings;

		/**
		 * contains keeps each mapping out of the list a second time; before Options exist this
		 * writes into the delayed list.
		 */
		private void ensureRegistered(KeyMapping keyMapping) {
			List<KeyMapping> list = get();
			if (!list.contains(keyMapping)) {
				list.add(keyMapping);
			}
		}

		private List<KeyMapping> get() {
			if (keyMappings == null) {
				Minecraft minecraft = Minecraft.getInstance();
				Options options = minecraft == null ? null : minecraft.options;
				if (options == null) {
					return keyMappingsDelayedRegister;
				}

				// keyMappings is assigned before the loop, so the ensureRegistered calls below see
				// a non-null list and do not enter this branch again.
				keyMappings = new ArrayList<>(Arrays.asList(options.keyMappings));
				List<KeyMapping> delayedRegister = keyMappingsDelayedRegister;
				// The delayed list is dropped after being moved into a local, so later
				// registrations go only to keyMappings.
				keyMappingsDelayedRegister = null;
				for (KeyMapping keyMapping : delayedRegister) {
					ensureRegistered(keyMapping);
				}
			}
			return keyMappings;
		}
	}
}
