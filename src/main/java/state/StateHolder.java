/*
 * Holds one volatile state, never null thanks to a sentinel, and a sequence whose parity lets one
 * caller at a time run setValue's update loop.
 */
package state;

import common.AppBootstrap;

import org.jetbrains.annotations.NotNull;

public final class StateHolder implements StateSource {
    @NotNull
    private volatile Object _state;
    public int sequence;

    public StateHolder(Object initialState) {
        this._state = initialState;
    }

    public final void setValue(Object newValue) {
        Object value = newValue == null ? AppBootstrap.NULL_VALUE : newValue;
        int current;
        synchronized (this) {
            if (AppBootstrap.isSame(this._state, value)) {
                return;
            }
            this._state = value;
            int previous = this.sequence;
            // An odd sequence means an update is already in progress
            if ((previous & 1) != 0) {
                // Adding 2 keeps the sequence odd but changes it, so the looping caller sees the
                // change. Example: caller A moves 0 to 1, and caller B moves it to 3. A then reads
                // 3 rather than 1, loops, reads 3 again and ends at 4.
                this.sequence = previous + 2;
                return;
            }
            current = previous + 1;
            this.sequence = current;
        }
        while (true) {
            synchronized (this) {
                int latest = this.sequence;
                if (latest == current) {
                    this.sequence = current + 1;
                    return;
                }
                current = latest;
            }
        }
    }
}
