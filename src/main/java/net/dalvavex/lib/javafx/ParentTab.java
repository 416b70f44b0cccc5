/*
 * Marks a controller field, kept at runtime, that SmartTab.load fills with the tab loading that
 * controller.
 */
package net.dalvavex.lib.javafx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ParentTab {
}
