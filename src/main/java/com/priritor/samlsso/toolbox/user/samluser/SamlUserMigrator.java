/*
 * Per-product contract for detecting and removing a user's legacy SAML marker, and for setting,
 * checking or removing the Crowd attribute.
 */
package com.priritor.samlsso.toolbox.user.samluser;

import javax.annotation.Nonnull;

public interface SamlUserMigrator {

    boolean isLegacySamlUser(@Nonnull String username);

    boolean isCrowdSamlUser(@Nonnull String username);

    boolean migrateToCrowdAttribute(@Nonnull String username);

    boolean removeLegacyAttribute(String username);

    boolean removeCrowdAttribute(String username);
}
