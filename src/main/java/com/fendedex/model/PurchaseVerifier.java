/*
 * Checks a signed purchase record and turns it into a GooglePurchaseResult. verify decodes the
 * Base64 public key, builds an RSA key from its X.509 bytes, and has verifySignature check a
 * SHA1withRSA signature over the data. Only after that does it parse the data as JSON.
 * decodeBase64 walks the input through DECODE_TABLE and hands each group of four characters to
 * decodeBlock.
 */
package com.fendedex.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PurchaseVerifier {
    private static final Logger LOG = LoggerFactory
            .getLogger(PurchaseVerifier.class);
    
    // Base64 decoding table: -5 marks whitespace, -9 invalid characters,
    // -1 the padding sign
    private static final byte DECODE_TABLE[] = {
        /*   0 */ -9, -9, -9, -9, -9, -9, -9, -9, -9,
        /*   9 */ -5, -5, // Whitespace: TAB and LINE FEED
        /*  11 */ -9, -9,
        /*  13 */ -5, // Whitespace: CARRIAGE RETURN
        /*  14 */ -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, -9,
        /*  32 */ -5, // Whitespace: SPACE
        /*  33 */ -9, -9, -9, -9, -9, -9, -9, -9, -9, -9,
        /*  43 */ 62, // Plus sign
        /*  44 */ -9, -9, -9,
        /*  47 */ 63, // Slash
        /*  48 */ 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, // Digits '0' to '9'
        /*  58 */ -9, -9, -9,
        /*  61 */ -1, // Equals sign
        /*  62 */ -9, -9, -9,
        /*  65 */ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, // Letters 'A' to 'M'
        /*  78 */ 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, // Letters 'N' to 'Z'
        /*  91 */ -9, -9, -9, -9, -9, -9,
        /*  97 */ 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, // Letters 'a' to 'm'
        /* 110 */ 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, // Letters 'n' to 'z'
        /* 123 */ -9, -9, -9, -9, -9
    };
    
    /**
     * The error code follows the stage that failed: a blank argument gives ERR_LOSE_PARAM, a key
     * that cannot be built or a signature that does not match gives ERR_VERIFYMD5, and any
     * exception while reading the JSON gives ERR_NETWORK.
     */
    public static GooglePurchaseResult verify(String base64PublicKey,
            final String data, final String signature) throws PaymentException {
        LOG.info("verifyGoogleData() - data:" + data + ",base64Key:"
                + base64PublicKey + ",sign:" + signature);
        if (!AdNetworkConfig.isNotBlank(data) || !AdNetworkConfig.isNotBlank(base64PublicKey) 
                || !AdNetworkConfig.isNotBlank(signature)) {
            LOG.warn("missing param....");
            throw new PaymentException("ERR_LOSE_PARAM");
        }
        try {
            byte[] decodedKey = decodeBase64(base64PublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            boolean isSuccess = verifySignature(key, data, signature);
            if (!isSuccess) {
                throw new PaymentException("ERR_VERIFYMD5");
            }
        } catch (Exception e) {
            LOG.error("Exception:", e);
            throw new PaymentException("ERR_VERIFYMD5");
        }
        try {
            Gson gson = new Gson();
            JsonObject obj = gson.fromJson(data, JsonObject.class);
            // purchaseState, productId, packageName and purchaseTime are required. For a missing
            // key, get returns null and the call on it throws, which the catch below turns into
            // ERR_NETWORK.
            int status = obj.get("purchaseState").getAsInt();
            final String productId = obj.get("productId").getAsString();
            final String pkg = obj.get("packageName").getAsString();
            final long purchaseTime = obj.get("purchaseTime").getAsLong();
            String onlyId = null;
            if (obj.has("orderId")) {
                onlyId = obj.get("orderId").getAsString();
            }
            final String developerPayload = obj.has("developerPayload") ? obj
                    .get("developerPayload").getAsString() : null;
            // Without an orderId, the result id falls back to AdsCallback.digest over the raw data
            // bytes, so each result still carries an id.
            if (onlyId == null) {
                onlyId = AdsCallback.digest(data.getBytes());
            }
            return new GooglePurchaseResult(status, productId, pkg, onlyId,
                    purchaseTime, developerPayload);
        } catch (Exception e) {
            LOG.error("JSONException:", e);
            throw new PaymentException("ERR_NETWORK");
        }
    }
    
    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data. Returns true if the data is correctly signed.
     * 
     * @param publicKey
     *            public key associated with the developer account
     * @param signedData
     *            signed data from server
     * @param signature
     *            server signature
     * @return true if the data and signature match
     */
    private static boolean verifySignature(PublicKey publicKey,
            String signedData, String signature) {
        boolean result = false;
        Signature sig;
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(decodeBase64(signature))) {
                LOG.warn("Signature verification failed....");
            } else {
                LOG.info("Signature verification success....");
                result = true;
            }
        } catch (NoSuchAlgorithmException e) {
            LOG.warn("Exception", e);
        } catch (InvalidKeyException e) {
            LOG.warn("Exception", e);
        } catch (SignatureException e) {
            LOG.warn("Exception", e);
        }
        return result;
    }
    
    private static byte[] decodeBase64(String data) {
        byte[] source = data.getBytes();
        // Output is at most three bytes per four input characters, and the two spare bytes cover
        // the rounding down; for example, 10 characters give len34 7 and a 9-byte buffer.
        int len34 = source.length * 3 / 4;
        byte[] outBuff = new byte[len34 + 2];
        byte[] b4 = new byte[4];
        int b4Posn = 0;
        int outBuffPosn = 0;
        byte sbiCrop;
        byte sbiDecode;
        byte[] DECODABET = DECODE_TABLE;
        for (int i = 0; i < source.length; i++) {
            // Seven bits index 0 to 127, which matches the 128 entries of DECODE_TABLE, so any
            // input byte is a valid index.
            sbiCrop = (byte) (source[i] & 0x7F); // only the low seven bits
            sbiDecode = DECODABET[sbiCrop];
            // whitespace and invalid characters are skipped
            if (sbiDecode >= -5) {
                // Only Base64 characters and the padding sign pass this test. The first padding
                // sign stops the scan, so anything after it is ignored.
                if (sbiDecode >= -1) {
                    if (sbiCrop == 61) {
                        break;
                    }
                    b4[(b4Posn++)] = sbiCrop;
                    if (b4Posn > 3) {
                        outBuffPosn += decodeBlock(b4, outBuff, outBuffPosn,
                                DECODABET);
                        b4Posn = 0;
                    }
                }
            }
        }
        // Two leftover characters yield one byte and three yield two, because the padding sign
        // written here tells decodeBlock how many bytes the group holds.
        if (b4Posn != 0) {
            // pad the last partial block
            b4[b4Posn] = 61;
            outBuffPosn += decodeBlock(b4, outBuff, outBuffPosn, DECODABET);
        }
        byte[] out = new byte[outBuffPosn];
        System.arraycopy(outBuff, 0, out, 0, outBuffPosn);
        return out;
    }
    
    /**
     * Packs the table values of four characters into one 24-bit int, six bits each from the high
     * end, and writes the top one, two or three bytes of it. The return value advances the
     * caller's output position.
     */
    private static int decodeBlock(byte[] threeBytes, byte[] outBuff,
            int outBuffPosn, byte[] DECODABET) {
        if (threeBytes[2] == 61) {
            outBuff[outBuffPosn] = (byte) ((DECODABET[threeBytes[0]] << 24 >>> 6 | DECODABET[threeBytes[1]] << 24 >>> 12) >>> 16);
            return 1;
        }
        if (threeBytes[3] == 61) {
            int i = DECODABET[threeBytes[0]] << 24 >>> 6
                    | DECODABET[threeBytes[1]] << 24 >>> 12
                    | DECODABET[threeBytes[2]] << 24 >>> 18;
            outBuff[outBuffPosn] = (byte) (i >>> 16);
            outBuff[outBuffPosn + 1] = (byte) (i >>> 8);
            return 2;
        }
        // Each value << 24 >>> n drops any sign bits and lands the six bits in place; for example,
        // values 0, 0, 0 and 1 give i = 1 and the bytes 0, 0, 1.
        int i = DECODABET[threeBytes[0]] << 24 >>> 6
                | DECODABET[threeBytes[1]] << 24 >>> 12
                | DECODABET[threeBytes[2]] << 24 >>> 18
                | DECODABET[threeBytes[3]] << 24 >>> 24;
        outBuff[outBuffPosn] = (byte) (i >> 16);
        outBuff[(outBuffPosn + 1)] = (byte) (i >> 8);
        outBuff[(outBuffPosn + 2)] = (byte) i;
        
        return 3;
    }
}
