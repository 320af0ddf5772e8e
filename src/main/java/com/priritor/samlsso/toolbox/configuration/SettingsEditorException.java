/*
 * Checked exception raised when a stored setting holds something other than a string.
 */
package com.priritor.samlsso.toolbox.configuration;

public class SettingsEditorException extends Exception {
    private static final long serialVersionUID = 1L;

    public SettingsEditorException(String message) {
        super(message);
    }
}
