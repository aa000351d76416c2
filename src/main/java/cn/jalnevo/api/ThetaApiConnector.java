/*
 * Wraps an HTTPS web API in static methods, each of which opens one HttpsURLConnection, sends one
 * request, checks the status code and disconnects in a finally block. Most requests set the Host
 * header and a User-Agent built from the app's version name, and they install a fresh TLS context
 * when willIgnoreValidateCertification holds. A status other than the one a method expects goes to
 * throwThetaApiException, which turns the JSON error body into a ThetaApiException. The session id
 * and nonce from getUserSession match the parameters that signIn and getAccessToken take. The
 * upload result, upload and completeSphericalphotoUpload pass upload targets and tokens on in the
 * same way, and completion yields the sphere id that createPost needs. Host names and the protocol
 * are read from string resources through ThetaApplication, so that application instance must exist
 * before this class is first used.
 */
package cn.jalnevo.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import cn.jalnevo.R;
import cn.jalnevo.ThetaApplication;
import cn.jalnevo.ThetaBaseActivity;
import cn.jalnevo.api.entity.AccessToken;
import cn.jalnevo.api.entity.CreatePostResult;
import cn.jalnevo.api.entity.Credentials;
import cn.jalnevo.api.entity.EditMedia;
import cn.jalnevo.api.entity.InitiateSphericalphotoUploadResult;
import cn.jalnevo.api.entity.UserSession;
import cn.jalnevo.api.util.Signature;
import cn.jalnevo.entity.News;
import cn.jalnevo.util.RSSUtil;
import cn.jalnevo.util.WifiController;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no state of its own apart from constants built at class load, so concurrent calls share
 * nothing except the string resources and the shared preferences written by news().
 */
public class ThetaApiConnector {
    // callback parameter names
    public static final String CALLBACK_PARAM_STATUS_CODE = "status_code";
    public static final String CALLBACK_PARAM_ERROR_CODE = "error_code";
    public static final String CALLBACK_PARAM_SNS_TOKEN_EXPIRES_DATE = "sns_token_expires_date";

    // character set
    private static final String CHARSET_UTF8 = "UTF-8";

    // URI
    private static final String URI_API_SCHEME = "https";
    private static final String URI_USER_SESSION = "/user/session";
    private static final String URI_SIGN_IN = "/sign_in";
    private static final String URI_SIGN_UP = "/users";
    private static final String URI_ACCESS_TOKEN = "/access_token";
    private static final String URI_POSTS = "/posts";
    private static final String URI_SPHERICALPHOTOS = "/sphericalphotos";

    // HTTP headers
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_HOST = "Host";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_ACCEPT = "Accept";

    // HTTP header values
    private static final String HEADERVALUE_USER_AGENT = "THETA for Android ";
    private static final String HEADERVALUE_ACCEPT_APPLICATION_JSON = "application/json";
    private static final String HEADERVALUE_CONTENT_TYPE_JSON_UTF8 = "application/json; charset=utf-8";

    // line separator property
    private static final String PROPERTY_LINE_SEPARATOR = "line.separator";

    // URI query parameters attached to request
    private static final String PARAM_SESSION_ID = "session_id";
    private static final String PARAM_WITH = "with";
    private static final String PARAM_CALLBACK_URL = "callback_url";

    // HTTP methods
    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    private static final String METHOD_PUT = "PUT";

    // JSON constants
    private static final String BODY_FIELD_ERROR = "error";
    private static final String BODY_FIELD_CODE = "code";
    private static final String BODY_FIELD_NONCE = "nonce";
    private static final String BODY_FIELD_ACCESS_KEY_ID = "access_key_id";
    private static final String BODY_FIELD_SECRET_ACCESS_KEY = "secret_access_key";
    private static final String BODY_FIELD_SESSION_TOKEN = "session_token";
    private static final String BODY_FIELD_METADATA_SESSION_TOKEN = "metadata_session_token";
    private static final String BODY_FIELD_CREDENTIALS = "credentials";
    private static final String BODY_FIELD_EDIT_MEDIA = "edit-media";
    private static final String BODY_FIELD_EXPIRATION = "expiration";
    private static final String BODY_FIELD_REQUIRED = "required";
    private static final String BODY_FIELD_URI = "uri";
    private static final String BODY_FIELD_EDIT = "edit";
    private static final String BODY_FIELD_EQUIRECTANGULAR = "equirectangular";
    private static final String BODY_FIELD_METADATA = "metadata";
    private static final String BODY_FIELD_ID = "id";
    private static final String BODY_FIELD_SPHERE_ID = "sphere_id";
    private static final String BODY_FIELD_NOTE = "note";
    private static final String BODY_FIELD_SPHERE_URI = "sphere_uri";
    private static final String BODY_FIELD_THUMBNAIL_URI = "thumbnail_uri";
    private static final String BODY_FIELD_SESSION_ID = "session_id";
    private static final String BODY_FIELD_SOURCE = "source";
    private static final String BODY_FIELD_SESSION_DATE = "session_date";
    private static final String BODY_FIELD_EXPIRES_DATE = "expires_date";

