/*
 * Expands %token% placeholders in an export filename template from a context record in one
 * left-to-right pass, copying every other character unchanged.
 */
package com.mivefen.flashreplay.exporting;

import java.util.Objects;

public final class ExportFilenameTemplateResolver {
    private ExportFilenameTemplateResolver() {}

    public static String resolve(String template, ExportFilenameTemplateContext context) {
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(context, "context");
        StringBuilder out = new StringBuilder(template.length() + 16);
        int i = 0;
        int length = template.length();
        while (i < length) {
            char c = template.charAt(i);
            if (c == '%') {
                int close = template.indexOf('%', i + 1);
                // indexOf returns -1 when no closing '%' exists, so a trailing "100%" is copied
                // literally.
                if (close > i) {
                    String value = valueFor(template.substring(i + 1, close), context);
                    // An unknown token writes only its opening '%' and rescanning resumes at the
                    // next character, so its closing '%' can open a new token: "%scene%_%x%_%seq%"
                    // with scene "Intro" and sequence 3 gives "Intro_%x%_3".
                    if (value != null) {
                        out.append(value);
                        i = close + 1;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Matching is exact and case-sensitive; null means the token is not a placeholder.
     */
    private static String valueFor(String token, ExportFilenameTemplateContext context) {
        return switch (token) {
            case "date" -> context.dateTime().toLocalDate().toString();
            case "time" -> context.dateTime().toLocalTime().toString();
            case "replay" -> context.replayName();
            case "scene" -> context.sceneName();
            case "project" -> context.projectName();
            case "shot" -> context.shotName();
            case "take" -> context.takeName();
            case "profile" -> context.profileName();
            case "range" -> context.range();
            case "resolution" -> context.resolution();
            case "version" -> context.version();
            case "seq" -> String.valueOf(context.sequence());
            default -> null;
        };
    }
}
