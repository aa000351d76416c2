/*
 * Computes a request signature. It builds a canonical string from the HTTP method, the domain, the
 * URL-encoded path and the name-sorted parameters, then signs it with HMAC-SHA256 keyed by the
 * secret and returns the result as Base64 text. generate is the only public entry and calls the
 * two private helpers in that order. Sorting the parameters makes the output independent of the
 * caller's map iteration order.
 */
package cn.jalnevo.api.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Signature {

    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String ALGORITHM_HMAC_SHA256 = "HmacSHA256";

    public static String generate(String secretAccessKey, String method, String domain, String urlPath, Map<String, String> params)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // StringToSign = [Method]\n[Domain]\n[EncodedUrlPath]\n[RequestParameters]
        String stringToSign = generateStringToSign(method, domain, urlPath, params);
        // Signature = Base64( HMAC-SHA256( UTF-8-Encoding-Of( StringToSign ), secretAccessKey ) )
        return getHmacSha256(stringToSign, secretAccessKey);
    }

    private static String generateStringToSign(String method, String domain, String urlPath, Map<String, String> params)
            throws UnsupportedEncodingException {
        // [Method]\n[Domain]\n[EncodedUrlPath]\n
        String stringToSign = method + "\n" + domain + "\n" + URLEncoder.encode(urlPath, CHARSET_UTF8) + "\n";
        // [RequestParameters] = paramName1=paramValue1&...&paramNameN=paramValueN
        if (params != null && !params.isEmpty()) {
            // Natural String order, so {b=2, a=1} contributes "a=1&b=2"; a null key cannot be
            // sorted and throws here.
            TreeMap<String, String> sortedParams = new TreeMap<String, String>(params);

            Iterator<String> iterator = sortedParams.keySet().iterator();
            while (iterator.hasNext()) {
                String paramKey = iterator.next();
                // URLEncoder uses form encoding: a space becomes "+" and "=" becomes "%3D"; a null
                // value fails inside encode.
                stringToSign += URLEncoder.encode(paramKey, CHARSET_UTF8) + "=" + URLEncoder.encode(sortedParams.get(paramKey), CHARSET_UTF8);
                // Adds the separator only between pairs, so the string never ends with "&".
                if (iterator.hasNext()) {
                    stringToSign += "&";
                }
            }
        }
        return stringToSign;
    }

    private static String getHmacSha256(String message, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // The key is the UTF-8 bytes of the secret exactly as given, not a decoded form of it.
        SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(CHARSET_UTF8), ALGORITHM_HMAC_SHA256);
        Mac mac = Mac.getInstance(ALGORITHM_HMAC_SHA256);
        mac.init(sksSpec);
        // Base64.DEFAULT ends its output with a newline, so the returned text ends with "\n".
        return Base64.encodeToString(mac.doFinal(message.getBytes(CHARSET_UTF8)), Base64.DEFAULT);
    }
}
