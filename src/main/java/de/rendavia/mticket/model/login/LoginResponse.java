package de.rendavia.mticket.model.login;

import de.rendavia.mticket.model.authorization.Authorization;

import java.util.List;

/**
 * Response of the login: the authorizations whose headers authenticate later requests.
 */
public class LoginResponse {
    private List<Authorization> authorizations;

    public List<Authorization> getAuthorizations() {
        return authorizations;
    }
}