    // Protocol
    private static final String SECURITY_PROTOCOL = "TLS";

    /**
     * Built once, when the class is initialised, from the web host and API host string resources.
     * ThetaApplication.getInstance() must therefore already return the application at that moment,
     * or class initialisation fails and every later use of this class fails with it.
     */
    private static final List<String> API_HOST_INTEGRATION = Collections.unmodifiableList(
            Arrays.asList(
                    ThetaApplication.getInstance().getString(R.string.server_webhost),
                    ThetaApplication.getInstance().getString(R.string.server_apihost)
            )
    );

    // default headers
    private static final Map<String, String> EMPTY_HEADERS = Collections.emptyMap();

    /**
     * get Host of API
     *
     * @return get Host of API
     */
    private static String getApiUrl() {
        // Joins the protocol resource and the host resource with nothing in between, so the
        // protocol string must carry its own separator before the host; the URI constants are then
        // appended by callers.
        ThetaApplication application = ThetaApplication.getInstance();
        return application.getString(R.string.server_protocol) + application.getString(R.string.server_apihost);
    }

    /**
     * get Host of web
     *
     * @return get Host of web
     */
    private static String getWebUrl() {
        // Same construction as getApiUrl but with the web host, used for browser sign-in and the
        // news feed.
        ThetaApplication application = ThetaApplication.getInstance();
        return application.getString(R.string.server_protocol) + application.getString(R.string.server_webhost);
    }

