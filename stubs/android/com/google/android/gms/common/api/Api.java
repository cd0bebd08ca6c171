// Stand-in for Play services' Api: a named token the app hands to GoogleApiClient.Builder.addApi
// (only LocationServices.API is used). It carries no behaviour.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
