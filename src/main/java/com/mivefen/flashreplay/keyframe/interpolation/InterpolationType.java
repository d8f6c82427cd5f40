/*
 * Lists the interpolation curves a keyframe can use, each pairing a left and a right
 * SidedInterpolationType with a translation key for its label. Values are stored by enum constant
 * name, through either the Mojang codec or the nested Gson adapter. Both turn null or unknown
 * names into getDefault() instead of failing. getDefault() reads the configured default through a
 * supplier installed with setConfigSupplier, and returns SMOOTH until one is installed or when the
 * config sets no default. family() sorts each constant into a group with an explicit switch, and
 * easeDirection() reads the direction from the prefix of the constant name.
 */
package com.mivefen.flashreplay.keyframe.interpolation;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.combo_options.LocalizedComboOption;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mojang.serialization.Codec;

import java.lang.reflect.Type;
import java.util.function.Supplier;

import net.minecraft.client.resources.language.I18n;

public enum InterpolationType implements LocalizedComboOption {
    /**
     * Most constants use the same sided type on both sides. Only EASE_IN and EASE_OUT mix EASE
     * with LINEAR, putting the ease on the left or the right side respectively.
     */
    SMOOTH(SidedInterpolationType.SMOOTH, SidedInterpolationType.SMOOTH, "flashreplay.interpolation_type.smooth"),
    LINEAR(SidedInterpolationType.LINEAR, SidedInterpolationType.LINEAR, "flashreplay.interpolation_type.linear"),
    EASE_IN(SidedInterpolationType.EASE, SidedInterpolationType.LINEAR, "flashreplay.interpolation_type.ease_in"),
    EASE_OUT(SidedInterpolationType.LINEAR, SidedInterpolationType.EASE, "flashreplay.interpolation_type.ease_out"),
    EASE_IN_OUT(SidedInterpolationType.EASE, SidedInterpolationType.EASE, "flashreplay.interpolation_type.ease_in_out"),
    HOLD(SidedInterpolationType.HOLD, SidedInterpolationType.HOLD, "flashreplay.interpolation_type.hold"),
    HERMITE(SidedInterpolationType.HERMITE, SidedInterpolationType.HERMITE, "flashreplay.interpolation_type.hermite"),
    EASE_IN_SINE(SidedInterpolationType.SINE_IN, SidedInterpolationType.SINE_IN, "flashreplay.interpolation_type.ease_in_sine"),
    EASE_OUT_SINE(SidedInterpolationType.SINE_OUT, SidedInterpolationType.SINE_OUT, "flashreplay.interpolation_type.ease_out_sine"),
    EASE_IN_OUT_SINE(SidedInterpolationType.SINE_IN_OUT, SidedInterpolationType.SINE_IN_OUT, "flashreplay.interpolation_type.ease_in_out_sine"),
    EASE_IN_QUAD(SidedInterpolationType.QUAD_IN, SidedInterpolationType.QUAD_IN, "flashreplay.interpolation_type.ease_in_quad"),
    EASE_OUT_QUAD(SidedInterpolationType.QUAD_OUT, SidedInterpolationType.QUAD_OUT, "flashreplay.interpolation_type.ease_out_quad"),
    EASE_IN_OUT_QUAD(SidedInterpolationType.QUAD_IN_OUT, SidedInterpolationType.QUAD_IN_OUT, "flashreplay.interpolation_type.ease_in_out_quad"),
    EASE_IN_CUBIC(SidedInterpolationType.CUBIC_IN, SidedInterpolationType.CUBIC_IN, "flashreplay.interpolation_type.ease_in_cubic"),
    EASE_OUT_CUBIC(SidedInterpolationType.CUBIC_OUT, SidedInterpolationType.CUBIC_OUT, "flashreplay.interpolation_type.ease_out_cubic"),
    EASE_IN_OUT_CUBIC(SidedInterpolationType.CUBIC_IN_OUT, SidedInterpolationType.CUBIC_IN_OUT, "flashreplay.interpolation_type.ease_in_out_cubic"),
    EASE_IN_QUART(SidedInterpolationType.QUART_IN, SidedInterpolationType.QUART_IN, "flashreplay.interpolation_type.ease_in_quart"),
    EASE_OUT_QUART(SidedInterpolationType.QUART_OUT, SidedInterpolationType.QUART_OUT, "flashreplay.interpolation_type.ease_out_quart"),
    EASE_IN_OUT_QUART(SidedInterpolationType.QUART_IN_OUT, SidedInterpolationType.QUART_IN_OUT, "flashreplay.interpolation_type.ease_in_out_quart"),
    EASE_IN_QUINT(SidedInterpolationType.QUINT_IN, SidedInterpolationType.QUINT_IN, "flashreplay.interpolation_type.ease_in_quint"),
    EASE_OUT_QUINT(SidedInterpolationType.QUINT_OUT, SidedInterpolationType.QUINT_OUT, "flashreplay.interpolation_type.ease_out_quint"),
    EASE_IN_OUT_QUINT(SidedInterpolationType.QUINT_IN_OUT, SidedInterpolationType.QUINT_IN_OUT, "flashreplay.interpolation_type.ease_in_out_quint"),
    EASE_IN_EXPO(SidedInterpolationType.EXPO_IN, SidedInterpolationType.EXPO_IN, "flashreplay.interpolation_type.ease_in_expo"),
    EASE_OUT_EXPO(SidedInterpolationType.EXPO_OUT, SidedInterpolationType.EXPO_OUT, "flashreplay.interpolation_type.ease_out_expo"),
    EASE_IN_OUT_EXPO(SidedInterpolationType.EXPO_IN_OUT, SidedInterpolationType.EXPO_IN_OUT, "flashreplay.interpolation_type.ease_in_out_expo"),
    EASE_IN_CIRC(SidedInterpolationType.CIRC_IN, SidedInterpolationType.CIRC_IN, "flashreplay.interpolation_type.ease_in_circ"),
    EASE_OUT_CIRC(SidedInterpolationType.CIRC_OUT, SidedInterpolationType.CIRC_OUT, "flashreplay.interpolation_type.ease_out_circ"),
    EASE_IN_OUT_CIRC(SidedInterpolationType.CIRC_IN_OUT, SidedInterpolationType.CIRC_IN_OUT, "flashreplay.interpolation_type.ease_in_out_circ"),
    EASE_IN_BACK(SidedInterpolationType.BACK_IN, SidedInterpolationType.BACK_IN, "flashreplay.interpolation_type.ease_in_back"),
    EASE_OUT_BACK(SidedInterpolationType.BACK_OUT, SidedInterpolationType.BACK_OUT, "flashreplay.interpolation_type.ease_out_back"),
    EASE_IN_OUT_BACK(SidedInterpolationType.BACK_IN_OUT, SidedInterpolationType.BACK_IN_OUT, "flashreplay.interpolation_type.ease_in_out_back"),
    EASE_IN_ELASTIC(SidedInterpolationType.ELASTIC_IN, SidedInterpolationType.ELASTIC_IN, "flashreplay.interpolation_type.ease_in_elastic"),
    EASE_OUT_ELASTIC(SidedInterpolationType.ELASTIC_OUT, SidedInterpolationType.ELASTIC_OUT, "flashreplay.interpolation_type.ease_out_elastic"),
    EASE_IN_OUT_ELASTIC(SidedInterpolationType.ELASTIC_IN_OUT, SidedInterpolationType.ELASTIC_IN_OUT, "flashreplay.interpolation_type.ease_in_out_elastic"),
    EASE_IN_BOUNCE(SidedInterpolationType.BOUNCE_IN, SidedInterpolationType.BOUNCE_IN, "flashreplay.interpolation_type.ease_in_bounce"),
    EASE_OUT_BOUNCE(SidedInterpolationType.BOUNCE_OUT, SidedInterpolationType.BOUNCE_OUT, "flashreplay.interpolation_type.ease_out_bounce"),
    EASE_IN_OUT_BOUNCE(SidedInterpolationType.BOUNCE_IN_OUT, SidedInterpolationType.BOUNCE_IN_OUT, "flashreplay.interpolation_type.ease_in_out_bounce");

