/*
 * Decides which codec and encoder to export with when the requested encoder is hardware-backed but
 * cannot open here. resolve gathers every VideoCodec's encoders and tiers, the container's legal
 * codecs and the availability check, then passes them to resolveFrom, which holds the rules and
 * takes plain inputs. The result reports whether a substitution happened and carries a note for
 * the user.
 */
package com.mivefen.flashreplay.combo_options;

import com.mivefen.flashreplay.exporting.cli.CliPixelFormatPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public final class CliVideoEncoderFallback {
    private CliVideoEncoderFallback() {
    }

    /**
     * substituted is true only when a fallback was chosen, and note is null exactly when
     * substituted is false.
     */
    public record Resolved(String codecName, String encoderName, boolean substituted, String note) {
    }

    /**
     * encoders and tiers are parallel arrays: tiers[i] classifies encoders[i].
     */
    record CodecEncoders(String codecName, String[] encoders, String[] tiers) {
    }

    /**
     * True only if the encoder is listed and its matching tier is HARDWARE. A name that is not
     * listed counts as not hardware.
     */
    static boolean isHardwareEncoder(String encoder, String[] encoders, String[] tiers) {
        if (encoder == null || encoders == null || tiers == null) {
            return false;
        }
        for (int i = 0; i < encoders.length && i < tiers.length; i += 1) {
            if (encoder.equals(encoders[i])) {
                return CliFfmpegCodecDiscovery.TIER_HARDWARE.equals(tiers[i]);
            }
        }
        return false;
    }

    @Nullable
    static String firstWorkingEncoder(CodecEncoders c, Predicate<String> worksHere) {
        return firstWorkingEncoder(c, worksHere, name -> true);
    }

    /**
     * Walks the encoders in list order, skipping hardware ones that worksHere rejects; software
     * and deferred encoders are never tested by worksHere. Returns the first remaining encoder
     * that extra accepts, or null. Arrays of unequal length are read only up to the shorter one.
     */
    @Nullable
    static String firstWorkingEncoder(CodecEncoders c, Predicate<String> worksHere, Predicate<String> extra) {
        String[] enc = c.encoders();
        String[] tiers = c.tiers();
        if (enc == null || tiers == null) {
            return null;
        }
        for (int i = 0; i < enc.length && i < tiers.length; i += 1) {
            boolean hardware = CliFfmpegCodecDiscovery.TIER_HARDWARE.equals(tiers[i]);
            if (hardware && !worksHere.test(enc[i])) {
                continue;
            }
            if (extra.test(enc[i])) {
                return enc[i];
            }
        }
        return null;
    }

    static Resolved resolveFrom(String requestedCodecName,
                                String requestedEncoder,
                                Set<String> containerLegalCodecs,
                                List<CodecEncoders> codecsInPreferenceOrder,
                                Predicate<String> worksHere,
                                boolean wantAlpha,
                                Predicate<String> carriesAlpha) {
        CodecEncoders requested = null;
        for (CodecEncoders c : codecsInPreferenceOrder) {
            if (c.codecName().equals(requestedCodecName)) {
                requested = c;
                break;
            }
        }

        // A codec missing from the list, or a software or deferred encoder, is returned unchanged.
        // Only hardware choices are checked against this machine.
        if (requested == null
                || !isHardwareEncoder(requestedEncoder, requested.encoders(), requested.tiers())) {
            return new Resolved(requestedCodecName, requestedEncoder, false, null);
        }
        if (worksHere.test(requestedEncoder)) {
            return new Resolved(requestedCodecName, requestedEncoder, false, null);
        }

        // Example: hevc with hevc_nvenc failing worksHere, where hevc also lists a software
        // encoder, resolves to that software encoder under hevc. The failed encoder is skipped
        // because it is hardware.
        String sameCodec = firstWorkingEncoder(requested, worksHere);
        if (sameCodec != null) {
            String note = requestedEncoder + " cannot open on this machine; using "
                + requestedCodecName + " (" + sameCodec + ")";
            return new Resolved(requestedCodecName, sameCodec, true, note);
        }

        String alphaCodec = null;
        String alphaEncoder = null;
        String opaqueCodec = null;
        String opaqueEncoder = null;
        // Scans the other container-legal codecs in preference order. It keeps the first codec
        // with any working encoder and, when alpha is wanted, the first whose working encoder
        // carries alpha; these can be different codecs.
        for (CodecEncoders c : codecsInPreferenceOrder) {
            if (c.codecName().equals(requestedCodecName)) {
                continue;
            }
            if (!containerLegalCodecs.contains(c.codecName())) {
                continue;
            }
            String working = firstWorkingEncoder(c, worksHere);
            if (working == null) {
                continue;
            }
            if (opaqueCodec == null) {
                opaqueCodec = c.codecName();
                opaqueEncoder = working;
            }
            if (wantAlpha && alphaCodec == null) {
                String alphaEnc = firstWorkingEncoder(c, worksHere, carriesAlpha);
                if (alphaEnc != null) {
                    alphaCodec = c.codecName();
                    alphaEncoder = alphaEnc;
                }
            }
        }

        // When alpha is wanted, an alpha-capable codec wins. Otherwise the first working codec is
        // used, with a warning note if transparency is lost.
        if (wantAlpha && alphaCodec != null) {
            String note = requestedCodecName + " has no usable encoder; using alpha-capable "
                + alphaCodec + " (" + alphaEncoder + ")";
            return new Resolved(alphaCodec, alphaEncoder, true, note);
        }
        if (opaqueCodec != null) {
            String note = wantAlpha
                ? requestedCodecName + " has no usable encoder and no working alpha-capable codec; using opaque "
                + opaqueCodec + " (" + opaqueEncoder + ") — TRANSPARENCY WILL BE LOST"
                : requestedCodecName + " has no usable encoder in this ffmpeg; using "
                + opaqueCodec + " (" + opaqueEncoder + ")";
            return new Resolved(opaqueCodec, opaqueEncoder, true, note);
        }
        // No codec has a working encoder, so the request is returned unsubstituted.
        return new Resolved(requestedCodecName, requestedEncoder, false, null);
    }

    public static Resolved resolve(String containerName,
                                   VideoCodec requestedCodec,
                                   String requestedEncoder,
                                   boolean wantAlpha) {
        // Preference order is the declaration order of VideoCodec.
        List<CodecEncoders> codecs = new ArrayList<>();
        for (VideoCodec codec : VideoCodec.values()) {
            codecs.add(new CodecEncoders(codec.codecName(), codec.getEncoders(), codec.getEncoderTiers()));
        }
        EncoderAvailability availability = CliCodecDiscoveryAccess.availability();
        // An encoder carries alpha when the pixel format CliPixelFormatPlan picks for it carries
        // alpha.
        Predicate<String> carriesAlpha = enc -> CliPixelFormatPlan.carriesAlpha(
            CliPixelFormatPlan.pixelFormatFor(enc, true));
        // An unknown container yields an empty legal set, which leaves only same-codec
        // substitution possible.
        return resolveFrom(requestedCodec.codecName(), requestedEncoder,
            ContainerCodecMatrix.legalVideoCodecs(containerName), codecs,
            availability::isWorking, wantAlpha, carriesAlpha);
    }
}
