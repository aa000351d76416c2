/*
 * Collects every view below a ViewGroup, depth-first in child order, with an optional class
 * filter. Each child is tested first, and its own subtree is appended right after it, so a group
 * comes before its descendants. The parent itself is never included.
 */
package cn.jalnevo.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewUtil {

    private static <T extends View> List<T> getDescendants(ViewGroup parent, Class<T> filter, boolean includeSubClass) {
        List<T> allDescendedView = new ArrayList<T>();
        for (int i = 0, c = parent.getChildCount(); i < c; ++i) {
            View child = parent.getChildAt(i);
            Class<? extends View> childsClass = child.getClass();
            // With includeSubClass, any subclass of filter matches; without it, only that exact
            // runtime class does.
            if (includeSubClass && filter.isAssignableFrom(childsClass)
            ||  !includeSubClass && childsClass == filter) {
                allDescendedView.add(filter.cast(child));
            }
            if (child instanceof ViewGroup) {
                allDescendedView.addAll(getDescendants((ViewGroup)child, filter, includeSubClass));
            }
        }
        return allDescendedView;
    }

    public static List<View> getDescendants(ViewGroup parent) {
        return getDescendants(parent, View.class, true);
    }
}
