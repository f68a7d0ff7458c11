/*
 * Provides AES-256-CBC encryption of byte arrays and strings, where a random 16-byte IV is
 * prepended to the ciphertext and the result is GZIP-compressed when that is not longer, together
 * with RSA key loading, key generation and file encryption helpers. The string methods wrap the
 * byte methods: they use UTF-8 for text and URL-safe, unwrapped, unpadded Base64 for the
 * ciphertext and the keys. getSecretKeyString produces keys in that Base64 form.
 * encryptFileWithRsaPublicKeyBase64Str is hybrid: it writes an RSA-encrypted fresh AES key, then
 * the IV, then the AES ciphertext streamed from the input file. encryptFile and decryptFile apply
 * RSA directly, one block at a time.
 */
package net.fentalio.framework.utils;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
    @NonNull
    public static String decryptString(@NonNull String keyString,@NonNull String encryptedString){
        try{
            // The Base64 flags must match the ones encryptString uses, or the bytes reaching
            // decrypt will differ from what encrypt produced.
            return new String(decrypt(keyString,Base64.decode(encryptedString, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)),"UTF-8");
        }catch (Throwable ex){
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    @NonNull
    public static byte[] decrypt(@NonNull String keyString,@NonNull byte[] encrypted){
        try{
            // encrypt may return the compressed form without any flag saying so, so compression is
            // detected only from the leading GZIP magic bytes.
            if(GZIP.isGZIP(encrypted)){
                try{
                    encrypted = GZIP.decompress(encrypted);
                }catch (Exception notCompressed){
                    // Uncompressed output whose random IV begins with the GZIP magic bytes.
                }
            }
            // The first 16 bytes are the IV that encrypt wrote; input shorter than 16 bytes makes
            // arraycopy throw, which surfaces as a RuntimeException.
            byte[] iv = new byte[16];
            System.arraycopy(encrypted,0,iv,0,iv.length);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            // The decoded key must be 16, 24 or 32 bytes for AES; getSecretKeyString and
            // generateAES256Key give 32.
            SecretKey key = new SecretKeySpec(Base64.decode(keyString, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "AES");
            Cipher cipherRes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipherRes.init(Cipher.DECRYPT_MODE, key,ivParameterSpec);
            // Decrypts only the bytes after the IV and strips the PKCS5 padding; with a wrong key
            // the padding check normally fails and ends up as a RuntimeException.
            return cipherRes.doFinal(encrypted,iv.length,encrypted.length - iv.length);
        }catch (Throwable ex){
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    @NonNull
    public static String encryptString(@NonNull String keyString, @NonNull String reString){
        try{
            // UTF-8 here matches the charset decryptString uses to rebuild the text.
            return Base64.encodeToString(encrypt(keyString, reString.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }catch (Throwable ex){
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    // 输出格式: IV(16字节) + 密文; 若GZIP压缩后不更长则返回压缩结果
    @NonNull
    public static byte[] encrypt(@NonNull String keyString,@NonNull byte[] res) {
        try{
            byte[] iv = new byte[16];
            // A fresh random IV on every call makes the same plaintext and key give different
            // output each time.
            new SecureRandom().nextBytes(iv);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKey key = new SecretKeySpec(Base64.decode(keyString, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "AES");
            Cipher cipherRes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipherRes.init(Cipher.ENCRYPT_MODE, key,ivParameterSpec);
            // PKCS5 pads up to the next multiple of 16, so 5 plaintext bytes give 16 cipher bytes
            // and exactly 16 give 32.
            byte[] cipherBytes = cipherRes.doFinal(res);
            byte[] encrypted = new byte[iv.length + cipherBytes.length];
            System.arraycopy(iv,0,encrypted,0,iv.length);
            System.arraycopy(cipherBytes,0,encrypted,iv.length,cipherBytes.length);
            // For a 16-byte plaintext the blob is 16 + 32 = 48 bytes; if GZIP turns it into 60
            // bytes, the uncompressed 48 are returned.
            byte[] encryptedGzip = GZIP.compress(encrypted);
            return encryptedGzip.length <= encrypted.length ? encryptedGzip : encrypted;
        }catch (Throwable ex){
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    @NonNull
    public static String getSecretKeyString(){
        try{
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256); // The AES key size in number of bits
            SecretKey key = generator.generateKey();
            // The 32 raw key bytes become 43 Base64 characters, because no padding is added.
            return Base64.encodeToString(key.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }catch (Throwable ex){
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    // 从字节数组加载私钥
    public static PrivateKey loadPrivateKey(byte[] keyBytes) throws Exception {
        // Expects PKCS#8 DER bytes, the form getEncoded returns for the private key in
        // generateKeyPair.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(keySpec);
    }

    // 从字节数组加载公钥
    public static PublicKey loadPublicKey(byte[] keyBytes) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // Expects X.509 SubjectPublicKeyInfo DER bytes, the form getEncoded returns for the public
        // key in generateKeyPair.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    // 生成RSA密钥对
    public static void generateKeyPair() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        KeyPair keyPair = keyGen.generateKeyPair();
        PublicKey publicKey = keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();
        byte[] publicKeyBytes = publicKey.getEncoded();
        byte[] privateKeyBytes = privateKey.getEncoded();
        // The keys are only printed, not returned; the public key string is in the Base64 form
        // that encryptWithRsaPublicKeyBase64Str decodes.
        System.out.println("publicKeyBytes: "+Base64.encodeToString(publicKeyBytes,Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        System.out.println("privateKeyBytes: "+Base64.encodeToString(privateKeyBytes,Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }

    // 使用公钥加密文件
    public static void encryptFileWithRsaPublicKeyBase64Str(File inputFile, File outputFile, String publicKeyBase64Str) throws NoSuchAlgorithmException, IOException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        // Each file gets its own AES key, which travels in the output only in RSA-encrypted form.
        Key aes256PublicKey = generateAES256Key();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))){
            // The RSA block is as long as the modulus in bytes (256 for a 2048-bit key), and no
            // length prefix is written, so a reader must split on that size to find the IV that
            // follows.
            byte[] aes256PublicKeyEncryptedBase64Str = encryptWithRsaPublicKeyBase64Str(aes256PublicKey.getEncoded(),publicKeyBase64Str);
            out.write(aes256PublicKeyEncryptedBase64Str);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            out.write(iv);
            try(BufferedInputStream input = new BufferedInputStream(new FileInputStream(inputFile))){
                Cipher cipherRes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipherRes.init(Cipher.ENCRYPT_MODE, aes256PublicKey,new IvParameterSpec(iv));
                byte[] buffer = new byte[8 * 1024];
                int bytesCount;
                // The input is streamed in 8 KiB chunks, so the whole file is never held in
                // memory.
                while ((bytesCount = input.read(buffer)) != -1){
                    byte[] update = cipherRes.update(buffer, 0, bytesCount);
                    out.write(update);
                }
                // doFinal adds the PKCS5 padding for the last partial block, so the ciphertext
                // after the IV is a multiple of 16 bytes.
                byte[] bytes = cipherRes.doFinal();
                out.write(bytes);
            }
        }
    }

    public static byte[] encryptWithRsaPublicKeyBase64Str(byte[] value,String publicKeyBase64Str) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, InvalidKeyException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, loadPublicKey(Base64.decode(publicKeyBase64Str, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
        // Closing the CipherOutputStream runs the cipher's final step, which is why toByteArray is
        // called only after the try block ends; the value must fit in modulus length minus 11
        // bytes, which a 32-byte AES key does.
        try(CipherOutputStream out = new CipherOutputStream(byteArrayOutputStream, cipher)){
            out.write(value);
        }
        return byteArrayOutputStream.toByteArray();
    }

    // 使用公钥加密文件
    public static void encryptFile(File inputFile, File outputFile, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        try (InputStream in = new FileInputStream(inputFile);
             OutputStream out = new FileOutputStream(outputFile)) {
            // PKCS1 padding takes at most the modulus length minus 11 bytes, so the file goes in
            // such pieces, each encrypted into one modulus-long block.
            byte[] buffer = new byte[(((RSAKey) publicKey).getModulus().bitLength() + 7) / 8 - 11];
            int bytesCount;
            // Each piece gets its own doFinal, which also resets the cipher for the next piece;
            // with a 2048-bit key a 1000-byte file is read as 4 × 245 + 20 bytes and written as 5
            // × 256 = 1280 bytes.
            while ((bytesCount = in.read(buffer)) > 0) {
                out.write(cipher.doFinal(buffer, 0, bytesCount));
            }
        }
    }
    // 使用私钥解密文件
    public static void decryptFile(File inputFile, File outputFile, PrivateKey privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        try (InputStream in = new FileInputStream(inputFile);
             OutputStream out = new FileOutputStream(outputFile)) {
            // One modulus-long block at a time, as encryptFile writes them.
            byte[] buffer = new byte[(((RSAKey) privateKey).getModulus().bitLength() + 7) / 8];
            int bytesCount;
            // Each doFinal removes the PKCS1 padding and yields the original piece of at most
            // modulus length minus 11 bytes.
            while ((bytesCount = in.read(buffer)) > 0) {
                out.write(cipher.doFinal(buffer, 0, bytesCount));
            }
        }
    }
    public static void test(){}
    public static void test(String v){}
    /**
     * Produces the per-file symmetric key for encryptFileWithRsaPublicKeyBase64Str.
     */
    public static SecretKey generateAES256Key() throws NoSuchAlgorithmException {
        // 获取KeyGenerator实例
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // 初始化密钥生成器以生成256位密钥
        keyGen.init(256);
        // 生成密钥
        return keyGen.generateKey();
    }
}
