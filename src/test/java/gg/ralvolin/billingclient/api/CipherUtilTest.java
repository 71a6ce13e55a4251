/*
 * Checks that doCheck accepts content only with a Base64 SHA256-with-RSA signature made over
 * exactly that content by the private half of the given Base64 public key. Fresh 2048-bit key
 * pairs are made on each run. Then one input at a time is changed, and each change must give
 * false.
 */
package gg.ralvolin.billingclient.api;

import static gg.ralvolin.billingclient.api.BillingClientImplHuawei.CipherUtil.doCheck;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class CipherUtilTest {

    /** A key pair made for the test: no key that matches the library's own exists. */
    static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Signs the content's UTF-8 bytes and returns the signature as standard Base64, the form
     * doCheck takes as its sign argument.
     */
    static String sign(PrivateKey key, String content) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256WithRSA");
        signature.initSign(key);
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    @Test
    public void doCheckAcceptsOnlyASignatureByThatKeyOverThatContent() throws Exception {
        KeyPair key = newKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
        // A well-formed key from another pair, which cannot verify this signature.
        String otherKey = Base64.getEncoder().encodeToString(newKeyPair().getPublic().getEncoded());
        String content = "{\"orderId\":\"order-1\",\"purchaseState\":0}";
        String sign = sign(key.getPrivate(), content);

        assertTrue(doCheck(content, sign, publicKey));
        assertFalse(doCheck(content.replace("order-1", "order-2"), sign, publicKey));
        assertFalse(doCheck(content, sign, otherKey));
        // Empty inputs must give false rather than throw.
        assertFalse(doCheck(content, sign, ""));
        assertFalse(doCheck("", sign, publicKey));
        assertFalse(doCheck(content, "", publicKey));
    }
}
