/*
 * Checks three update rules through their real classes: CheckForUpdate.jwtVerify returns a
 * manifest's payload only under the key that signed it, Updater ends in "updated" or "error"
 * depending on whether the entry's hash matches the downloaded file, and VersionComparator ranks
 * numbers before qualifiers. The Updater test drives one updater per round through its listener.
 * It starts the updater, waits for "downloaded", sends the install event and then waits for the
 * final event. Preferences are reset first so that earlier tests leave nothing behind.
 */
package com.teltatec.pingid.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.teltatec.pingid.TestPreferences;
import com.teltatec.pingid.pctoken.controllers.events.InstallAndRelaunchEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.junit.jupiter.api.Test;

/**
 * The rules an update rests on: only a manifest signed with the update key is read, only an
 * installer matching its manifest entry is installed, and versions compare by number, then by
 * qualifier.
 */
class UpdateRulesTest {

    @Test
    void manifestIsReadOnlyUnderItsSigningKey() throws Exception {
        // A fresh 2048-bit RSA pair is made for each run, and the same generator makes the
        // unrelated pair whose public key must be refused below.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair updateKey = generator.generateKeyPair();
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload("{\"windowsItem\":{}}");
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        jws.setKey(updateKey.getPrivate());
        // The compact form is the JWS text header.payload.signature, each part base64url-encoded,
        // which is the form jwtVerify takes.
        String manifest = jws.getCompactSerialization();

        assertEquals("{\"windowsItem\":{}}", CheckForUpdate.jwtVerify(manifest, updateKey.getPublic()));
        assertThrows(SignatureException.class, () -> CheckForUpdate.jwtVerify(manifest, generator.generateKeyPair().getPublic()));
        // A missing manifest must fail with SignatureException as well, the same as a manifest
        // under the wrong key.
        assertThrows(SignatureException.class, () -> CheckForUpdate.jwtVerify(null, updateKey.getPublic()));
    }

    @Test
    void anInstallerUnlikeItsManifestEntryIsNotInstalled() throws Exception {
        TestPreferences.reset();
        Path dir = Files.createDirectories(Paths.get("target", "updater"));
        // The file holds the 15 bytes "installer bytes", which matches the "length":15 written
        // into the entry below.
        Path installer = Files.writeString(Files.createDirectories(dir.resolve("site")).resolve("pctoken.exe"), "installer bytes");
        String goodHash = DigestUtils.sha256Hex(Files.readAllBytes(installer));
        // There are two rounds: the file's real SHA-256 hex, then a 64-character hash that differs
        // from it, so only the first round may end in "updated".
        for (String hash : List.of(goodHash, "0".repeat(64))) {
            VersionItem item = new Gson().fromJson(String.format("{\"url\":\"%s\",\"length\":15,\"hash\":\"%s\"}", installer.toUri(), hash), VersionItem.class);
            // Listener callbacks are queued so the test can wait for them in order. poll returns
            // null after 30 seconds, which fails the assertion instead of hanging.
            BlockingQueue<String> events = new LinkedBlockingQueue<>();
            Updater updater = new Updater(dir.toString(), item, dir.toString(), new Updater.UpdateListener() {
                public boolean isStopped() { return false; }
                public void onStartDownloading() { }
                public void onDownloading(long downloadedBytes, long totalBytes) { }
                public void onDownloaded() { events.add("downloaded"); }
                public void onUpdated() { events.add("updated"); }
                public void onCanceled() { events.add("canceled"); }
                public void onError() { events.add("error"); }
            });
            updater.start();
            assertEquals("downloaded", events.poll(30, TimeUnit.SECONDS));
            // The install is requested only after "downloaded" has arrived, so the hash decision
            // is tested on a completed download.
            updater.onInstallAndRelaunchEvent(new InstallAndRelaunchEvent(true));
            assertEquals(hash.equals(goodHash) ? "updated" : "error", events.poll(30, TimeUnit.SECONDS));
        }
    }

    @Test
    void versionsCompareByNumberThenQualifier() {
        VersionComparator comparator = new VersionComparator();
        // The components compare as numbers, so 10 > 9 gives 1, where a plain string compare would
        // put "1.10.0" first.
        assertEquals(1, comparator.compare("1.10.0", "1.9.3"));
        // "1.2" ranks below "1.2.1" because the longer version has an extra component.
        assertEquals(-1, comparator.compare("1.2", "1.2.1"));
        // With equal numbers, the version with a qualifier ranks below the plain one.
        assertEquals(-1, comparator.compare("2.0.0-beta", "2.0.0"));
        assertEquals(0, comparator.compare("2.0.0", "2.0.0"));
    }
}
