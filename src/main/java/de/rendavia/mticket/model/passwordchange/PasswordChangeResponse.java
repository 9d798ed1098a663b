package de.rendavia.mticket.model.passwordchange;

import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.error.FieldError;

import java.util.List;

/**
 * Response of a form submitted to the account (password change, entitlement link): the form's
 * errors, a message, and the new username when the change renamed the login.
 */
public class PasswordChangeResponse {
    private List<FieldError> errors;
    private String message;
    @SerializedName("username_changed")
    private boolean usernameChanged;
    private String username;

    public boolean hasFormErrors() {
        return errors != null && !errors.isEmpty();
    }

    public List<FieldError> getFormErrors() {
        return errors;
    }

    public boolean hasErrors() {
        return hasFormErrors();
    }

    public List<FieldError> getErrors() {
        return errors;
    }

    public boolean hasMessage() {
        return message != null && message.length() > 0;
    }

    public String getMessage() {
        return message;
    }

    public boolean isUsernameChanged() {
        return usernameChanged;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Marks the username change as taken over, so it is applied once.
     */
    public void acknowledge() {
        usernameChanged = false;
    }
}
