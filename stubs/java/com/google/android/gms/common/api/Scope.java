// Stand-in for Google Play services (common.api): an OAuth scope string requested by a
// GoogleApiClient. The sign-in stand-in grants every scope.
package com.google.android.gms.common.api;

public final class Scope {

    private final String scope;

    public Scope(String scope) {
        this.scope = scope;
    }

    @Override
    public String toString() {
        return scope;
    }
}
