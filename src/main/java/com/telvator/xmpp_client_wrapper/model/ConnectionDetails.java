/*
 * Holds the server settings for one connection: host, port, service name and password, all set at
 * construction. isValid requires each to be present and non-empty, with a positive port. equals
 * and hashCode compare the four fields so instances can serve as map keys.
 */
package com.telvator.xmpp_client_wrapper.model;

import com.telvator.xmpp_client_wrapper.Validatable;

import java.util.Arrays;

public class ConnectionDetails implements Validatable {
    private String host;
    private Integer port;
    private String serviceName;
    private String password;

    public ConnectionDetails(String host, Integer port, String serviceName, String password) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Validates relevant fields for certain values.
     *
     * @return true if no invalid fields.
     */
    @Override
    public boolean isValid() {
        // Any null or empty string, or a null, zero or negative port, makes it invalid; port 5222
        // with three non-empty strings passes.
        return !(this.host == null || this.host.isEmpty() ||
                this.port == null || this.port <= 0 ||
                this.serviceName == null || this.serviceName.isEmpty() ||
                this.password == null || this.password.isEmpty());
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;

        // Null and empty strings are both skipped, so they hash alike; objects that equals finds
        // equal still always get the same hash.
        if (host != null && !host.isEmpty()) {
            result = prime * result + host.hashCode();
        }

        if (port != null) {
            result = prime * result + port.hashCode();
        }

        if (serviceName != null && !serviceName.isEmpty()) {
            result = prime * result + serviceName.hashCode();
        }

        if (password != null && !password.isEmpty()) {
            result = prime * result + password.hashCode();
        }

        return result;
    }

    /**
     * Checks to see if the provided Object is a ConnectionDetails with the same field values.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (o == null) {
            result = false;
        } else if (!(o == this) && !(o instanceof ConnectionDetails && Arrays.equals(fields(), ((ConnectionDetails) o).fields()))) {
            result = false;
        }

        return result;
    }

    /**
     * Fixed order of host, port, serviceName, password; both sides of equals build their arrays
     * the same way.
     */
    private Object[] fields() {
        return new Object[] { host, port, serviceName, password };
    }
}
