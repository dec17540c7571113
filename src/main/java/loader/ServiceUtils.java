/*
 * Static helpers: one puts two key-value pairs into a raw map, and one accepts only null and
 * throws ClassCastException for anything else. The third returns an iterator over a single Android
 * main-dispatcher factory and wraps any failure as ServiceConfigurationError.
 */
package loader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.internal.MainDispatcherFactory;
import kotlinx.coroutines.android.AndroidDispatcherFactory;

public abstract class ServiceUtils {
    public static Integer putEntry(HashMap map, Integer firstKey, String firstValue, int secondKey, String secondValue) {
        map.put(firstKey, firstValue);
        // If secondKey equals firstKey, the second put replaces the first value; the boxed second
        // key is returned.
        Integer boxedSecondKey = secondKey;
        map.put(boxedSecondKey, secondValue);
        return boxedSecondKey;
    }

    public static void checkNull(Object value) {
        if (value == null) {
            return;
        }
        throw new ClassCastException();
    }

    public static Iterator loadServices() {
        try {
            return Arrays.asList(new MainDispatcherFactory[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable error) {
            throw new ServiceConfigurationError(error.getMessage(), error);
        }
    }
}
