/*
 * Value type implementing BackendRequest. The constructor stores the events and extras, and the
 * getters return them as stored. equals, hashCode and toString compare, hash and print both fields
 * by content.
 */
package backends;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.backends.BackendRequest;

import java.util.Arrays;

public final class AutoValue_BackendRequest extends BackendRequest {
    public final Iterable<EventInternal> events;
    public final byte[] extras;

    @Override // com.google.android.datatransport.runtime.backends.BackendRequest
    public Iterable<EventInternal> getEvents() {
        return this.events;
    }

    @Override // com.google.android.datatransport.runtime.backends.BackendRequest
    public byte[] getExtras() {
        return this.extras;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof BackendRequest) {
            BackendRequest other = (BackendRequest) obj;
            if (this.events.equals(other.getEvents())) {
                // Extras are compared with Arrays.equals, so distinct arrays holding the same
                // bytes match, as do two nulls; when the other object is this class, its field is
                // read directly instead of through the getter.
                if (Arrays.equals(this.extras, other instanceof AutoValue_BackendRequest ? ((AutoValue_BackendRequest) other).extras : other.getExtras())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Combines the two hashes with the multiplier 1000003, consistent with equals: equal
        // events and extras with equal content give equal hashes.
        return ((this.events.hashCode() ^ 1000003) * 1000003) ^ Arrays.hashCode(this.extras);
    }

    @Override // java.lang.Object
    public String toString() {
        return "BackendRequest{events=" + this.events + ", extras=" + Arrays.toString(this.extras) + "}";
    }

    public AutoValue_BackendRequest(Iterable<EventInternal> events, byte[] extras) {
        this.events = events;
        this.extras = extras;
    }
}
