/*
 * Encrypts and decrypts whole byte arrays with password-based DES keyed through MD5 (the JCE
 * algorithm PBEWithMD5AndDES). One SecretKeyFactory is created when the class loads and is shared
 * by every instance, and each use of it holds the lock on factorySem. Each instance derives a key
 * from its passphrase plus the salt and iterationCount fields, then keeps one cipher set up for
 * encryption and one for decryption. DEFAULT is an instance built during class loading.
 */
package com.miriria.m.model.auth;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class DesEncrypter {
	private static final Object factorySem = new Object();
	/**
	 * Shared by all instances and set only in the static block.
	 */
	static SecretKeyFactory secretKeyFactory;

	public static DesEncrypter DEFAULT;
	
    byte[] salt = {
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
    };

    int iterationCount = 19;

    /**
     * Both ciphers stay initialised between calls, and doFinal returns each one to that state, so
     * every encrypt or decrypt call handles one complete message.
     */
    Cipher ecipher;
    Cipher dcipher;
    
    static {
    	try {
			synchronized (factorySem) {
				secretKeyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
				DEFAULT = new DesEncrypter("DEFAULT_PASSPHRASE_PLACEHOLDER");
			}
		} catch (Exception e) {
			// A missing algorithm or a failure while building DEFAULT becomes an unchecked
			// exception, so class initialization fails.
			throw new RuntimeException(e);
		}
    }
    
    public DesEncrypter (String passPhrase) {
        try {
            // The field initializers for salt and iterationCount have already run before this
            // constructor body starts.
            KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
            SecretKey key;
            synchronized (factorySem) {
				key = secretKeyFactory.generateSecret(keySpec);
			}
            
            // The transformation is taken from the key's algorithm name, so the cipher always
            // matches the factory's algorithm.
            ecipher = Cipher.getInstance(key.getAlgorithm());
            dcipher = Cipher.getInstance(key.getAlgorithm());
            
            AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
            
            ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        } catch (InvalidAlgorithmParameterException e) {
        } catch (InvalidKeySpecException e) {
        } catch (NoSuchPaddingException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        }
    }

    /**
     * The body is empty, but calling any static method forces class initialization, which runs the
     * static block that builds DEFAULT.
     */
    public static void init() {
    	
    }

    public byte[] encrypt(byte[] decrypted) {
    	try {
			return ecipher.doFinal(decrypted);
    	} catch (Exception e) {
    	    throw new RuntimeException(e);
        }
    }

    public byte[] decrypt(byte[] encrypted) {
    	try {
	        return dcipher.doFinal(encrypted);
       	} catch (Exception e) {
    	    throw new RuntimeException(e);
        }
    }
    
}
