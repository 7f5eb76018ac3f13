/*
 * Reads a float value resource by id. Passing true makes getValue follow references to the final
 * value before getFloat reads it.
 */
package ru.zenrenix.tmtaxicaller.id1404.utils;

import android.content.Context;
import android.util.TypedValue;

public class ResourceUtils {

    public static float getFloatResource(Context context, int id) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(id, value, true);
        return value.getFloat();
    }
}
