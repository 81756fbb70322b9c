package com.telvator.xmpp_client_wrapper.model;

/**
 * Holds the ConnectionDetails and LoginDetails which are collectively used as a key.
 * <p>
 * hashCode() and equals() are overridden so it can be used as a map key.
 */
public class Config {

    private final ConnectionDetails connectionDetails;
    private final LoginDetails loginDetails;

    public Config(ConnectionDetails connectionDetails, LoginDetails loginDetails) {
        // Both parts are required, so hashCode() never dereferences null.
        if (connectionDetails == null || loginDetails == null) {
            throw new IllegalArgumentException("Connection and Login configs must not be null");
        }

        this.connectionDetails = connectionDetails;
        this.loginDetails = loginDetails;
    }

    public ConnectionDetails getConnectionDetails() {
        return connectionDetails;
    }

    public LoginDetails getLoginDetails() {
        return loginDetails;
    }

    /**
     * Combines the ConnectionDetails and LoginDetails hashCode() implementations.
     *
     * @return hashCode
     */
    @Override
    public int hashCode() {
        int connDetailsHash = connectionDetails.hashCode();
        int loginDetailsHash = loginDetails.hashCode();

        // Example: connection hash 10 and login hash 5 give (10 + 31) * 31 + 5 = 1276.
        return (connDetailsHash + 31) * 31 + loginDetailsHash;
    }

    /**
     * Equal when both the ConnectionDetails and the LoginDetails are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Config && connectionDetails.equals(((Config) o).connectionDetails)
                && loginDetails.equals(((Config) o).loginDetails);
    }
}
