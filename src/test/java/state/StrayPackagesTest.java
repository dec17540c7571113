/*
 * Plain JUnit tests, without Robolectric, of StateHolder's change counter and of three
 * ServiceUtils helpers.
 */
package state;

import static org.junit.Assert.*;

import common.AppBootstrap;
import kotlinx.coroutines.android.AndroidDispatcherFactory;
import loader.ServiceUtils;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

public class StrayPackagesTest {

    @Test
    public void stateHolderCountsChangesOnly() throws Exception {
        // The sequence moves by 2 only on a real change: setting a again keeps 0, b gives 2, null
        // gives 4, and a second null keeps 4.
        StateHolder holder = new StateHolder("a");
        holder.setValue("a");
        assertEquals(0, holder.sequence);
        holder.setValue("b");
        assertEquals(2, holder.sequence);
        holder.setValue(null);
        assertEquals(4, holder.sequence);
        Field state = StateHolder.class.getDeclaredField("_state");
        state.setAccessible(true);
        // A null value is held in _state as the AppBootstrap.NULL_VALUE sentinel.
        assertSame(AppBootstrap.NULL_VALUE, state.get(holder));
        holder.setValue(null);
        assertEquals(4, holder.sequence);
        // An odd sequence is an update under way: it moves on by two and is left to that update.
        holder.sequence = 5;
        holder.setValue("c");
        assertEquals(7, holder.sequence);
    }

    @Test
    public void serviceUtilsPutsChecksAndLoadsTheMainDispatcher() {
        HashMap<Integer, String> map = new HashMap<>();
        assertEquals(Integer.valueOf(2), ServiceUtils.putEntry(map, 1, "one", 2, "two"));
        assertEquals("one", map.get(1));
        assertEquals("two", map.get(2));
        // checkNull accepts null and throws ClassCastException for a String.
        ServiceUtils.checkNull(null);
        assertThrows(ClassCastException.class, () -> ServiceUtils.checkNull("x"));
        // Exactly one service is found, an AndroidDispatcherFactory.
        Iterator<?> services = ServiceUtils.loadServices();
        assertTrue(services.next() instanceof AndroidDispatcherFactory);
        assertFalse(services.hasNext());
    }
}
