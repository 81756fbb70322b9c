/*
 * Holds the user name, password and resource used to log in, all set at construction. Validation
 * and field-wise equality follow the same scheme as the connection settings, so instances can
 * serve as map keys.
 */
package com.telvator.xmpp_client_wrapper.model;

import com.telvator.xmpp_client_wrapper.Validatable;

import java.util.Arrays;

public class LoginDetails implements Validatable {
    private String userName;
    private String password;
    private String resource;

    public LoginDetails(String userName, String password, String resource) {
        this.userName = userName;
        this.password = password;
        this.resource = resource;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getResource() {
        return resource;
    }

    /**
     * Validates relevant fields for certain values.
     *
     * @return true if no invalid fields.
     */
    @Override
    public boolean isValid() {
        // The user name must be 3 to 20 characters, so "ab" fails and "alice" passes; the password
        // and resource only need to be non-null and non-empty.
        return !(this.userName == null || this.userName.isEmpty() ||
                this.userName.length() < 3 || this.userName.length() > 20 ||
                this.password == null || this.password.isEmpty() ||
                this.resource == null || this.resource.isEmpty());
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;

        // Skipping null or empty fields makes a blank resource and a null resource hash the same,
        // while equals still tells them apart.
        if (userName != null && !userName.isEmpty()) {
            result = prime * result + userName.hashCode();
        }

        if (password != null && !password.isEmpty()) {
            result = prime * result + password.hashCode();
        }

        if (resource != null && !resource.isEmpty()) {
            result = prime * result + resource.hashCode();
        }

        return result;
    }

    /**
     * Checks to see if the provided Object is a LoginDetails with the same field values.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (o == null) {
            result = false;
        } else if (!(o == this) && !(o instanceof LoginDetails && Arrays.equals(fields(), ((LoginDetails) o).fields()))) {
            result = false;
        }

        return result;
    }

    /**
     * Fixed order of userName, password, resource for element-wise comparison.
     */
    private Object[] fields() {
        return new Object[] { userName, password, resource };
    }
}