    /*
     * get userSession
     */
    public static UserSession getUserSession() throws ThetaApiException {
        // Declared outside the try so the finally block can disconnect whatever connection was
        // opened, even when an exception is thrown partway through.
        HttpsURLConnection urlCon = null;

        try {
            // Plain GET with no Authorization header: this is the first step, which yields the
            // session id and nonce that later signed requests need.
            URL url = new URL(getApiUrl() + URI_USER_SESSION);
            urlCon = (HttpsURLConnection) url.openConnection();
            if (willIgnoreValidateCertification()) {
                ignoreValidateCertification(urlCon);
            }
            urlCon.setRequestMethod(METHOD_GET);
            setUserAgent(urlCon);
            urlCon.setRequestProperty(HEADER_HOST, url.getHost());
            urlCon.connect();

            // getResponseCode performs the exchange. Any status other than 200 is routed to
            // throwThetaApiException, which always throws, so the decoding below only runs on
            // success.
            int status = urlCon.getResponseCode();
            if (HttpsURLConnection.HTTP_OK != status) {
                throwThetaApiException(status, urlCon.getErrorStream());
            }

            // The body is expected to be a flat JSON object. Missing fields simply leave the
            // corresponding UserSession property null rather than failing.
            Map<String, String> jsonNode = JSON.decode(urlCon.getInputStream());
            UserSession userSession = new UserSession();
            userSession.setSessionId(jsonNode.get(BODY_FIELD_SESSION_ID));
            userSession.setNonce(jsonNode.get(BODY_FIELD_NONCE));
            return userSession;

        } catch (MalformedURLException e) {
        	throw new ThetaApiException(e);
        } catch (IOException e) {
        	throw new ThetaApiException(e);
        } catch (KeyManagementException e) {
        	throw new ThetaApiException(e);
        } catch (NoSuchAlgorithmException e) {
        	throw new ThetaApiException(e);
        } finally {
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
    }

   /*
    * start SNS authentication
    */
    public static void signIn(
            Context context,
            String sessionId,
            String with,
            String callbackUrl,
            String twitterLoginButtonUrl
    ) throws ThetaApiException {
        // Makes no HTTP call itself: it builds a sign-in URL on the web host and hands it to
        // whatever activity handles ACTION_VIEW, normally a browser. The result comes back later
        // through callbackUrl. twitterLoginButtonUrl is accepted but not read.
        try {
            // setup parameters
            Map<String, String> parameters = new HashMap<String, String>();
            // Values are URL-encoded by generateUrl. For example, session "a b" and with "x" give
            // a query such as "?session_id=a+b&with=x", with the key order set by the HashMap.
            parameters.put(PARAM_SESSION_ID, sessionId);
            parameters.put(PARAM_WITH, with);
            parameters.put(PARAM_CALLBACK_URL, callbackUrl);

            // open brawser
            Intent intent = new Intent(
            		Intent.ACTION_VIEW,
            		Uri.parse(generateUrl(getWebUrl() + URI_SIGN_IN, parameters, false))
            );
            // Needs an Activity context, or a context allowed to start activities without
            // FLAG_ACTIVITY_NEW_TASK; otherwise startActivity throws at runtime.
            context.startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            throw new ThetaApiException(e);
        }
    }

   /*
    * get accessToken
    */
    public static AccessToken getAccessToken(String sessionId, String nonce) throws ThetaApiException {
        // Exchanges a session id and nonce, as returned by getUserSession, for an access token
        // using a signed request.
        HttpsURLConnection urlCon = null;

        try {
            // setup header
            Map<String, String> headers = new HashMap<String, String>();
            URL url = new URL(getApiUrl() + URI_ACCESS_TOKEN);
            headers.put(HEADER_HOST, url.getHost());
            // The Authorization value takes the form "OSS <sessionId>:<signature>". The signature
            // is computed over the nonce, the GET method, the host and the URL path with a null
            // final argument, so the signed host and path must match the URL actually requested.
            headers.put(HEADER_AUTHORIZATION, generateAuthorizationValue(
                            sessionId,
                            Signature.generate(nonce, METHOD_GET, url.getHost(), url.getPath(), null)
                    ));

            // httpConnect applies the headers map, including Host and Authorization, after setting
            // the method and User-Agent. connect() is left to this method, as httpConnect
            // requires.
            urlCon = httpConnect(METHOD_GET, headers, url);
            urlCon.connect();

            int status = urlCon.getResponseCode();
            if (HttpsURLConnection.HTTP_OK != status) {
                throwThetaApiException(status, urlCon.getErrorStream());
            }

            // JSONIC maps the response object straight onto the AccessToken bean, so the field
            // names in the response must match its properties.
            return JSON.decode(urlCon.getInputStream(), AccessToken.class);

        } catch (MalformedURLException e) {
            throw new ThetaApiException(e);
        } catch (IOException e) {
            throw new ThetaApiException(e);
        } catch (KeyManagementException e) {
            throw new ThetaApiException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ThetaApiException(e);
        } catch (InvalidKeyException e) {
            throw new ThetaApiException(e);
        } finally {
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
    }

    /**
     * Prepare an https connection. <br />
     * Calls openConnection (), setRequestMethod () and setRequestProperty () of URL; connect () is left to the caller.
     *
     * @param method  request HTTP method
     * @param headers request HTTP header list
     * @param url     URL
     * @return connection which is ready to connect
     * @throws IOException
     * @throws ThetaApiException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private static HttpsURLConnection httpConnect(String method, Map<String, String> headers, URL url) throws IOException, ThetaApiException, NoSuchAlgorithmException, KeyManagementException, ProtocolException {
        // Certificate setup has to happen before any request property is touched, because the
        // socket factory and hostname verifier only take effect on a connection that is not yet
        // connected.
        HttpsURLConnection urlCon = (HttpsURLConnection) url.openConnection();
        if (willIgnoreValidateCertification()) {
            ignoreValidateCertification(urlCon);
        }
        urlCon.setRequestMethod(method);
        setUserAgent(urlCon);
        // Headers are applied after the User-Agent, so a User-Agent entry in the map replaces the
        // default one.
        for (String key : headers.keySet()) {
            urlCon.setRequestProperty(key, headers.get(key));
        }
        return urlCon;
    }

   /*
    * Get temporary credentials for uploading image, uploading destination
    */
    public static InitiateSphericalphotoUploadResult initiateSphericalphotoUpload() throws ThetaApiException, InvalidKeyException, NoSuchAlgorithmException {
        // POSTs with no body and asks for JSON, and only HTTP 201 Created counts as success here.
        HttpsURLConnection urlCon = null;

        try {
            URL url = new URL(getApiUrl() + URI_SPHERICALPHOTOS);
            urlCon = (HttpsURLConnection) url.openConnection();
            if (willIgnoreValidateCertification()) {
                ignoreValidateCertification(urlCon);
            }
            urlCon.setRequestMethod(METHOD_POST);
            setUserAgent(urlCon);
            urlCon.setRequestProperty(HEADER_HOST, url.getHost());
            urlCon.setRequestProperty(HEADER_ACCEPT, HEADERVALUE_ACCEPT_APPLICATION_JSON);
            urlCon.connect();

            int status = urlCon.getResponseCode();
            // Unlike the GET calls, which expect 200, this endpoint is treated as creating a
            // resource, so a 200 response is reported as an error.
            if (HttpsURLConnection.HTTP_CREATED != status) {
                throwThetaApiException(status, urlCon.getErrorStream());
            }

            InitiateSphericalphotoUploadResult result = new InitiateSphericalphotoUploadResult();

            // Expected shape: {"credentials":{...},
            // "edit-media":{"equirectangular":{"uri","required"},"metadata":{"uri","required"}},
            // "edit":"..."}. A missing credentials or edit-media object makes the following get
            // calls throw NullPointerException, which is not wrapped in ThetaApiException.
            Map<String, Object> bodyNode = (Map<String, Object>) JSON.decode(urlCon.getInputStream());

            Map<String, String> credentialsNode = (Map<String, String>) bodyNode.get(BODY_FIELD_CREDENTIALS);
            Credentials credentials = new Credentials();
            credentials.setAccessKeyId(credentialsNode.get(BODY_FIELD_ACCESS_KEY_ID));
            credentials.setSecretAccessKey(credentialsNode.get(BODY_FIELD_SECRET_ACCESS_KEY));
            credentials.setSessionToken(credentialsNode.get(BODY_FIELD_SESSION_TOKEN));
            credentials.setMetadataSessionToken(credentialsNode.get(BODY_FIELD_METADATA_SESSION_TOKEN));
            credentials.setExpiration(credentialsNode.get(BODY_FIELD_EXPIRATION));
            credentials.setSessionDate(credentialsNode.get(BODY_FIELD_SESSION_DATE));

            // Each entry of edit-media is itself a JSON object, hence the raw Map value type. The
            // casts to String and Boolean rely on JSONIC decoding those JSON types as
            // java.lang.String and java.lang.Boolean.
            Map<String, Map> editMediaNode = (Map<String, Map>) bodyNode.get(BODY_FIELD_EDIT_MEDIA);
            EditMedia equirectangular = new EditMedia();
            equirectangular.setUri((String) editMediaNode.get(BODY_FIELD_EQUIRECTANGULAR).get(BODY_FIELD_URI));
            equirectangular.setRequired((Boolean) editMediaNode.get(BODY_FIELD_EQUIRECTANGULAR).get(BODY_FIELD_REQUIRED));

            EditMedia metadata = new EditMedia();
            metadata.setUri((String) editMediaNode.get(BODY_FIELD_METADATA).get(BODY_FIELD_URI));
            metadata.setRequired((Boolean) editMediaNode.get(BODY_FIELD_METADATA).get(BODY_FIELD_REQUIRED));

            // The edit URL is what completeSphericalphotoUpload later takes as its edit parameter.
            String edit = (String) bodyNode.get(BODY_FIELD_EDIT);

            result.setCredentials(credentials);
            result.setEquirectangular(equirectangular);
            result.setMetadata(metadata);
            result.setEdit(edit);

            return result;
        } catch (IOException e) {
                throw new ThetaApiException(e);
        } catch (KeyException e) {
                throw new ThetaApiException(e);
        } catch (NoSuchAlgorithmException e) {
                throw new ThetaApiException(e);
        } catch (JSONException e) {
                throw new ThetaApiException(e);
        } finally {
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
    }

/*
 * Upload metadata image
 */
        public static void upload (String imageFileName, String sessionDate, String sessionToken, String requestUrl, String contentType)
                throws IOException, ThetaApiException {
        // PUTs a local file's raw bytes to requestUrl, authorised by the session token and date
        // given by the caller rather than by the signed Authorization scheme. Unlike the other
        // calls, it installs no custom TLS context and passes its exceptions on unwrapped, after
        // printing them.
        HttpsURLConnection urlCon = null;

        try {
            String testUrl = requestUrl.replaceAll("http://", "https://");
            URL url = new URL(testUrl);
            urlCon = (HttpsURLConnection) url.openConnection();

            setUserAgent(urlCon);
            urlCon.setRequestProperty(HEADER_AUTHORIZATION, sessionToken);
            urlCon.setRequestProperty("Date", sessionDate);
            urlCon.setRequestProperty(HEADER_CONTENT_TYPE, contentType);
            urlCon.setRequestMethod(METHOD_PUT);
            // setDoOutput(true) must come before getOutputStream, or the connection refuses to
            // give an output stream. It also keeps the PUT method, which a body-carrying request
            // needs.
            urlCon.setDoOutput(true);
            urlCon.setRequestProperty(HEADER_HOST, url.getHost());

            // With a null file name no body is written and no request is sent at all: the
            // connection is only configured and then disconnected in finally, and the method
            // returns normally.
            if (imageFileName != null) {
                DataOutputStream ds = new DataOutputStream(urlCon.getOutputStream());

                InputStream imageInputStream = new FileInputStream(imageFileName);

                // Copies the file through a 3072-byte buffer. read returns -1 only at end of file,
                // and a short read writes just the bytes actually filled, so a file of 7000 bytes
                // goes out as 3072 + 3072 + 856.
                byte[] buffer = new byte[3072];
                int length = -1;
                while ((length = imageInputStream.read(buffer)) != -1) {
                    ds.write(buffer, 0, length);
                }

                imageInputStream.close();
                ds.flush();

                // getOutputStream has already opened the connection, so connect() finds it
                // connected. getResponseCode below is what completes the request and reads the
                // reply.
                urlCon.connect();

                // Only 200 counts as success, and throwThetaApiException always throws. The
                // ThetaApiException catch below then logs it and rethrows it unchanged.
                int status = urlCon.getResponseCode();
                if (HttpsURLConnection.HTTP_OK != status) {
                    throwThetaApiException(status, urlCon.getErrorStream());
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (ThetaApiException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
    }

    /*
     * Notify of completion of uploading image
     */
    public static String completeSphericalphotoUpload(String edit ,String sessionToken) throws ThetaApiException {
        HttpsURLConnection urlCon = null;

        try {
            // The edit URL from the upload initiation is rewritten to https in the same way as in
            // upload, then used directly as the PUT target, with the session token as the
            // Authorization value and no body.
            String testUrl = edit.replaceAll("http://", "https://");
            URL url = new URL(testUrl);
            urlCon = (HttpsURLConnection) url.openConnection();
            if (willIgnoreValidateCertification()) {
                ignoreValidateCertification(urlCon);
            }
            urlCon.setRequestMethod(METHOD_PUT);
            setUserAgent(urlCon);
            urlCon.setRequestProperty(HEADER_HOST, url.getHost());
            urlCon.setRequestProperty(HEADER_AUTHORIZATION, sessionToken);
            urlCon.connect();

            int status = urlCon.getResponseCode();
            if (HttpsURLConnection.HTTP_OK != status) {
                throwThetaApiException(status, urlCon.getErrorStream());
            }

            // Returns the sphere_id of the completed upload, or null when the body decodes to null
            // or lacks that field. Callers must therefore check for null before using the id for
            // createPost.
            Map<String, String> jsonNode = (Map<String, String>) JSON.decode(urlCon.getInputStream());
            if (jsonNode != null && jsonNode.get(BODY_FIELD_SPHERE_ID) != null) {
                return jsonNode.get(BODY_FIELD_SPHERE_ID);
            } else {
                return null;
            }
          } catch (IOException e) {
                throw new ThetaApiException(e);
          } catch (KeyException e) {
                throw new ThetaApiException(e);
          } catch (NoSuchAlgorithmException e) {
                throw new ThetaApiException(e);
          } finally {
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
    }

    /*
     * create post
     */
    public static CreatePostResult createPost(String with, String sphereId, String note, String accessToken) throws ThetaApiException {
        // Sends the sphere id and note as a JSON body, optionally sharing through the service
        // named by with, and reads back the created post.
        HttpsURLConnection urlCon = null;

        try {
            // setup parameters
            Map<String, String> params = new HashMap<String, String>();
            // The with parameter is only added when it is non-empty; otherwise the URL has no
            // query string at all, because generateUrl skips empty maps.
            if (with != null && !with.isEmpty()) {
                params.put(PARAM_WITH, with);
            }
            // encodeParams is false, so the query is appended as-is, e.g. ".../posts?with=x".
            URL url = new URL(generateUrl(getApiUrl() + URI_POSTS, params, false));
            urlCon = (HttpsURLConnection) url.openConnection();
            if (willIgnoreValidateCertification()) {
                ignoreValidateCertification(urlCon);
            }
            urlCon.setRequestMethod(METHOD_POST);
            // Output must be enabled before connect() so that getOutputStream can be used after
            // the connection is opened.
            urlCon.setDoOutput(true);
            setUserAgent(urlCon);
            urlCon.setRequestProperty(HEADER_HOST, url.getHost());
            urlCon.setRequestProperty(HEADER_AUTHORIZATION, accessToken);
            urlCon.setRequestProperty(HEADER_CONTENT_TYPE, HEADERVALUE_CONTENT_TYPE_JSON_UTF8);
            // Only the connection is opened here. The request body is written below, and the
            // exchange completes at getResponseCode.
            urlCon.connect();

            // A null sphereId or note is encoded by JSONIC as JSON null rather than being omitted.
            Map<String, String> body = new HashMap<String, String>();
            body.put(BODY_FIELD_SPHERE_ID, sphereId);
            body.put(BODY_FIELD_NOTE, note);
            OutputStreamWriter outwr = new OutputStreamWriter(urlCon.getOutputStream());
            outwr.write(JSON.encode(body));
            outwr.flush();
            outwr.close();

            int status = urlCon.getResponseCode();
            // Both 200 and 201 are accepted, because this endpoint may answer either way.
            if (HttpsURLConnection.HTTP_OK != status && HttpsURLConnection.HTTP_CREATED != status) {
                throwThetaApiException(status, urlCon.getErrorStream());
            }

            Map<String, Object> jsonNode = (Map<String, Object>) JSON.decode(urlCon.getInputStream());
            CreatePostResult createPostResult = new CreatePostResult();
            // JSONIC decodes JSON numbers as BigDecimal. longValueExact throws ArithmeticException
            // for an id with a fractional part or outside long range, and that exception is not
            // wrapped. A missing id makes the unboxing throw NullPointerException.
            createPostResult.setId(((BigDecimal) jsonNode.get(BODY_FIELD_ID)).longValueExact());
            createPostResult.setNote((String) jsonNode.get(BODY_FIELD_NOTE));
            createPostResult.setSphereUri((String) jsonNode.get(BODY_FIELD_SPHERE_URI));
            createPostResult.setThumbnailUri((String) jsonNode.get(BODY_FIELD_THUMBNAIL_URI));
            return createPostResult;

          } catch (IOException e) {
                throw new ThetaApiException(e);
          } catch (KeyException e) {
                throw new ThetaApiException(e);
          } catch (NoSuchAlgorithmException e) {
                throw new ThetaApiException(e);
          } finally {
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
    }

    /**
     * create URL.<br />
     * The URL parameter is encoded.<br />
     * If encodeParams is true, the generated parameter is URL encoded again.(NOTAppend directly, but append as parameter refer to the following URL).<br />
     * * http://xxxx.xxx.xxx/authorize?callback_url=aaaaa
     *
     * @param hostUrl      host of request URL
     * @param params       parameter to be added to the URL
     * @param encodeParams URL encode the URL if the parameter is true
     * @return URL
     * @throws java.io.UnsupportedEncodingException
     */
    public static String generateUrl(String hostUrl, Map<String, String> params, boolean encodeParams) throws UnsupportedEncodingException {
        // Builds "hostUrl?k1=v1&k2=v2" with each value URL-encoded in UTF-8, in the map's
        // iteration order. A null or empty map returns hostUrl unchanged.
        String url = hostUrl;
        if (params != null && !params.isEmpty()) {
            String tmp = "?";
            for (Iterator<String> it = params.keySet().iterator(); it.hasNext(); ) {
                String paramKey = it.next();
                // A null value is concatenated as the text "null", so {"a": null} yields "?a=null"
                // rather than dropping the key.
                tmp += paramKey + "=" + (params.get(paramKey) == null ? null : URLEncoder.encode(params.get(paramKey), CHARSET_UTF8));
                if (it.hasNext()) {
                    tmp += "&";
                }
            }
            // With encodeParams the whole query, including "?", "=" and "&", is encoded a second
            // time. For example, "?a=b c" first becomes "?a=b+c" and then "%3Fa%3Db%2Bc", so the
            // result can be embedded as a single parameter value in another URL.
            if (encodeParams) {
                url += URLEncoder.encode(tmp, CHARSET_UTF8);
            } else {
                url += tmp;
            }
        }

        // query parameters may carry the session id, so only the base is logged
        Log.d("ThetaApiConnector","url : " + hostUrl);
        return url;
    }

    /*
     * fetch the news RSS and keep a copy in the preferences
     */
    public static List<News> news(Context context) throws ThetaApiException {
        HttpsURLConnection urlCon = null;

        // When WifiController reports that the device must switch to a general network, the method
        // fails at once with a wrapped empty IOException, and no connection is attempted.
        if (WifiController.isNeedToSwitchGeneralNetwork(context)) {
            throw new ThetaApiException(new IOException());
        }

        try {
            URL url = new URL(getWebUrl() + context.getString(R.string.uri_theta_news));
            urlCon = (HttpsURLConnection) url.openConnection();
            if (willIgnoreValidateCertification()) {
                ignoreValidateCertification(urlCon);
            }
            urlCon.setRequestMethod(METHOD_GET);
            urlCon.setRequestProperty(HEADER_HOST, url.getHost());
            urlCon.connect();

            int status = urlCon.getResponseCode();
            if (HttpsURLConnection.HTTP_OK != status) {
                throwThetaApiException(status, urlCon.getErrorStream());
            }

            // The feed is read as UTF-8 text and parsed before anything is stored, so a feed that
            // fails to parse leaves the previously cached copy in place.
            String rss = inputStreamToString(urlCon.getInputStream(), CHARSET_UTF8);
            List<News> newsList = RSSUtil.parseRssNews(context, rss);
            // save rss data to store
            SharedPreferences sp = context.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            // commit() writes synchronously and its boolean result is ignored. The cached RSS text
            // is the unparsed feed, not the News list.
            SharedPreferences.Editor e = sp.edit();
            e.putString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), rss);
            e.commit();

            return newsList;

          } catch (IOException e) {
                throw new ThetaApiException(e);
          } catch (XmlPullParserException e) {
                throw new ThetaApiException(e);
          } catch (KeyManagementException e) {
                throw new ThetaApiException(e);
          } catch (NoSuchAlgorithmException e) {
                throw new ThetaApiException(e);
          } catch (ParseException e) {
                throw new ThetaApiException(e);
          } finally {
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
    }

    /**
     * Gets Source of HLS.<br />
     * @param file
     * @return HLS Source
     */
    public static String getSharedMovieSource(String file) throws ThetaApiException {
        // Fetches a JSON object from the API host at the given path and returns its source field,
        // or null when the field is absent.
        Map<String, String> jsonNode = getJSON(file);
        return jsonNode.get(BODY_FIELD_SOURCE);
    }

    /**
     * Scheme label, session id and signature joined as "OSS id:sig", the format getAccessToken
     * sends.
     */
    private static String generateAuthorizationValue(String sessionId, String signature) {
        return "OSS " + sessionId + ":" + signature;
    }

    /**
     * Always throws and never returns normally; callers depend on this to skip body parsing after
     * an error status. The status is logged at debug level.
     */
    private static void throwThetaApiException(int status, InputStream in) throws ThetaApiException {
        Log.d("ThetaApiConnector","status : " + status);
        try {
            // The error stream can be null, for example when the server sends no body, and that
            // case skips decoding. A body of the form {"error":{"code":"E1"}} with status 400
            // gives ThetaApiException(400, "E1"); any other shape gives a status-only exception.
            Map<String, Map<String, String>> errorNode = in == null ? null : (Map<String, Map<String, String>>) JSON.decode(in);
            if (errorNode != null && errorNode.get(BODY_FIELD_ERROR) != null) {
                String code = errorNode.get(BODY_FIELD_ERROR).get(BODY_FIELD_CODE);
                throw new ThetaApiException(status, code);
            } else {
                throw new ThetaApiException(status);
            }
        } catch (JSONException e) {
        	// A body that is not valid JSON, or that cannot be read, still ends in a status-only
        	// ThetaApiException, so the caller always sees the HTTP status.
        	throw new ThetaApiException(status);
        } catch (IOException e) {
            throw new ThetaApiException(status);
        }
    }

    /**
     * set UA(User Agent) value.
     *
     * @param urlCon
     * @throws ThetaApiException
     */
    private static void setUserAgent(HttpsURLConnection urlCon) throws ThetaApiException {
        // Reads versionName from the app's own package info on every call. The header becomes
        // "THETA for Android " followed by that name, or the text "null" if versionName is unset.
        try {
            ThetaApplication application = ThetaApplication.getInstance();
            // NameNotFoundException should only arise if the app's own package cannot be found; it
            // is wrapped so that callers deal with a single exception type.
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            String version = pInfo.versionName;
            urlCon.setRequestProperty(HEADER_USER_AGENT, HEADERVALUE_USER_AGENT + version);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ThetaApiException(e);
        }
    }

    /**
     * check the Host in development environment and decide whether to set up a dedicated TLS context for the connection.
     *
     * @return is true if a dedicated TLS context is set up for the connection.
     */
    private static boolean willIgnoreValidateCertification() throws ThetaApiException {
        // The list was built at class load from the same server_apihost resource, so this returns
        // true whenever that resource still resolves to the value read then.
        return API_HOST_INTEGRATION.contains(ThetaApplication.getInstance().getString(R.string.server_apihost));
    }

    private static void ignoreValidateCertification(HttpsURLConnection httpsURLConnection)
            throws NoSuchAlgorithmException, KeyManagementException {
        // use the platform's default trust managers to check certificates
        TrustManager[] tm = null;
        KeyManager[] km = null;

        // A new TLS context is created and initialised for each connection. Passing null key and
        // trust managers to init makes the platform defaults apply, and a fresh SecureRandom
        // supplies the randomness.
        SSLContext sslcontext = SSLContext.getInstance(SECURITY_PROTOCOL);
        sslcontext.init(km, tm, new SecureRandom());

        httpsURLConnection.setSSLSocketFactory(sslcontext.getSocketFactory());

        // Sets the process-wide default hostname verifier explicitly on this connection.
        httpsURLConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }

    private static String inputStreamToString(InputStream in, String charset) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Each line is re-terminated with the platform line separator, so "\r\n" endings are
            // normalised and the result always ends with a separator when the input had at least
            // one line.
            sb.append(line).append(System.getProperty(PROPERTY_LINE_SEPARATOR));
        }
        return sb.toString();
    }

    private static Map<String, String> getJSON(String file) throws ThetaApiException {
        // The connection is created outside the try because newAPIConnection already wraps its own
        // failures. The finally block can then disconnect unconditionally, including when
        // throwThetaApiException fires.
        HttpsURLConnection urlCon = newAPIConnection(METHOD_GET, file);
        try {
            urlCon.connect();

            int status = urlCon.getResponseCode();
            if (HttpsURLConnection.HTTP_OK != status) {
                throwThetaApiException(status, urlCon.getErrorStream());
            }

            return JSON.decode(urlCon.getInputStream());
        } catch (IOException e) {
                throw new ThetaApiException(e);
        } finally {
            // The connection is never null at this point, because newAPIConnection either returns
            // one or throws before the try begins.
            urlCon.disconnect();
        }
    }

    private static HttpsURLConnection newAPIConnection(String method, String file) throws ThetaApiException {
        // Convenience overload for requests that need no extra headers; EMPTY_HEADERS is an
        // immutable empty map.
        return newAPIConnection(method, file, EMPTY_HEADERS);
    }

    private static HttpsURLConnection newAPIConnection(String method, String file, Map<String, String> headers) throws ThetaApiException {
        try {
            ThetaApplication application = ThetaApplication.getInstance();
            URL url = new URL(URI_API_SCHEME, application.getString(R.string.server_apihost), file);
            HttpsURLConnection urlCon = httpConnect(method, headers, url);
            // The Host header is set after httpConnect, so it overrides any Host entry in the
            // headers map.
            urlCon.setRequestProperty(HEADER_HOST, url.getHost());
            return urlCon;
          } catch (MalformedURLException e) {
                throw new ThetaApiException(e);
          } catch (IOException e) {
                throw new ThetaApiException(e);
          } catch (NoSuchAlgorithmException e) {
                throw new ThetaApiException(e);
          } catch (KeyManagementException e) {
                throw new ThetaApiException(e);
          }
    }

}
