/*
 * Provider that builds a new object on each get() call. The kind fixed at construction chooses
 * which object to build, and its arguments are pulled fresh from the three injected providers.
 */
package backends;

import android.content.Context;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

import persistence.DatabaseHelper;

public final class ComponentFactory implements Provider {
    public final int kind;
    public final Provider<Context> contextProvider;
    public final Provider firstProvider;
    public final Provider secondProvider;

    public ComponentFactory(Provider contextProvider, Provider firstProvider, Provider secondProvider, int kind) {
        this.kind = kind;
        this.contextProvider = contextProvider;
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }

    @Override // javax.inject.Provider
    public Object get() {
        // Kind 0 builds a ContextHolder from two clocks, any other kind a DatabaseHelper from a name and a version
        switch (kind) {
            case 0:
                // For kind 0, firstProvider and secondProvider must supply Clock values; for any
                // other kind they must supply a String and an Integer. Otherwise the casts throw
                // ClassCastException.
                return new ContextHolder(this.contextProvider.get(), (Clock) this.firstProvider.get(), (Clock) this.secondProvider.get());
            default:
                return new DatabaseHelper(this.contextProvider.get(), (String) this.firstProvider.get(), (Integer) this.secondProvider.get());
        }
    }
}
