/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and exchanges the
 * ciphertext as Base64 text. encrypt and decrypt first turn the password into a 32-character
 * SHA-256 hex string, then hand it to process. process copies that string and the init vector into
 * the key and iv buffers, initializes the shared cipher for the requested direction and runs it.
 */
package app.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private enum CipherMode {
      ENCRYPT, DECRYPT
    }

    /**
     * Created once in the constructor and initialized again by process on every call, so the same
     * instance serves both directions in turn.
     */
    Cipher cipher;

    /**
     * Holds 32 bytes, the size of an AES-256 key; the 32 ASCII hex characters from sha256Hex fill
     * it completely.
     */
    byte[] key =new byte[32];
    /**
     * Holds 16 bytes, one AES block, which is the IV length CBC requires.
     */
    byte[] iv =new byte[16];

    public AesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * Calculates the sha256 hex string for a password, cut to the given length.
     */
    public static String sha256Hex(String toHash, int length) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = null;
        byte[] hash;

        digest = MessageDigest.getInstance("SHA-256");
        digest.update(toHash.getBytes("UTF-8"));
        hash = digest.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i=0;i<hash.length;i++) {
            // Each digest byte becomes two lowercase hex digits, and leading zeros are kept, so
            // the 32-byte digest gives a 64-character string.
            hexString.append(String.format("%02x", hash[i]));
        }
        // A length above 64 returns the whole string; otherwise the string is cut, so length 32
        // keeps the first 32 hex characters, which cover the first 16 digest bytes.
        if (length > hexString.toString().length())
            return  hexString.toString();

        return  hexString.toString().substring(0,length);
    }

    /**
     * Encrypts or decrypts the text, depending on the mode.
     */
    private String process(String text, String pass, CipherMode mode, String initVector) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec keySpec;
        IvParameterSpec ivSpec;
        String retStr = "";

       // Lengths are counted in UTF-8 bytes and capped at the buffer sizes, so arraycopy stays in
       // bounds and longer input is cut to 32 or 16 bytes.
       int keyLength = pass.getBytes("UTF-8").length;
       if (pass.getBytes("UTF-8").length > key.length) keyLength = key.length;

       int ivLength = initVector.getBytes("UTF-8").length;

       if (initVector.getBytes("UTF-8").length > iv.length) ivLength = iv.length;

       System.arraycopy(pass.getBytes("UTF-8"), 0, key, 0, keyLength);
       System.arraycopy(initVector.getBytes("UTF-8"), 0, iv, 0, ivLength);

       keySpec = new SecretKeySpec(key, "AES");
       ivSpec = new IvParameterSpec(iv);

       // Encryption encodes the UTF-8 plaintext as Base64.DEFAULT, which inserts line breaks.
       // Decryption reverses this, and a wrong key or IV usually ends in BadPaddingException from
       // doFinal.
       if (mode.equals(CipherMode.ENCRYPT)) {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            retStr = Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")),Base64.DEFAULT);
       }
       if (mode.equals(CipherMode.DECRYPT)) {
          cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
          byte[] dec = Base64.decode(text.getBytes(),Base64.DEFAULT);
          byte[] utf8 = cipher.doFinal(dec);
          retStr = new String(utf8);
       }

       return retStr;
    }


    public String decrypt(String text, String pass, String initVector) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        // Needs the same password and init vector that encrypt used, because both the derived key
        // and the IV must match.
        return  process(text,sha256Hex(pass,32),CipherMode.DECRYPT,initVector);
    }

    public  String encrypt(String text, String pass, String initVector) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        return  process(text,sha256Hex(pass,32),CipherMode.ENCRYPT,initVector);
    }
}
