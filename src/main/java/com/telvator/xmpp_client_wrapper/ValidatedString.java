/*
 * Valid only when the held string is non-null and non-empty; a lone space still passes.
 */
package com.telvator.xmpp_client_wrapper;

public class ValidatedString implements Validatable {
    
    private final String s;
    
    public ValidatedString(String theString) {
        this.s = theString;
    }
    
    @Override
    public boolean isValid() {
        return s != null && s.length() > 0;
    }
}
