/*
 * Wraps JCA and Bouncy Castle operations: loading X.509 certificates and RSA PKCS#8 private keys,
 * and CMS enveloped encryption to a certificate's public key with decryption by the matching
 * private key. It also generates a self-signed certificate whose key pair is written as PEM files,
 * hashes with SHA-256, and performs password-based encryption and AES encryption under a key
 * derived from a master key file. The static block registers the Bouncy Castle provider when the
 * class loads, which every lookup naming "BC" depends on. Methods keep no state of their own
 * beyond that registration and the logger.
 */
package com.vmware.assetmanagement.utils;

import com.vmware.assetmanagement.AssessmentException;
import com.vmware.assetmanagement.constants.AssessmentConst;
import com.vmware.vlat.logging.LoggerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public class CryptoUtil {
    private static final Logger logger = LoggerUtils.getLogger(CryptoUtil.class);

    static {Security.addProvider(new BouncyCastleProvider());}

    /**
     * Parses one certificate from the file through the Bouncy Castle factory; a missing file
     * throws FileNotFoundException before the factory is created.
     */
    public static X509Certificate getCertFromFile(String filename) throws FileNotFoundException, CertificateException, NoSuchProviderException {
        InputStream in = new FileInputStream(filename);
        CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
        return (X509Certificate)factory.generateCertificate(in);
    }

    /**
     * Same parsing as getCertFromFile, reading from an in-memory array instead of a file.
     */
    static X509Certificate getCertFromBytes(byte[] certBytes) throws CertificateException, NoSuchProviderException {
        InputStream in = new ByteArrayInputStream(certBytes);
        CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
        return (X509Certificate)factory.generateCertificate(in);
    }

    /**
     * Expects the raw binary bytes of an unencrypted PKCS#8 RSA key, not PEM text; PEM files go
     * through getPrivateKeyPemFromFile instead.
     */
    public static PrivateKey getPrivateKeyFromFile(String filename) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        byte[] keyBytes =  Files.readAllBytes(Paths.get(filename));
        PKCS8EncodedKeySpec spec =
                new PKCS8EncodedKeySpec(keyBytes);

        KeyFactory kf = KeyFactory.getInstance("RSA","BC");
        return kf.generatePrivate(spec);
    }

    /**
     * Reads only the first PEM block and treats its decoded body as PKCS#8, which matches the
     * "PRIVATE KEY" block that genSelfSignedCert writes.
     */
    public static PrivateKey getPrivateKeyPemFromFile(String filename) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {

        PemReader pemReader = new PemReader(new FileReader(filename));
        PemObject po = pemReader.readPemObject();
        PKCS8EncodedKeySpec spec =
                new PKCS8EncodedKeySpec(po.getContent());

        KeyFactory kf = KeyFactory.getInstance("RSA","BC");
        return kf.generatePrivate(spec);
    }

    /**
     * Builds an enveloped CMS structure with one recipient: the certificate's public key wraps the
     * AES-128-CBC content key, and the encrypted data streams straight into the file as raw
     * binary. The structure is finished only when the try block closes the encrypting stream, and
     * an existing file is overwritten.
     */
    public static void cmsEncrypt(byte[] rawData,X509Certificate cert,File output) throws CertificateEncodingException, CMSException, IOException {
        CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
        OutputEncryptor encryptor =  new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build();
        try(FileOutputStream fileStream = new FileOutputStream(output);
            OutputStream encryptingStream = gen.open(fileStream,encryptor)
        ) {
            encryptingStream.write(rawData);
        }
    }

    /**
     * In-memory variant of the file overload; null input is logged and returns null instead of
     * throwing.
     */
    static byte[] cmsEncrypt(byte[] rawData,X509Certificate cert) throws CertificateEncodingException, CMSException, IOException {
        if(rawData==null){
            logger.severe("CMS Encryption input data is NULL!");
            return null;
        }
        CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
        OutputEncryptor encryptor =  new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try(OutputStream encryptingStream = gen.open(output,encryptor)
        ) {
            encryptingStream.write(rawData);
        }
        // the enveloped data is only complete once the encrypting stream is closed
        return output.toByteArray();
    }

    /**
     * The file's content goes through FileUtil.trunkData and is then Base64-decoded, so the file
     * must hold Base64 text of the CMS structure. A missing file is logged and returns null.
     */
    public static byte[] cmsDecrypt(String filename,PrivateKey pkey) throws IOException, CMSException {
        if(!Files.exists(Paths.get(filename))) {
            logger.severe("CMS Decryption failed to find the file!");

            return null;
        }
        byte[] encryptedData = FileUtil.trunkData(filename);
        CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(Base64.decode(encryptedData));
        Collection<RecipientInformation> recipients =  parser.getRecipientInfos().getRecipients();
        // Only the first recipient entry is tried, so the private key must match that recipient,
        // and a recipient that is not key-transport fails the cast with ClassCastException.
        KeyTransRecipientInformation recipientInfo = (KeyTransRecipientInformation) recipients.iterator().next();

        return recipientInfo.getContent(new JceKeyTransEnvelopedRecipient(pkey));

    }

    /**
     * Takes raw binary CMS bytes, as the in-memory cmsEncrypt returns them, with no Base64 step;
     * decryption uses the first recipient only, as in the file overload.
     */
    public static byte[] cmsDecrypt(byte[] encryptedBytes,PrivateKey pkey) throws IOException, CMSException {


        CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(encryptedBytes);
        Collection<RecipientInformation> recipients =  parser.getRecipientInfos().getRecipients();
        KeyTransRecipientInformation recipientInfo = (KeyTransRecipientInformation) recipients.iterator().next();
        return recipientInfo.getContent(new JceKeyTransEnvelopedRecipient(pkey));

    }

    /**
     * Generates a 2048-bit RSA key pair and a certificate signed by its own key. Writes
     * GSSCert.pem and GSSPrivate.key into the given directory, replacing any existing files of
     * those names, and prints their paths. A path that is not a directory is logged and returns
     * before any key is generated.
     */
    public static void genSelfSignedCert(String dirName )throws NoSuchProviderException, NoSuchAlgorithmException, IOException, OperatorCreationException, CertificateException {

        if(!Files.isDirectory(Paths.get(dirName))){
            logger.severe("The directory is not exist to store the Key pair.");
            return ;
        }

        System.out.println("  Generating RSA Key Pair, Please wait.....");
        KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA","BC");
        kg.initialize(2048,new SecureRandom());
        KeyPair keyPair = kg.generateKeyPair();
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        // valid from one day ago for 3650 days
        Date startDate = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        // 3650L forces long arithmetic, because 3650 days in milliseconds, 315,360,000,000,
        // overflows int; the one-day product, 86,400,000, fits in int.
        Date endDate = new Date(System.currentTimeMillis() + 3650L * 24 * 60 * 60 * 1000);
        X500Name owner = new X500Name("CN=certs.example");

        // Issuer and subject are the same name, which makes the certificate self-signed, and the
        // serial is a random non-negative number below 2^64.
        X509v3CertificateBuilder x509Builder =
                new JcaX509v3CertificateBuilder(
                        owner,
                        new BigInteger(64, new SecureRandom()),
                        startDate,
                        endDate,
                        owner,
                        publicKey);

        ContentSigner signer =
                new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(privateKey);
        // Signing with the new private key is what lets the certificate be verified with the
        // public key it carries.
        X509CertificateHolder certHolder = x509Builder.build(signer);
        new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);

        // The PEM bodies are the DER-encoded certificate and the PKCS#8 encoding of the RSA
        // private key, the forms getCertFromFile and getPrivateKeyPemFromFile read back.
        PemObject  certPem = new PemObject("CERTIFICATE", certHolder.toASN1Structure().getEncoded());
        PemObject  privateKeyPem = new PemObject("PRIVATE KEY",privateKey.getEncoded());

        Path certPath = Paths.get(dirName).resolve("GSSCert.pem");
        Path privateKeyPath = Paths.get(dirName).resolve("GSSPrivate.key");
        PemWriter certWriter = new PemWriter(new FileWriter(certPath.toFile()));
        PemWriter pkWriter = new PemWriter(new FileWriter(privateKeyPath.toFile()));
        certWriter.writeObject(certPem);
        pkWriter.writeObject(privateKeyPem);
        // Closing flushes the buffered PEM text to disk; until then the files may be empty.
        certWriter.close();
        pkWriter.close();
        System.out.println();
        System.out.println("----------------------------------------------------------");
        System.out.println("-- Certificate is Generated at :" + certPath.toString());
        System.out.println("-- Private Key is Generated at :" + privateKeyPath.toString());
        System.out.println("-- Please keep the private key file safely!");
        System.out.println("-- And send the Certificate file to us!");
        System.out.println("----------------------------------------------------------");
        System.out.println();

    }

    /**
     * SHA-256 always produces 32 bytes, so this returns 32.
     */
    public static int getSHA256Size() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").getDigestLength();
    }

    /**
     * Hashes only the length bytes that start at pos, not the whole array.
     */
    static byte [] getSHA256Hash(byte[] dataToHash,int pos,int length) throws NoSuchAlgorithmException {

        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(dataToHash,pos,length);
        return sha256.digest();
    }

    /**
     * Derives an AES-128 key from the password using HMAC-SHA256 with the given salt and iteration
     * count; decrypting needs the same password, salt and count.
     */
    static byte [] PBEEncrypt(byte[] data,char[] passwd,byte[] salt,int iteration) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        PBEKeySpec pbeKeySpec = new PBEKeySpec(passwd);
        PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt,iteration);
        String alg = "PBEWithHmacSHA256AndAES_128";
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(alg);
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
        Cipher pbeCipher = Cipher.getInstance(alg);
        pbeCipher.init(Cipher.ENCRYPT_MODE,pbeKey,pbeParameterSpec);
        return pbeCipher.doFinal(data);
    }

    /**
     * Uses the same algorithm, salt and iteration count as PBEEncrypt; the decrypting cipher takes
     * its parameters from a separate cipher set up for encryption with the same key and parameter
     * spec.
     */
    static byte [] PBEDecrypt(byte[] data,char[] passwd,byte[] salt,int iteration) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        PBEKeySpec pbeKeySpec = new PBEKeySpec(passwd);
        PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt,iteration);
        String alg = "PBEWithHmacSHA256AndAES_128";
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(alg);
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
        Cipher pbeEncrypt = Cipher.getInstance(alg);
        pbeEncrypt.init(Cipher.ENCRYPT_MODE,pbeKey,pbeParameterSpec);
        Cipher pbeDecrypt = Cipher.getInstance(alg);
        pbeDecrypt.init(Cipher.DECRYPT_MODE,pbeKey,pbeEncrypt.getParameters());
        return pbeDecrypt.doFinal(data);
    }


    /**
     * Reads the master key file resolved against FileUtil.userDir, hashes it with SHA-256 and
     * keeps the first 16 bytes as an AES-128 key. A file of any length therefore yields a valid
     * key, and identical content always yields the same key.
     */
    private static SecretKeySpec getMasterKey () throws  NoSuchAlgorithmException, IOException {
        String masterKeyFile  = FileUtil.getAbsolutePathName(AssessmentConst.defaultMasterKeyFile,FileUtil.userDir);
        byte [] keyBytes = Files.readAllBytes(Paths.get(masterKeyFile));
        keyBytes = getSHA256Hash(keyBytes,0,keyBytes.length);
        keyBytes =  Arrays.copyOf(keyBytes,16);
        return new SecretKeySpec(keyBytes,"AES");
    }

    /**
     * Encrypts the password's bytes, in the platform default charset, with AES under the master
     * key and returns Base64 text as bytes; decrypt reverses this. The master key file is read
     * again on every call.
     */
    static byte[] encrypt(String password) throws AssessmentException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IOException {

        SecretKeySpec masterKey = getMasterKey();

        Cipher aes =
                Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, masterKey);
        return Base64.encode(aes.doFinal(password.getBytes()));
    }

    /**
     * Expects the Base64 output of encrypt and returns the plain bytes; a different master key
     * file usually surfaces as BadPaddingException.
     */
    static byte[] decrypt(byte[] encryptedBytes) throws AssessmentException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, IOException {
        SecretKeySpec masterKey = getMasterKey();
        Cipher aes =
                Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, masterKey);
        return  aes.doFinal(Base64.decode(encryptedBytes));

    }

}