    /**
     * Decoding never fails for a string: "LINEAR" gives LINEAR, while "linear" or "SMOOTHH" give
     * getDefault(). That default comes from the config at decode time, so the same bad value can
     * decode differently under different settings.
     */
    public static final Codec<InterpolationType> CODEC = Codec.STRING.xmap(
        InterpolationType::fromSerializedName,
        type -> (type == null ? getDefault() : type).name()
    );
    /**
     * Cached result of values(), in declaration order. values() itself builds a new array on each
     * call.
     */
    public static final InterpolationType[] INTERPOLATION_TYPES = values();

    /**
     * Marked volatile so that a supplier set on one thread is seen by getDefault() on another. It
     * stays null until setConfigSupplier runs.
     */
    private static volatile Supplier<FlashReplayConfigV1> configSupplier = null;

    /**
     * Falls back to SMOOTH in three cases: no supplier, a supplier that returns null, or a config
     * whose keyframes.defaultInterpolationType is null. With a config holding LINEAR it returns
     * LINEAR.
     */
    public static InterpolationType getDefault() {
        FlashReplayConfigV1 config = configSupplier == null ? null : configSupplier.get();
        if (config != null && config.keyframes.defaultInterpolationType != null) {
            return config.keyframes.defaultInterpolationType;
        }
        return SMOOTH;
    }

    public static void setConfigSupplier(Supplier<FlashReplayConfigV1> supplier) {
        configSupplier = supplier;
    }

