package com.teltatec.pingid.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.junit.jupiter.api.Test;

/**
 * The rules an update check rests on: only a manifest signed with the update key is read, and
 * versions compare by number, then by qualifier.
 */
class UpdateRulesTest {

    @Test
    void manifestIsReadOnlyUnderItsSigningKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair updateKey = generator.generateKeyPair();
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload("{\"windowsItem\":{}}");
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        jws.setKey(updateKey.getPrivate());
        String manifest = jws.getCompactSerialization();

        assertEquals("{\"windowsItem\":{}}", CheckForUpdate.jwtVerify(manifest, updateKey.getPublic()));
        assertThrows(SignatureException.class, () -> CheckForUpdate.jwtVerify(manifest, generator.generateKeyPair().getPublic()));
        assertThrows(SignatureException.class, () -> CheckForUpdate.jwtVerify(null, updateKey.getPublic()));
    }

    @Test
    void versionsCompareByNumberThenQualifier() {
        VersionComparator comparator = new VersionComparator();
        assertEquals(1, comparator.compare("1.10.0", "1.9.3"));
        assertEquals(-1, comparator.compare("1.2", "1.2.1"));
        assertEquals(-1, comparator.compare("2.0.0-beta", "2.0.0"));
        assertEquals(0, comparator.compare("2.0.0", "2.0.0"));
    }
}
