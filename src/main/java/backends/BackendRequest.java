package backends;

import events.Event;

public abstract class BackendRequest {
    public abstract Iterable<Event> getEvents();

    public abstract byte[] getExtras();
}
