/*
 * Each test writes a small settings file into its own temporary directory and checks what the
 * GetDbParams getters return for it. The stores text gives store1 and store2 different users, so
 * the user shows which store's keys were actually read. engineMode decides between reading store1
 * always and reading the requested store. Missing keys leave the defaults, and encrypted values
 * are checked against the same environment password that PropertiesUtils uses.
 */
package com.calravio.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GetDbParams on settings files written by the tests, as the authenticator reads them.
 */
class GetDbParamsTest
{
    /**
     * store2 is the default database. Only store1 has a URL, and only store2 has an adapter.
     */
    private static final String STORES = "torque.database.default = store2\n"
            + "torque.dsfactory.store1.connection.user = user1\n"
            + "torque.dsfactory.store1.connection.url = jdbc:mariadb://localhost/one\n"
            + "torque.dsfactory.store2.connection.user = user2\n"
            + "torque.database.store2.adapter = postgresql\n";

    @TempDir
    Path dir;

    String write(String name, String text) throws Exception
    {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    @Test
    void engineModeZeroReadsStoreOneWhateverStoreIsAsked() throws Exception
    {
        // store2 is requested, but engineMode 0 returns store1's user and URL.
        GetDbParams params = new GetDbParams(write("c.properties", "calravio.engineMode = 0\n" + STORES), "store2");
        assertEquals("user1", params.getDbUser());
        assertEquals("jdbc:mariadb://localhost/one", params.getDbUrl());
    }

    @Test
    void engineModeOneReadsTheAskedStoreOrTheDefaultDatabase() throws Exception
    {
        String file = write("c.properties", "calravio.engineMode = 1\n" + STORES);
        assertEquals("user1", new GetDbParams(file, "store1").getDbUser());
        // The one-argument constructor falls back to torque.database.default, store2, whose
        // adapter is returned by getDbType.
        GetDbParams params = new GetDbParams(file);
        assertEquals("user2", params.getDbUser());
        assertEquals("postgresql", params.getDbType());
    }

    @Test
    void fileWithoutKeysOrWithoutTorqueKeysLeavesTheFields() throws Exception
    {
        // "not found" is what getDbUser returns when the file has no matching key.
        assertEquals("not found", new GetDbParams(write("empty.properties", ""), "store1").getDbUser());
        GetDbParams params = new GetDbParams(write("c.properties", "calravio.engineMode = 1\n"), "store1");
        assertEquals("not found", params.getDbUser());
        // engineMode is still read when the torque keys are missing.
        assertEquals(1, params.getEngineMode());
    }

    @Test
    void sharedFlagsAreRead() throws Exception
    {
        GetDbParams params = new GetDbParams(write("c.properties",
                "calravio.customersShared = true\ncalravio.productsShared = true\n" + STORES), "store1");
        assertTrue(params.isCustomersShared());
        assertTrue(params.isProductsShared());
        // A flag absent from the file reads as false.
        assertFalse(params.isCategoriesShared());
    }

    @Test
    void xmlFileIsReadLikeProperties() throws Exception
    {
        // XMLConfiguration drops the root element and joins nested element names with dots, so
        // these elements give the same keys as the properties files.
        GetDbParams params = new GetDbParams(write("c.xml", "<config><calravio><engineMode>1</engineMode></calravio>"
                + "<torque><dsfactory><store2><connection><user>xml2</user></connection></store2></dsfactory></torque></config>"),
                "store2");
        assertEquals("xml2", params.getDbUser());
    }

    @Test
    void encryptedPasswordIsDecryptedWithThePasswordFromTheEnvironment() throws Exception
    {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        // The value is encrypted with the same environment variable that decryption reads, so the
        // round trip only works if both sides see the same value.
        encryptor.setPassword(System.getenv("CALRAVIO_CONFIG_PASSWORD"));
        GetDbParams params = new GetDbParams(write("c.properties", STORES
                + "torque.dsfactory.store1.connection.password = ENC(" + encryptor.encrypt("secret") + ")\n"), "store1");
        assertEquals("secret", params.getDbPassword());
        // Plain keys in the same file come through unchanged next to the decrypted one.
        assertEquals("user1", params.getDbUser());
    }
}
