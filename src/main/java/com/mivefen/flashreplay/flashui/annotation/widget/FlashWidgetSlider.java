package com.mivefen.flashreplay.flashui.annotation.widget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Renders a number property in a slider.
 * Float and double fields get a float slider, other types an int slider.
 * NOTE: You should use an appropriate range annotation too.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FlashWidgetSlider {
    // Boxed Float and Double also get a float slider; long, short and byte fields get an int
    // slider.
    boolean allowAlternateInput() default true;
}
