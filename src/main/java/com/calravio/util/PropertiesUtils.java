/*
 * Loads a configuration file into a Commons Configuration object and builds a copy in which jasypt
 * ENC(...) values are replaced by their plaintext. getConfiguration picks the reader from the file
 * name, and FileHandler finds and parses the file. The result can go straight into
 * decryptConfiguration, which walks every key of any Configuration and fills a new
 * BaseConfiguration, so the input is never changed. Encryption is only set up when the first
 * encrypted value turns up.
 */
package com.calravio.util;

import java.util.Iterator;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.properties.PropertyValueEncryptionUtils;

/**
 * Reads the CalraVio configuration file (like calravio.properties or xml) and decrypts the values
 * written in it as ENC(...).
 */
public class PropertiesUtils
{
    /**
     * Environment variable holding the password that the ENC(...) values were encrypted with
     */
    private static final String PASSWORD_ENV = "CALRAVIO_CONFIG_PASSWORD";

    /**
     * Loads the configuration file. A name ending in .xml is read as XML, any other as a properties
     * file. The file is looked for as a path, then on the classpath.
     * 
     * @param propertiesFile
     * @return the configuration read from the file
     * @throws ConfigurationException
     *             if the file can't be found or read
     */
    public static Configuration getConfiguration(String propertiesFile) throws ConfigurationException
    {
        FileBasedConfiguration conf;
        // The check is case-sensitive, so "settings.XML" is parsed as a properties file.
        if (propertiesFile.endsWith(".xml"))
        {
            conf = new XMLConfiguration();
        } else
        {
            conf = new PropertiesConfiguration();
        }

        // FileHandler fills conf in place, so the object returned below is the one that was
        // loaded.
        new FileHandler(conf).load(propertiesFile);
        return conf;
    }

    /**
     * Returns a configuration with the same keys, where each value written as ENC(...) is
     * decrypted with the password in the CALRAVIO_CONFIG_PASSWORD environment variable.
     * 
     * @param conf
     * @return the decrypted configuration
     */
    public static Configuration decryptConfiguration(Configuration conf)
    {
        // Keys are added in the order conf.getKeys() yields them, and conf itself is never written
        // to.
        BaseConfiguration decrypted = new BaseConfiguration();
        StandardPBEStringEncryptor encryptor = null;

        for (Iterator<String> keys = conf.getKeys(); keys.hasNext();)
        {
            String key = keys.next();
            // The string form is what gets tested for the ENC(...) wrapper.
            String value = conf.getString(key);

            if (PropertyValueEncryptionUtils.isEncryptedValue(value))
            {
                // Only made when a value needs it, so a file with no ENC(...) needs no password
                if (encryptor == null)
                {
                    // One encryptor is reused for every later encrypted value in the same call.
                    encryptor = new StandardPBEStringEncryptor();
                    encryptor.setPassword(System.getenv(PASSWORD_ENV));
                }
                // decrypt removes the ENC( and ) wrapper and decrypts the inside. If the password
                // is wrong, jasypt throws, and the whole copy is abandoned.
                decrypted.addProperty(key, PropertyValueEncryptionUtils.decrypt(value, encryptor));
            } else
            {
                // getProperty copies the raw stored value, so a key that holds several values
                // keeps all of them rather than only its string form.
                decrypted.addProperty(key, conf.getProperty(key));
            }
        }

        return decrypted;
    }
}
