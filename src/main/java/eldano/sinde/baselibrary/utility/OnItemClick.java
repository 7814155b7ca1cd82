/*
 * Read by ViewInjector at runtime: each listed id that is an AdapterView or RefreshListView gets a
 * throttled item listener that calls the marked method.
 */
package eldano.sinde.baselibrary.utility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets an item click listener on the AdapterViews with these ids that calls the method with (parent, view, position, id).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnItemClick {
    int[] ids();
}
