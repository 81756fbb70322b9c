/*
 * Pins the validation and equality rules of the connection and login details and of Config, which
 * pairs them. Each isValid case changes one field of a valid set, so a failure points at the one
 * rule broken. Config's hash is checked against a formula, and Config is used as a HashMap key to
 * show that pairs equal by value find each other.
 */
package com.telvator.xmpp_client_wrapper.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.xmpp_client_wrapper.ValidatedString;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DetailsRulesTest {

    @Test
    public void connectionDetailsNeedEveryFieldAndAPositivePort() {
        // A port of 1 is accepted and 0 rejected, so the port must be positive; a null port or any
        // null or empty string field makes the details invalid.
        assertTrue(new ConnectionDetails("host", 1, "service", "pw").isValid());
        assertFalse(new ConnectionDetails("host", 0, "service", "pw").isValid());
        assertFalse(new ConnectionDetails("host", null, "service", "pw").isValid());
        assertFalse(new ConnectionDetails("", 5222, "service", "pw").isValid());
        assertFalse(new ConnectionDetails("host", 5222, null, "pw").isValid());
        assertFalse(new ConnectionDetails("host", 5222, "service", "").isValid());
    }

    @Test
    public void loginDetailsNeedAUserNameOfThreeToTwentyCharacters() {
        // The user name limits are inclusive: 3 and 20 characters pass, 2 and 21 fail.
        assertTrue(new LoginDetails("bob", "pw", "res").isValid());
        assertTrue(new LoginDetails("abcdefghijklmnopqrst", "pw", "res").isValid());
        assertFalse(new LoginDetails("bo", "pw", "res").isValid());
        assertFalse(new LoginDetails("abcdefghijklmnopqrstu", "pw", "res").isValid());
        assertFalse(new LoginDetails("bob", null, "res").isValid());
        assertFalse(new LoginDetails("bob", "pw", "").isValid());
    }

    @Test
    public void validatedStringRejectsOnlyNullAndEmpty() {
        // A lone space is valid because nothing is trimmed; only null and empty fail.
        assertTrue(new ValidatedString(" ").isValid());
        assertFalse(new ValidatedString("").isValid());
        assertFalse(new ValidatedString(null).isValid());
    }

    @Test
    public void detailsAreEqualByTheirValues() {
        ConnectionDetails connection = new ConnectionDetails("host", 5222, "service", "pw");
        assertEquals(connection, new ConnectionDetails("host", 5222, "service", "pw"));
        assertEquals(connection.hashCode(), new ConnectionDetails("host", 5222, "service", "pw").hashCode());
        assertNotEquals(connection, new ConnectionDetails("host", 5222, "service", "other"));
        // Comparing with null must return false rather than throw.
        assertNotEquals(connection, null);

        LoginDetails login = new LoginDetails("bob", "pw", "res");
        assertEquals(login, new LoginDetails("bob", "pw", "res"));
        assertNotEquals(login, new LoginDetails("bob", "pw", "phone"));
        assertNotEquals(login, null);
    }

    @Test
    public void configNeedsBothPartsAndKeysAMapByTheirValues() {
        ConnectionDetails connection = new ConnectionDetails("host", 5222, "service", "pw");
        LoginDetails login = new LoginDetails("bob", "pw", "res");
        // With part hashes h1 and h2 and a start of 1, the hash is (1*31 + h1)*31 + h2, written
        // here as (h1 + 31)*31 + h2.
        assertEquals((connection.hashCode() + 31) * 31 + login.hashCode(), new Config(connection, login).hashCode());
        assertNotEquals(new Config(connection, login).hashCode(),
                new Config(connection, new LoginDetails("eve", "pw", "res")).hashCode());
        Map<Config, String> configs = new HashMap<>();
        // The lookup key below is built from new but equal details, so a hit proves that equals
        // and hashCode agree by value.
        configs.put(new Config(connection, login), "bob's");
        assertEquals("bob's", configs.get(new Config(new ConnectionDetails("host", 5222, "service", "pw"),
                new LoginDetails("bob", "pw", "res"))));
        // A Config without login details must be refused with IllegalArgumentException when it is
        // made; reaching the next line fails the test.
        try {
            new Config(connection, null);
            throw new AssertionError("a Config without login details was made");
        } catch (IllegalArgumentException expected) {
        }
    }
}
