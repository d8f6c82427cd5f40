/*
 * Immutable, named colour-grading preset that converts to and from the mutable ColorGrade. CODEC
 * stores every field and writes the UUID as its string form. The compact constructor rejects a
 * null id and a null or blank name, so decoding data like that fails with its exception.
 * fromColorGrade and withName normalize the name first, so they never trip that check.
 */
package com.mivefen.flashreplay.visuals;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

public record Look(
        UUID id,
        String name,
        boolean enabled,
        float exposure,
        float contrast,
        float saturation,
        float temperature,
        float tint
) {
    /**
     * UUID.fromString throws on a malformed id string, so decoding such data fails.
     */
    public static final Codec<Look> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.xmap(UUID::fromString, UUID::toString).fieldOf("id").forGetter(Look::id),
            Codec.STRING.fieldOf("name").forGetter(Look::name),
            Codec.BOOL.fieldOf("enabled").forGetter(Look::enabled),
            Codec.FLOAT.fieldOf("exposure").forGetter(Look::exposure),
            Codec.FLOAT.fieldOf("contrast").forGetter(Look::contrast),
            Codec.FLOAT.fieldOf("saturation").forGetter(Look::saturation),
            Codec.FLOAT.fieldOf("temperature").forGetter(Look::temperature),
            Codec.FLOAT.fieldOf("tint").forGetter(Look::tint)
    ).apply(instance, Look::new));

    public Look {
        if (id == null) throw new IllegalArgumentException("Look id is missing");
        if (name == null || name.isBlank()) throw new IllegalArgumentException("Look name is missing");
    }

    /**
     * Each call draws a new random id, so two looks made from the same grade stay distinct; a null
     * grade takes the values of a new ColorGrade.
     */
    public static Look fromColorGrade(String name, ColorGrade grade) {
        ColorGrade source = grade == null ? new ColorGrade() : grade;
        return new Look(UUID.randomUUID(), normalizeName(name), source.enabled, source.exposure, source.contrast, source.saturation, source.temperature, source.tint);
    }

    public ColorGrade toColorGrade() {
        ColorGrade grade = new ColorGrade();
        applyTo(grade);
        return grade;
    }

    /**
     * Overwrites all six grading fields of the given grade in place; the id and name are not
     * carried over.
     */
    public void applyTo(ColorGrade grade) {
        grade.enabled = enabled;
        grade.exposure = exposure;
        grade.contrast = contrast;
        grade.saturation = saturation;
        grade.temperature = temperature;
        grade.tint = tint;
    }

    public Look withName(String newName) {
        return new Look(this.id, normalizeName(newName), this.enabled, this.exposure, this.contrast, this.saturation, this.temperature, this.tint);
    }

    /**
     * Null or blank becomes "Look", and other names lose surrounding whitespace, so "  Warm "
     * becomes "Warm".
     */
    private static String normalizeName(String name) {
        return name == null || name.isBlank() ? "Look" : name.strip();
    }
}
