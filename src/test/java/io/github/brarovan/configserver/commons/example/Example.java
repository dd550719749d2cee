package io.github.brarovan.configserver.commons.example;

import io.github.brarovan.configserver.commons.loader.ConfigFileLoader;
import io.github.brarovan.configserver.commons.security.ConfigDecryptor;
import io.github.brarovan.configserver.commons.security.ConfigEncryptor;
import io.github.brarovan.configserver.commons.security.SecurityAccessor;

import org.springframework.cloud.config.client.ConfigClientProperties;
import org.springframework.core.env.StandardEnvironment;

/**
 * A caller of the library: fetches a file, encrypts a value, decrypts it back and prints the public key.
 * Arguments: the Config Server URI (credentials may stand in it), a file name and a value.
 */
public class Example {

    /**
     * Three arguments are required; with fewer, reading args throws
     * ArrayIndexOutOfBoundsException. No password is set, so only credentials in the URI
     * authenticate.
     */
    public static void main(String[] args) {
        final ConfigClientProperties properties = new ConfigClientProperties(new StandardEnvironment());
        properties.setUri(args[0]);
        System.out.println("File " + args[1] + ":");
        System.out.println(new ConfigFileLoader(properties).getFile(args[1], String.class));
        // A failed request gives null, so the example goes on and prints null instead of stopping.
        final String cipherText = new ConfigEncryptor(properties).encrypt(args[2]);
        System.out.println("Encrypted: " + cipherText);
        System.out.println("Decrypted: " + new ConfigDecryptor(properties).decrypt(cipherText));
        System.out.println("Public key: " + new SecurityAccessor(properties).getPublicKey());
    }
}
