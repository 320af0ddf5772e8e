/*
 * Maps Confluence users onto the shared user model, using Confluence's user key as ATTR_USER_KEY.
 * At construction it collects every profile key from the UserDetailsManager profile groups and
 * exposes them qualified as "CONFLUENCE.UD." plus the key. Reading copies those user-detail values
 * and the last successful login time into the builder. Writing takes attributes prefixed
 * "CONFLUENCE.UD." or "CONFLUENCE.CP." and stores the first value, cut to 254 characters, as a
 * user detail or as a text content property; it marks the result UPDATED unless it is already
 * ADDED. prepareForCreate can insert a chosen user key straight into the user_mapping table over
 * JDBC.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link ApplicationAttributeAdapter} for Confluence.
 */
@ConfluenceComponent
public class ConfluenceApplicationAttributeAdapter implements ApplicationAttributeAdapter, HostProductProvider {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceApplicationAttributeAdapter.class);
    private final UserDetailsManager userDetailsManager;
    private final SessionFactory sessionFactory;

    // UD stands for user details, CP stands for content property.
    // Content properties get the same treatment as user details.
    private static final String PREFIX_USERDETAILS = "UD.";
    private static final String PREFIX_CONTENTPROPERTY = "CP.";

    /**
     * Key for account creation.
     * <p>
     * The given user key is inserted directly into the user mapping table.
     * <p>
     * Using this attribute must be done with care.
     */
    public static final String ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION = "CONFLUENCE.createWithThisKey";

    /**
     * Maximum size of string in userdetails
     */
    private static final int MAX_SIZE = 254;

    private final UserAccessor userAccessor;
    /**
     * These are the raw profile keys, fixed at construction; qualifiedKeys holds the same keys in
     * the same order with "CONFLUENCE.UD." in front.
     */
    private final Collection<String> userDetailsKeys;
    private final List<String> qualifiedKeys;
    private final ContentPropertyManager contentPropertyManager;
    private final PersonalInformationManager personalInformationManager;
    private final LoginManager loginManager;

    @Autowired
    public ConfluenceApplicationAttributeAdapter(
            @ConfluenceImport UserDetailsManager userDetailsManager, @ConfluenceImport UserAccessor userAccessor,
            @ConfluenceImport SessionFactory sessionFactory,
            @ConfluenceImport ContentPropertyManager contentPropertyManager,
            @ConfluenceImport PersonalInformationManager personalInformationManager,
            @ConfluenceImport LoginManager loginManager) {

        this.userDetailsManager = userDetailsManager;
        this.userAccessor = userAccessor;
        this.sessionFactory = sessionFactory;
        this.contentPropertyManager = contentPropertyManager;
        this.personalInformationManager = personalInformationManager;
        this.loginManager = loginManager;

        // The keys are read only once, here, so profile keys added to Confluence later are not
        // picked up by this instance.
        this.userDetailsKeys = getUserDetailsKeys();

        // Prefix with product and type
        qualifiedKeys = userDetailsKeys.stream().map(key -> "CONFLUENCE." + PREFIX_USERDETAILS + key)
                .collect(Collectors.toList());
    }

    @Override
    public HostProduct getHostProduct() {

        return HostProduct.CONFLUENCE;
    }

    /* Setup */

    @Override
    public Collection<String> getKeys() {

        return qualifiedKeys;
    }

    /* Reading */

    @Override
    @Nullable
    public String getUsernameForKey(@Nonnull String key) {

        // The key is the Confluence user key string written by readApplicationAttributes. An
        // unknown key returns null.
        UserKey userKey = new UserKey(key);

        ConfluenceUser user = userAccessor.getExistingUserByKey(userKey);
        if (user == null) {
            return null;
        }

        return user.getName();
    }

    @Override
    public AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder atlasUserBuilder) {

        ConfluenceUser user = userAccessor.getUserByName(crowdUser.getName());

        // The Confluence user key, not the name, becomes ATTR_USER_KEY, which lets
        // getUsernameForKey resolve it back to a name.
        atlasUserBuilder.with("ATTR_USER_KEY", user.getKey().getStringValue());

        // Only details with a non-null value are copied, so profile fields that are not set
        // produce no attribute.
        userDetailsKeys.forEach(key -> {
            String value = userDetailsManager.getStringProperty(user, key);
            if (value != null) {
                atlasUserBuilder.with("CONFLUENCE." + PREFIX_USERDETAILS + key, value);
            }
        });

        // Also read last authentication
        long lastAuthenticated = getLastAuthenticatedFromApplicationLevel(crowdUser);
        // Only a positive timestamp is stored, written as decimal epoch milliseconds.
        if (lastAuthenticated > 0) {
            atlasUserBuilder.with("ATTR_CONFLUENCE_LAST_AUTHENTICATED", String.valueOf(lastAuthenticated));
        }

        return atlasUserBuilder;
    }

    @Override
    public long getLastAuthenticatedFromApplicationLevel(User crowdUser) {
        // The time comes from Confluence's record of the last successful login. Missing login info
        // or a missing date gives NO_TIMESTAMP_AVAILABLE.
        LoginInfo loginInfo = loginManager.getLoginInfo(crowdUser.getName());

        if (loginInfo != null) {
            Date lastSuccessfulLoginDate = loginInfo.getLastSuccessfulLoginDate();
            if (lastSuccessfulLoginDate != null) {
                return lastSuccessfulLoginDate.getTime();
            }
        }
        return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
    }

    /* Writing */

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(User crowdUserUpdated, AtlasUser atlasUser,
            AtlasUserResultBuilder resultBuilder) {

        // User details are written before content properties, and either step may set the result
        // operation to UPDATED.
        ConfluenceUser user = userAccessor.getUserByName(crowdUserUpdated.getName());

        // Update any UserDetails
        updateUserDetails(atlasUser, user, resultBuilder);

        // Update any ContentProperties
        updateContentProperties(atlasUser, user, resultBuilder);

        return resultBuilder;
    }

    /**
     * Handles each attribute starting with "CONFLUENCE.UD.". An empty value set deletes the
     * detail; otherwise the first value is written when it differs from the stored one.
     */
    private void updateUserDetails(AtlasUser atlasUser, ConfluenceUser user, AtlasUserResultBuilder resultBuilder) {

        // Update any UserDetails
        atlasUser.getAttributeKeys().stream()
                // Filter
                .filter(qualifiedKey -> qualifiedKey.startsWith("CONFLUENCE." + PREFIX_USERDETAILS)).forEach(qualifiedKey -> {
                    // Get raw key w/o product prefix
                    String key = qualifiedKey.substring(("CONFLUENCE." + PREFIX_USERDETAILS).length());

                    Set<String> values = atlasUser.getAttributeValues(qualifiedKey);

                    if (values.isEmpty()) {
                        // A removal counts as UPDATED only when a value was actually present; a
                        // result already marked ADDED stays ADDED.
                        if (userDetailsManager.getStringProperty(user, key) != null && resultBuilder.getOperation() != AtlasUserResult.Operation.ADDED) {
                            resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                        }
                        userDetailsManager.removeProperty(user, key);
                        return;
                    }

                    // With several values, the first one in the set's iteration order is used and
                    // the rest are ignored apart from the warning.
                    String value = values.iterator().next();

                    if (values.size() > 1) {
                        logger.warn("{} contains more than one value, using {}", qualifiedKey, value);
                    }

                    // Might be too long
                    if (value.length() >= MAX_SIZE) {
                        // Trim
                        value = value.substring(0, MAX_SIZE);
                        logger.warn("Trimmed value for {} to {}", qualifiedKey, value);
                    }

                    // Only touch if necessary
                    String currentValue = userDetailsManager.getStringProperty(user, key);
                    // Comparing first avoids a write and a false UPDATED when nothing changed.
                    // Objects.equals treats a missing current value as different, so it gets
                    // written.
                    if (!Objects.equals(value, currentValue)) {
                        userDetailsManager.setStringProperty(user, key, value);

                        // Can still be ADDED
                        if (resultBuilder.getOperation() != AtlasUserResult.Operation.ADDED) {
                            resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                        }
                    }
                });
    }

    /**
     * Follows the same flow as updateUserDetails, but works on text content properties of the
     * user's PersonalInformation. Unlike user details, a removal here never changes the operation.
     */
    private void updateContentProperties(AtlasUser atlasUser, ConfluenceUser user, AtlasUserResultBuilder resultBuilder) {
        // Update any ContentProperties
        atlasUser.getAttributeKeys().stream()
                // Filter
                .filter(qualifiedKey -> qualifiedKey.startsWith("CONFLUENCE." + PREFIX_CONTENTPROPERTY)).forEach(qualifiedKey -> {
                    // Get / Create PersonalInformation
                    PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(user);

                    // Get raw key w/o product prefix
                    String key = qualifiedKey.substring(("CONFLUENCE." + PREFIX_CONTENTPROPERTY).length());

                    Set<String> values = atlasUser.getAttributeValues(qualifiedKey);

                    if (values.isEmpty()) {
                        contentPropertyManager.removeProperty(pi, key);
                        return;
                    }

                    String value = values.iterator().next();

                    if (values.size() > 1) {
                        logger.warn("{} contains more than one value, using {}", qualifiedKey, value);
                    }

                    // Might be too long
                    if (value.length() >= MAX_SIZE) {
                        // Trim
                        value = value.substring(0, MAX_SIZE);
                        logger.warn("Trimmed value for {} to {}", qualifiedKey, value);
                    }

                    // Only touch if necessary
                    String currentValue = contentPropertyManager.getTextProperty(pi, key);
                    if (!Objects.equals(value, currentValue)) {
                        contentPropertyManager.setTextProperty(pi, key, value);

                        // Can still be ADDED
                        if (resultBuilder.getOperation() != AtlasUserResult.Operation.ADDED) {
                            resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                        }
                    }
                });
    }

    /* Create */

    @Override
    public AtlasUserResultBuilder prepareForCreate(AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder) {

        // Without the creation-key attribute, nothing happens and the builder comes back
        // unchanged.
        if (!atlasUser.containsKey(ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION)) {
            return resultBuilder;
        }

        String keyForCreation = atlasUser.get(ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION).orElse(null);
        String userid = atlasUser.get("ATTR_NAME").orElse(null);

        // Both the key and ATTR_NAME are required. A missing or empty value ends with
        // VALIDATION_FAILED before the database is touched.
        if (keyForCreation == null || keyForCreation.isEmpty() || userid == null || userid.isEmpty()) {
            return resultBuilder.errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED)
                    .errorString(
                            ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION + " and ATTR_NAME must have a non-empty value!");
        }

        // lower_username comes from toLowerCase in the default locale, so "JSmith" becomes
        // "jsmith".
        String lowerUserid = userid.toLowerCase();
        logger.debug("Trying to store key {} with lower_userid {} and userid {}",
                new Object[] { keyForCreation, lowerUserid, userid });

        Session session = null;
        Connection connection = null;

        PreparedStatement st = null;

        try {
            // A fresh Hibernate session supplies the JDBC connection. The finally block closes the
            // statement, connection and session, each in its own try, so one failure does not stop
            // the others from closing.
            session = sessionFactory.openSession();
            connection = session.connection();

            // Values are bound as parameters, no escaping necessary
            // @formatter:off
            st = connection.prepareStatement(
                    "insert into user_mapping "
                            + "(user_key,username,lower_username) "
                                + "values (?,?,?)");
            // @formatter:on
            st.setString(1, keyForCreation);
            st.setString(2, userid);
            st.setString(3, lowerUserid);
            int count = st.executeUpdate();
            connection.commit();

            // Any row count other than 1 is reported as OPERATION_FAILED, with the count in the
            // message.
            if (count != 1) {
                return resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
                        .errorString("Expected result 1 from insert, but was " + count);
            }

        } catch (HibernateException | SQLException e) {
            // Hibernate and SQL errors are recorded on the builder as OPERATION_FAILED instead of
            // being thrown, and the builder is still returned after cleanup.
            resultBuilder.exceptionInfo(ExceptionInfo.from(e, false)).errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
                    .errorString("Inserting key failed");
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                    logger.warn("Closing Statement failed ", e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn("Closing Connection failed ", e);
                }
            }
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                    logger.warn("Closing Session failed ", e);
                }
            }
        }

        return resultBuilder;
    }

    private Collection<String> getUserDetailsKeys() {

        // Keys from all profile groups are joined in group order. A key that appears in several
        // groups is kept each time, and the result is handed out read-only.
        List<String> ret = new ArrayList<>();
        userDetailsManager.getProfileGroups()
                .forEach(group -> ret.addAll(userDetailsManager.getProfileKeys(group)));

        return Collections.unmodifiableCollection(ret);
    }

    @Override
    public boolean canSearchMembershipsForMultipleGroups() {

        return false;
    }
}
