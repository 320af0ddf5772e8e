/*
 * Fallback migrator registered through @FecruComponent with no user store behind it. Every check
 * reports false, so no user is ever seen as legacy or Crowd SAML, and every migration step reports
 * failure.
 */
package com.priritor.samlsso.toolbox.user.samluser;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import javax.annotation.Nonnull;

@FecruComponent
public class NoOpSamlUserMigrator implements SamlUserMigrator {

    @Override
    public boolean isLegacySamlUser(@Nonnull String username) {
        return false;
    }

    @Override
    public boolean isCrowdSamlUser(@Nonnull String username) {
        return false;
    }

    @Override
    public boolean migrateToCrowdAttribute(@Nonnull String username) {
        return false;
    }

    @Override
    public boolean removeLegacyAttribute(String username) {
        return false;
    }

    @Override
    public boolean removeCrowdAttribute(String username) {
        return false;
    }
}
