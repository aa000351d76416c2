/*
 * Splits an S3 object URL into a bucket name and an object key so a file can be wrapped in a
 * PutObjectRequest. The host decides between two forms. In path style the host is the S3 endpoint
 * and the bucket is the first path segment. In hosted style the bucket is a host prefix and the
 * whole path is the key. Any other host raises AmazonClientException.
 */
package cn.jalnevo.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class AwsUtil {

    /**
     * [^.]* lets the first label be "s3" or "s3-" plus a suffix, but with no dots in it.
     */
    private static final String S3_DOMAIN_REGEX = "s3[^.]*\\.amazonaws\\.com";

    public static boolean isPathStyle(URL url) {
        return url.getHost().matches("^" + S3_DOMAIN_REGEX + "$");
    }

    public static boolean isHostedStyle(URL url) {
        return url.getHost().matches("^.+\\." + S3_DOMAIN_REGEX + "$");
    }

    public static String getBucketName(String url) throws MalformedURLException {
        URL urlObj = new URL(url);
        String bucketName;

        if (isPathStyle(urlObj)) {
            bucketName = urlObj.getPath().substring(1).split("/", 2)[0];
        } else if (isHostedStyle(urlObj)) {
            // my-bucket.s3.amazonaws.com loses its S3 suffix and leaves "my-bucket".
            bucketName = urlObj.getHost().replaceAll("\\." + S3_DOMAIN_REGEX + "$", "");
        } else {
            throw new AmazonClientException("Invalid URL : " + url);
        }
        return bucketName;
    }

    public static String getObjectKey(String url) throws MalformedURLException {
        URL urlObj = new URL(url);
        String objectKey;

        if (isPathStyle(urlObj)) {
            // The same split yields "a/b.jpg"; a URL with nothing after the bucket has no second
            // element and throws ArrayIndexOutOfBoundsException.
            objectKey = urlObj.getPath().substring(1).split("/", 2)[1];
        } else if (isHostedStyle(urlObj)) {
            objectKey = urlObj.getPath().substring(1);
        } else {
            throw new AmazonClientException("Invalid URL : " + url);
        }
        return objectKey;
    }

    /**
     * The URL is parsed once in each helper, and both reject the same hosts.
     */
    public static PutObjectRequest generatePutObjectRequest(String url, File file) throws MalformedURLException {
        String bucketName = getBucketName(url);
        String objectKey = getObjectKey(url);
        return new PutObjectRequest(bucketName, objectKey, file);
    }
}
