package de.rendavia.mticket.model.forgotpassword;

/**
 * Response of the password reset: the message to show the customer.
 */
public class ForgotPasswordResponse {
    private String message;

    public boolean hasMessage() {
        return message != null && message.length() > 0;
    }

    public String getMessage() {
        return message;
    }
}
