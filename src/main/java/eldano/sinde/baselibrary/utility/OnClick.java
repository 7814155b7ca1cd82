/*
 * Read by ViewInjector at runtime: each listed id gets a throttled click listener that calls the
 * marked method with no arguments or with the clicked view.
 */
package eldano.sinde.baselibrary.utility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets a click listener on the views with these ids that calls the method with the clicked view.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
    int[] ids();
}
