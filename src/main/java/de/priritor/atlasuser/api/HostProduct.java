/*
 * The host products this library can run in, one constant each.
 */
package de.priritor.atlasuser.api;

public enum HostProduct {
    JIRA, CONFLUENCE, BITBUCKET, BAMBOO, FECRU
}
