/*
 * Tells which HostProduct value the running host is.
 */
package de.priritor.atlasuser.api;

public interface HostProductProvider {

    HostProduct getHostProduct();
}
