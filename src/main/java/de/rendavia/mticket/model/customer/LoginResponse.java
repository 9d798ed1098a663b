package de.rendavia.mticket.model.customer;

import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.error.FieldError;

import java.util.List;

/**
 * Response of saving the customer data: field errors, suggestions to choose from (e.g. corrected
 * addresses), a message to confirm, and the login of a customer who has just registered.
 */
public class LoginResponse {
    private List<FieldError> errors;
    @SerializedName("suggestion_group")
    private SuggestionGroup suggestionGroup;
    @SerializedName("error_suggestions")
    private boolean errorSuggestions;
    @SerializedName("confirm_message")
    private String confirmMessage;
    private String username;
    private String password;

    public boolean hasFieldErrors() {
        return errors != null && !errors.isEmpty();
    }

    public List<FieldError> getErrors() {
        return errors;
    }

    public boolean hasSuggestions() {
        return suggestionGroup != null && !suggestionGroup.getSuggestions().isEmpty();
    }

    /**
     * The suggestions answer the field errors, so they are shown instead of the errors.
     */
    public boolean hasErrorSuggestions() {
        return errorSuggestions && hasSuggestions();
    }

    public SuggestionGroup getSuggestionGroup() {
        return suggestionGroup;
    }

    public boolean needsConfirmation() {
        return confirmMessage != null && confirmMessage.length() > 0;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