    /**
     * valueOf matches the exact, case-sensitive constant name, not the translation key stored in
     * the name field. Null or any string that matches no constant yields the default.
     */
    private static InterpolationType fromSerializedName(String name) {
        if (name == null) {
            return getDefault();
        }
        try {
            return InterpolationType.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return getDefault();
        }
    }

    /**
     * Groups the constants for display. Each Family carries its own translation key, and text()
     * resolves it through I18n at call time.
     */
    public enum Family {
        BASIC("flashreplay.interpolation_family.basic"),
        SINE("flashreplay.interpolation_family.sine"),
        POWER("flashreplay.interpolation_family.power"),
        EXPO("flashreplay.interpolation_family.expo"),
        CIRC("flashreplay.interpolation_family.circ"),
        OVERSHOOT("flashreplay.interpolation_family.overshoot");

        public final String i18nKey;

        Family(String i18nKey) { this.i18nKey = i18nKey; }
        public String text() { return I18n.get(i18nKey); }
    }

    public enum EaseDirection { IN, OUT, IN_OUT }

    public EaseDirection easeDirection() {
        String n = name();
        // Order matters: "EASE_IN_OUT_CUBIC" also starts with "EASE_IN", so the IN_OUT check has
        // to come before the IN check. Names without any of these prefixes, such as SMOOTH or
        // HOLD, report IN_OUT.
        if (n.startsWith("EASE_IN_OUT")) return EaseDirection.IN_OUT;
        // EASE_OUT and every EASE_OUT_* constant land here; for example, EASE_OUT_BOUNCE reports
        // OUT.
        if (n.startsWith("EASE_OUT")) return EaseDirection.OUT;
        if (n.startsWith("EASE_IN")) return EaseDirection.IN;
        return EaseDirection.IN_OUT;
    }

    public Family family() {
        // A switch expression over an enum must cover every constant, so adding a constant without
        // a case here stops compilation. BASIC gathers the curves outside any named family,
        // including HOLD and HERMITE, and OVERSHOOT gathers back, elastic and bounce.
        return switch (this) {
            case SMOOTH, LINEAR, EASE_IN, EASE_OUT, EASE_IN_OUT, HOLD, HERMITE -> Family.BASIC;
            case EASE_IN_SINE, EASE_OUT_SINE, EASE_IN_OUT_SINE -> Family.SINE;
            case EASE_IN_QUAD, EASE_OUT_QUAD, EASE_IN_OUT_QUAD,
                 EASE_IN_CUBIC, EASE_OUT_CUBIC, EASE_IN_OUT_CUBIC,
                 EASE_IN_QUART, EASE_OUT_QUART, EASE_IN_OUT_QUART,
                 EASE_IN_QUINT, EASE_OUT_QUINT, EASE_IN_OUT_QUINT -> Family.POWER;
            case EASE_IN_EXPO, EASE_OUT_EXPO, EASE_IN_OUT_EXPO -> Family.EXPO;
            case EASE_IN_CIRC, EASE_OUT_CIRC, EASE_IN_OUT_CIRC -> Family.CIRC;
            case EASE_IN_BACK, EASE_OUT_BACK, EASE_IN_OUT_BACK,
                 EASE_IN_ELASTIC, EASE_OUT_ELASTIC, EASE_IN_OUT_ELASTIC,
                 EASE_IN_BOUNCE, EASE_OUT_BOUNCE, EASE_IN_OUT_BOUNCE -> Family.OVERSHOOT;
        };
    }

    /**
     * Holds the translation key, not the constant name. The inherited name() method still returns
     * the constant name, which is what both serializers write.
     */
    public final String name;
    /**
     * Per-side curve types set by the constructor and read by callers.
     */
    public final SidedInterpolationType leftSide, rightSide;

    InterpolationType(SidedInterpolationType left, SidedInterpolationType right, String name){
        this.leftSide = left;
        this.rightSide = right;
        this.name = name;
    }

    @Override
    public String text(){
        return I18n.get(this.name);
    }

    @Override
    public String translationKey() {
        return this.name;
    }

    /**
     * Returns the localized label, so toString() output changes with the language. Storage uses
     * name() instead.
     */
    @Override
    public String toString(){
        return text();
    }

    /**
     * Gson counterpart of CODEC with the same fallbacks, so both paths read and write plain
     * constant-name strings.
     */
    public static final class TypeAdapter implements JsonSerializer<InterpolationType>, JsonDeserializer<InterpolationType> {
        @Override
        public JsonElement serialize(InterpolationType src, Type typeOfSrc, JsonSerializationContext context) {
            // A null source is written as the current default's name, for example "SMOOTH" when no
            // config is installed, rather than as JSON null.
            return context.serialize(src == null ? getDefault().name() : src.name());
        }

        @Override
        public InterpolationType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            // A missing or JSON null element gives the default instead of null.
            if (json == null || json.isJsonNull()) return getDefault();
            // A number such as 3 is read as the text "3", which matches no constant and so also
            // yields the default.
            return fromSerializedName(json.getAsString());
        }
    }
}
