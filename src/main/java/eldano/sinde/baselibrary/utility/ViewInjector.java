/*
 * Binds views and click handlers to an object by reflection, driven by the FindById, OnClick and
 * OnItemClick annotations. inject walks the target's class, and optionally its superclasses. It
 * fills annotated fields from root.findViewById, then attaches throttled listeners that call
 * annotated methods through invoke. Nothing is cached, so every call repeats the reflection, and
 * views added under root after the call are not bound.
 */
package eldano.sinde.baselibrary.utility;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import eldano.sinde.baselibrary.base.components.RefreshListView;
import eldano.sinde.baselibrary.click.ThrottledClickListener;
import eldano.sinde.baselibrary.click.ThrottledItemClickListener;

/**
 * Fills @FindById fields and wires @OnClick / @OnItemClick methods from the views under a root.
 * Ids with no view are skipped. Call it after the content view is set or inflated.
 */
public class ViewInjector {

    public static void inject(Activity target) {
        // An activity resolves ids from its window's decor view, which covers the whole content.
        // The 500 ms interval and the own-class-only scan match the other short overloads.
        inject(target, target.getClass(), target.getWindow().getDecorView(), 500, false);
    }

    public static void inject(Object target, View root) {
        inject(target, target.getClass(), root, 500, false);
    }

    /**
     * @param clickInterval clicks closer than this many ms to the previous one are dropped
     */
    public static void inject(Object target, View root, long clickInterval) {
        inject(target, target.getClass(), root, clickInterval, false);
    }

    public static void inject(Object target, View root, long clickInterval, boolean withSuperclasses) {
        inject(target, target.getClass(), root, clickInterval, withSuperclasses);
    }

    /**
     * @param clazz            the class whose declared fields and methods are scanned
     * @param withSuperclasses also scan its superclasses (up to the platform classes)
     */
    public static void inject(Object target, Class<?> clazz, View root, long clickInterval, boolean withSuperclasses) {
        // The walk stops at Object or at the first class whose name starts with "android.", so
        // those classes are never scanned. With withSuperclasses false, the break limits the scan
        // to clazz itself.
        for (Class<?> c = clazz; c != null && c != Object.class && !c.getName().startsWith("android."); c = c.getSuperclass()) {
            // Within each class, fields are set before listeners are attached.
            injectViews(target, c, root);
            injectListeners(target, c, root, clickInterval);
            if (!withSuperclasses)
                break;
        }
    }

    private static void injectViews(Object target, Class<?> clazz, View root) {
        for (Field field : clazz.getDeclaredFields()) {
            FindById findById = field.getAnnotation(FindById.class);
            if (findById == null)
                continue;
            View view = root.findViewById(findById.id());
            // A missing view leaves the field's current value untouched rather than setting it to
            // null.
            if (view == null)
                continue;
            try {
                // Lets private fields be set. An access failure is still rethrown unchecked.
                field.setAccessible(true);
                field.set(target, view);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void injectListeners(final Object target, Class<?> clazz, View root, long clickInterval) {
        for (final Method method : clazz.getDeclaredMethods()) {
            OnClick onClick = method.getAnnotation(OnClick.class);
            if (onClick != null) {
                method.setAccessible(true);
                for (int id : onClick.ids()) {
                    View view = root.findViewById(id);
                    if (view == null)
                        continue;
                    view.setOnClickListener(new ThrottledClickListener(clickInterval) {
                        @Override
                        public void onThrottledClick(View v) {
                            // The parameter count is read on each click: a method with zero
                            // parameters gets no arguments, and any other gets the clicked view.
                            invoke(target, method, method.getParameterTypes().length == 0 ? new Object[0] : new Object[]{v});
                        }
                    });
                }
            }
            OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
            if (onItemClick != null) {
                method.setAccessible(true);
                for (int id : onItemClick.ids()) {
                    View view = root.findViewById(id);
                    // This listener takes no interval, so clickInterval applies to plain clicks
                    // only. A new listener is made for each id.
                    AdapterView.OnItemClickListener listener = new ThrottledItemClickListener() {
                        @Override
                        public void onThrottledItemClick(AdapterView<?> parent, View v, int position, long itemId) {
                            // position and itemId are boxed to Integer and Long, which
                            // Method.invoke unboxes for int and long parameters.
                            invoke(target, method, new Object[]{parent, v, position, itemId});
                        }
                    };
                    // A null view or any other view type matches neither check and is skipped
                    // without error.
                    if (view instanceof AdapterView)
                        ((AdapterView<?>) view).setOnItemClickListener(listener);
                    else if (view instanceof RefreshListView)
                        ((RefreshListView) view).setOnItemClickListener(listener);
                }
            }
        }
    }

    private static void invoke(Object target, Method method, Object[] args) {
        try {
            method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Unwrapping the cause rethrows the handler's own exception, wrapped unchecked,
            // instead of the reflection wrapper.
            throw new RuntimeException(e.getCause());
        }
    }
}
