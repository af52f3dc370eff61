package net.schmizz.sshj.userauth.keyprovider;

import java.io.File;
import java.io.Reader;

import net.schmizz.sshj.userauth.password.PasswordFinder;

/**
 * A {@link KeyProvider} loaded from file source(s) with an optional passphrase.
 *
 */
public interface FileKeyProvider
        extends KeyProvider {

    /**
     * Initialize a file with a passphrase-finder.
     *
     * @param location   the filepath for the private key file
     * @param pwdf       the password retriever to use
     */
    void init(File location, PasswordFinder pwdf);

    /**
     * Initialize a file with a passphrase-finder.
     *
     * @param location       the filepath for the private key file
     * @param publicLocation the filepath for the public key file
     * @param pwdf           the password retriever to use
     */
    void init(File location, File publicLocation, PasswordFinder pwdf);

    /**
     * Initialize from a private key file.
     */
    void init(File privateKeyFile);

    /**
     * Initialize from a private and public key files.
     */
    void init(File location, File publicLocation);

    /**
     * Initialize a file with a passphrase-finder.
     *
     * @param location   the source for the private key file
     * @param pwdf       the password retriever to use
     */
    void init(Reader location, PasswordFinder pwdf);

    /**
     * Initialize a file with a passphrase-finder.
     *
     * @param location       the source for the private key file
     * @param publicLocation the source for the public key file
     * @param pwdf           the password retriever to use
     */
    void init(Reader location, Reader publicLocation, PasswordFinder pwdf);

    /**
     * Initialize from a private key source.
     */
    void init(Reader location);

    /**
     * Initialize from a private and public key sources.
     */
    void init(Reader location, Reader publicLocation);

    /**
     * Initialize a file with a passphrase-finder.
     *
     * @param location       the String containing the private key
     * @param publicLocation the String containing the public key
     * @param pwdf           the password retriever to use
     */
    void init(String location, String publicLocation, PasswordFinder pwdf);

    /**
     * Initialize a file
     *
     * @param location       the String containing the private key
     * @param publicLocation the String containing the public key
     */
    void init(String location, String publicLocation);
}
