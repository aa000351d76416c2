/*
 * Wraps a camera's HTTP command API in one process-wide controller. getInstance stores the Android
 * Context and, while no session is open, checks the reported model, opens a session and sends the
 * current date and time zone. Each command method builds a CommandsRequestBody from a command name
 * and its parameters, then sends it through one of the private get/post helpers to ThetaConnector.
 * The static sessionId is shared by every method, and the helpers clear it on an invalid-session
 * status or any ThetaIOException, so the next getInstance call opens a new session. Status 1006
 * failures, and 1007 from the typed post, are rethrown with the camera's current error names
 * attached.
 */
package cn.galvitro.lib;

import android.content.Context;

import cn.galvitro.lib.event.StateUpdateChecker;
import cn.galvitro.lib.event.StateUpdateListener;
import cn.galvitro.lib.eventlistener.DataReceivingListener;
import cn.galvitro.lib.eventlistener.PreviewEventListener;
import cn.galvitro.lib.http.ThetaConnector;
import cn.galvitro.lib.http.entity.CaptureResponseBody;
import cn.galvitro.lib.http.entity.CommandsRequestBody;
import cn.galvitro.lib.http.entity.FileUriParameters;
import cn.galvitro.lib.http.entity.GetImageParameters;
import cn.galvitro.lib.http.entity.GetOptionsParameters;
import cn.galvitro.lib.http.entity.GetOptionsResponseBody;
import cn.galvitro.lib.http.entity.GetVideoParameters;
import cn.galvitro.lib.http.entity.InfoResponseBody;
import cn.galvitro.lib.http.entity.ListAllParameters;
import cn.galvitro.lib.http.entity.ListAllResponseBody;
import cn.galvitro.lib.http.entity.MetadataResponseBody;
import cn.galvitro.lib.http.entity.OptionNames;
import cn.galvitro.lib.http.entity.Options;
import cn.galvitro.lib.http.entity.Parameters;
import cn.galvitro.lib.http.entity.RequestBody;
import cn.galvitro.lib.http.entity.SetOptionParameters;
import cn.galvitro.lib.http.entity.StartCaptureParameters;
import cn.galvitro.lib.http.entity.StartSessionParameters;
import cn.galvitro.lib.http.entity.StartSessionResponseBody;
import cn.galvitro.lib.http.entity.StateResponseBody;
import cn.galvitro.lib.http.entity.StatusRequestBody;
import cn.galvitro.lib.http.entity.StatusResponseBody;
import cn.galvitro.lib.service.PreviewEventListeningService;

import java.net.HttpURLConnection;
import java.util.Date;

public class ThetaController {

    public static final String THETA_SSID_PREFIX = "THETA";
    public static final String OSC_SSID_POSTFIX = ".OSC";
    public static final String THETA_MODEL_NAME = "RICOH THETA S";
    public static final String THETA_SC_MODEL_NAME = "RICOH THETA SC";
    private static final String OSC_INFO = "/osc/info";
    public static final String OSC_STATE = "/osc/state";
    public static final String OSC_CHECK_FOR_UPDATE = "/osc/checkForUpdates";
    private static final String CAMERA_STOP_SELF_TIMER = "camera._stopSelfTimer";
    public static final String COMMANDS_EXECUTE = "/osc/commands/execute";
    private static final String COMMANDS_STATUS = "/osc/commands/status";
    private static final String CAMERA_START_SESSION = "camera.startSession";
    private static final String CAMERA_CLOSE_SESSION = "camera.closeSession";
    private static final String CAMERA_SET_OPTIONS = "camera.setOptions";
    private static final String CAMERA_GET_OPTIONS = "camera.getOptions";
    private static final String CAMERA_TAKE_PICTURE = "camera.takePicture";
    private static final String CAMERA_START_CAPTURE = "camera._startCapture";
    private static final String CAMERA_STOP_CAPTURE = "camera._stopCapture";
    private static final String CAMERA_GET_LIVEPREVIEW = "camera._getLivePreview";
    private static final String CAMERA_SET_MY_SETTING = "camera._setMySetting";
    private static final String CAMERA_GET_MY_SETTING = "camera._getMySetting";
    private static final String CAMERA_LIST_ALL = "camera._listAll";
    private static final String CAMERA_GET_IMAGE = "camera.getImage";
    private static final String CAMERA_GET_VIDEO = "camera._getVideo";
    private static final String CAMERA_GET_METADATA = "camera.getMetadata";
    private static final String CAMERA_DELETE = "camera.delete";
    private static final String CAMERA_FINISH_WLAN = "camera._finishWlan";
    /**
     * Compared with the state's captureStatus in getInstance to decide whether a setOptions
     * failure still leaves the session open.
     */
    private static final String CAPTURE_STATUS_SHOOTING = "shooting";
    private static final String BRACKET_MODE = "bracket";
    private static final String COMPOSITE_MODE = "composite";
    private static final String INTERVAL_MODE = "interval";

    /**
     * Overwritten on every getInstance call, so all later requests, including those from the
     * static helpers, use the Context passed last.
     */
    private static Context context;
    /**
     * Null means no open session; getInstance only does network work while it is null, and the
     * helpers reset it to null when a request shows the session is gone.
     */
    private static String sessionId = null;
    /**
     * Created eagerly; getInstance hands back this same object whether or not it had to open a
     * session.
     */
    private static final ThetaController instance = new ThetaController();

    /**
     * Does nothing beyond storing the context when a session is already open, so repeated calls
     * are cheap and make no network request.
     */
    public static ThetaController getInstance(Context context)
            throws ThetaException, ThetaIOException {
        ThetaController.context = context;
        if (sessionId == null) {
            String model;
            try {
                InfoResponseBody info = instance.getInfo();
                model = info.getModel();
                // Rejects a null model or any model other than the two accepted names before a
                // session is opened, so sessionId stays null.
                if (model == null || !(model.equals(THETA_MODEL_NAME) || model.equals(THETA_SC_MODEL_NAME))) {
                    throw new ThetaIOException("Different model name. [" + model + "]");
                }
                instance.startSession();
            } catch (ThetaException e) {
                // Both catch blocks reset sessionId so that a failed attempt leaves no stale id
                // behind and the next getInstance call retries from the start.
                sessionId = null;
                throw e;
            } catch (ThetaIOException e) {
                sessionId = null;
                throw e;
            }

            try {
                // Runs only after startSession has set sessionId, because setOptions sends that
                // id.
                instance.setOptions(new Options().setDateTimeZone(new Date()));
            } catch (ThetaException e) {
                // A failure while the camera is shooting keeps the session
                StateResponseBody stateResponseBody = instance.getState();
                // If getState itself throws here, that exception propagates instead of the
                // original setOptions failure.
                if (!stateResponseBody.getState().getCaptureStatus().equals(CAPTURE_STATUS_SHOOTING)){
                    sessionId = null;
                    throw e;
                }
            } catch (ThetaIOException e) {
                sessionId = null;
                throw e;
            }
        }
        return instance;
    }

    /**
     * The returned session id replaces the static field, so every later command in any caller uses
     * the new session.
     */
    public void startSession() throws ThetaException, ThetaIOException {
        StartSessionParameters ssp = new StartSessionParameters();
        ssp.setTimeout(0);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_START_SESSION, ssp);
        StartSessionResponseBody ssr = post(context, COMMANDS_EXECUTE, body, StartSessionResponseBody.class);
        sessionId = ssr.getResults().getSessionId();
    }

    public void setOptions(Options options) throws ThetaException, ThetaIOException{
        SetOptionParameters params = new SetOptionParameters();
        params.setSessionId(sessionId);
        params.setOptions(options);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_SET_OPTIONS, params);
        post(context, COMMANDS_EXECUTE, body);
    }

    public Options getOptions(OptionNames optionNames) throws ThetaException, ThetaIOException {
        GetOptionsParameters params = new GetOptionsParameters();
        params.setSessionId(sessionId);
        params.setOptionNames(optionNames);

        CommandsRequestBody body = new CommandsRequestBody(CAMERA_GET_OPTIONS, params);
        GetOptionsResponseBody getOptionsResponseBody = post(context, COMMANDS_EXECUTE, body, GetOptionsResponseBody.class);
        return getOptionsResponseBody.getResults().getOptions();
    }

    /**
     * After the command is accepted, checkErrorOnShooting makes one more state request and may
     * turn the returned command id into a ThetaException.
     */
    public String takePicture() throws ThetaException, ThetaIOException {
        Parameters parameters = new Parameters();
        parameters.setSessionId(sessionId);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_TAKE_PICTURE, parameters);
        String response =  post(context, COMMANDS_EXECUTE, body, CaptureResponseBody.class).getId();
        return checkErrorOnShooting(context, response);
    }

    /**
     * Unlike the capture commands, no session id is put into the parameters.
     */
    public void stopSelfTimer() throws ThetaException, ThetaIOException {
        Parameters parameters = new Parameters();
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_STOP_SELF_TIMER, parameters);
        post(context, COMMANDS_EXECUTE, body);
    }

    /**
     * Sends no mode; the two variants below differ only by setting the composite or bracket mode
     * on the same command.
     */
    public String startCapture() throws ThetaException, ThetaIOException {
        Parameters parameters = new Parameters();
        parameters.setSessionId(sessionId);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_START_CAPTURE, parameters);
        String response = post(context, COMMANDS_EXECUTE, body, CaptureResponseBody.class).getId();
        return checkErrorOnShooting(context, response);
    }

    public String startCaptureForComposite() throws ThetaException, ThetaIOException {
        StartCaptureParameters parameters = new StartCaptureParameters();
        parameters.setSessionId(sessionId);
        parameters.setMode(COMPOSITE_MODE);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_START_CAPTURE, parameters);
        String response = post(context, COMMANDS_EXECUTE, body, CaptureResponseBody.class).getId();
        return checkErrorOnShooting(context, response);
    }

    public String startCaptureForBracket() throws ThetaException, ThetaIOException {
        StartCaptureParameters parameters = new StartCaptureParameters();
        parameters.setSessionId(sessionId);
        parameters.setMode(BRACKET_MODE);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_START_CAPTURE, parameters);
        String response = post(context, COMMANDS_EXECUTE, body, CaptureResponseBody.class).getId();
        return checkErrorOnShooting(context, response);
    }

    public void stopCapture() throws ThetaException, ThetaIOException {
        Parameters parameters = new Parameters();
        parameters.setSessionId(sessionId);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_STOP_CAPTURE, parameters);
        post(context, COMMANDS_EXECUTE, body);
    }

    /**
     * Sends a POST with a null body to the state endpoint; unlike getCameraErrors it goes through
     * post, so failures here can clear sessionId.
     */
    public StateResponseBody getState() throws ThetaException, ThetaIOException {
        return post(context, OSC_STATE, null, StateResponseBody.class);
    }

    /**
     * Returns the open connection from ThetaConnector without reading or closing it; the caller
     * handles the stream.
     */
    public HttpURLConnection getLivePreview() throws ThetaException, ThetaIOException {
        Parameters parameters = new Parameters();
        parameters.setSessionId(sessionId);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_GET_LIVEPREVIEW, parameters);
        return ThetaConnector.initLivePreviewConnection(context, COMMANDS_EXECUTE, body);
    }

    public void setPreviewEventListener(PreviewEventListener eventListener) throws ThetaException {
        PreviewEventListeningService.setEventListener(eventListener);
    }

    /**
     * Same shape as setOptions, but sends the my-setting command name with the same parameter
     * type.
     */
    public void setMySetting(Options options) throws ThetaException, ThetaIOException{
        SetOptionParameters params = new SetOptionParameters();
        params.setSessionId(sessionId);
        params.setOptions(options);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_SET_MY_SETTING, params);
        post(context, COMMANDS_EXECUTE, body);
    }

    public Options getMySetting(OptionNames optionNames) throws ThetaException, ThetaIOException {
        GetOptionsParameters params = new GetOptionsParameters();
        params.setSessionId(sessionId);
        params.setOptionNames(optionNames);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_GET_MY_SETTING, params);
        GetOptionsResponseBody getOptionsResponseBody = post(context, COMMANDS_EXECUTE, body, GetOptionsResponseBody.class);
        return getOptionsResponseBody.getResults().getOptions();
    }

    public InfoResponseBody getInfo() throws ThetaException, ThetaIOException {
        return get(context, OSC_INFO, InfoResponseBody.class);
    }

    /**
     * The token and detail flag are passed on as given, and no session id is set for this command.
     */
    public ListAllResponseBody listAll(int entryCount, String continuationToken, boolean detail)
            throws ThetaException, ThetaIOException {

        ListAllParameters params = new ListAllParameters(entryCount);
        params.setContinuationToken(continuationToken);
        params.setDetail(detail);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_LIST_ALL, params);

        return post(context, COMMANDS_EXECUTE, body, ListAllResponseBody.class);
    }

    /**
     * The uri also serves as the transfer id, so cancelTransfer called with the same string
     * targets this download.
     */
    public void getImage(String uri, DataReceivingListener listener) throws ThetaException, ThetaIOException {
        GetImageParameters params = new GetImageParameters(uri);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_GET_IMAGE, params);
        post(context, COMMANDS_EXECUTE, body, listener, uri);
    }

    public void getVideo(String uri, DataReceivingListener listener) throws ThetaException, ThetaIOException {
        GetVideoParameters params = new GetVideoParameters(uri);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_GET_VIDEO, params);
        post(context, COMMANDS_EXECUTE, body, listener, uri);
    }

    /**
     * Matches a running getImage or getVideo transfer by the exact uri string they were started
     * with.
     */
    public void cancelTransfer(String fileUri) {
        ThetaConnector.cancelTransfer(fileUri);
    }

    /**
     * Asks for the "thumb" type and returns the whole response body as bytes through the
     * byte-array post overload.
     */
    public byte[] getImageThumbnail(String uri) throws ThetaException, ThetaIOException {
        GetImageParameters params = new GetImageParameters(uri);
        params.setType("thumb");
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_GET_IMAGE, params);
        return post(context, COMMANDS_EXECUTE, body);
    }

    public byte[] getVideoThumbnail(String uri) throws ThetaException, ThetaIOException {
        GetVideoParameters params = new GetVideoParameters(uri);
        params.setType("thumb");
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_GET_VIDEO, params);
        return post(context, COMMANDS_EXECUTE, body);
    }

    /**
     * Uses only the file uri; no session id is attached.
     */
    public MetadataResponseBody getMetadata(String uri) throws ThetaException, ThetaIOException {
        FileUriParameters params = new FileUriParameters(uri);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_GET_METADATA, params);
        return post(context, COMMANDS_EXECUTE, body, MetadataResponseBody.class);
    }

    public void delete(String uri) throws ThetaException, ThetaIOException {
        FileUriParameters params = new FileUriParameters(uri);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_DELETE, params);
        post(context, COMMANDS_EXECUTE, body);
    }

    /**
     * Sends the current session id; sessionId is not cleared here afterwards.
     */
    public void finishWlan() throws ThetaException, ThetaIOException {
        Parameters parameters = new Parameters();
        parameters.setSessionId(sessionId);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_FINISH_WLAN, parameters);
        post(context, COMMANDS_EXECUTE, body);
    }

    /**
     * Passes the stored context; stopping is static and needs no instance.
     */
    public void checkForUpdates(StateUpdateListener stateUpdateListener) throws ThetaException, ThetaIOException {
        StateUpdateChecker.start(context, stateUpdateListener);
    }

    public static void stopCheckingForUpdates() {
        StateUpdateChecker.stop();
    }

    /**
     * タイムアウトの設定をします。
     * （最低10秒、上限は設定しない）
     * @param timeout
     */
    public void setTimeout(int timeout) {
        // Values of 10000 and above are accepted. setTimeout(5000) leaves the current timeout
        // unchanged.
        if (timeout >= 10000) {
            ThetaConnector.timeout = timeout;
        }
    }

    public void setDefaultTimeout() {
        // The default is also the 10-second floor setTimeout() refers to.
        ThetaConnector.timeout = ThetaConnector.DEFAULT_TIMEOUT;
    }

    public int getTimeout() {
        return ThetaConnector.timeout;
    }

    /**
     * sessionId is cleared only after the request succeeds; on failure the helper may already have
     * cleared it (I/O error or invalid session), otherwise it stays set.
     */
    public void closeSession()
            throws ThetaIOException, ThetaException {
        Parameters parameters = new Parameters();
        parameters.setSessionId(sessionId);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_CLOSE_SESSION, parameters);
        post(context, COMMANDS_EXECUTE, body);
        sessionId = null;
    }

    /**
     * id is a command id, such as the one returned by startCapture or takePicture, and is sent to
     * the status endpoint instead of the execute endpoint.
     */
    public StatusResponseBody getStatus(String id) throws ThetaException, ThetaIOException {
        StatusRequestBody statusRequestBody = new StatusRequestBody(id);
       return post(context, COMMANDS_STATUS, statusRequestBody, StatusResponseBody.class);
    }

    /**
     * Status 1006 is rethrown with camera errors attached, which makes an extra state request; if
     * that request fails, its exception replaces the original one.
     */
    private static <T> T get(Context context, String uri, Class<T> clazz)
            throws ThetaException, ThetaIOException {
        try {
            return ThetaConnector.request(context, ThetaConnector.HTTP_METHOD_GET, uri, null, clazz);
        } catch (ThetaException e) {
            // Unlike the typed post, 1007 is not enriched on GET requests.
            if (ThetaException.STATUS_INVALID_PARAMETER_VALUE == e.getStatus()){
                throw new ThetaException(
                        e.getStatus(), e.getMessage(), getCameraErrors(ThetaController.context));
            } else if (ThetaException.STATUS_INVALID_SESSION_ID == e.getStatus()){
                sessionId = null;
                throw e;
            } else {
                throw e;
            }
        } catch (ThetaIOException e){
            // Any transport failure drops the session, since the camera may no longer hold it.
            sessionId = null;
            throw e;
        }
    }

    /**
     * Public so other classes can send typed requests and still get the same session reset and
     * error enrichment.
     */
    public static <T> T post(Context context, String uri, RequestBody body, Class<T> clazz)
            throws ThetaException, ThetaIOException {
        try {
            return ThetaConnector.request(context, ThetaConnector.HTTP_METHOD_POST, uri, body, clazz);
        } catch (ThetaException e) {
            if (ThetaException.STATUS_INVALID_PARAMETER_VALUE == e.getStatus() || ThetaException.STATUS_SERVICE_UNAVAILABLE == e.getStatus()){
                throw new ThetaException(
                        e.getStatus(), e.getMessage(), getCameraErrors(ThetaController.context));
            } else if (ThetaException.STATUS_INVALID_SESSION_ID == e.getStatus()){
                sessionId = null;
                throw e;
            } else {
                throw e;
            }
        } catch (ThetaIOException e){
            sessionId = null;
            throw e;
        }
    }

    /**
     * Streams the body to the listener instead of returning it; the error handling is the same as
     * in get.
     */
    private static void post(Context context, String uri, CommandsRequestBody body,
                             DataReceivingListener listener, String transferId)
            throws ThetaException, ThetaIOException {
        try {
            ThetaConnector.request(context, ThetaConnector.HTTP_METHOD_POST, uri, body, listener, transferId);
        } catch (ThetaException e) {
            if (ThetaException.STATUS_INVALID_PARAMETER_VALUE == e.getStatus()){
                throw new ThetaException(
                        e.getStatus(), e.getMessage(), getCameraErrors(ThetaController.context));
            } else if (ThetaException.STATUS_INVALID_SESSION_ID == e.getStatus()){
                sessionId = null;
                throw e;
            } else {
                throw e;
            }
        } catch (ThetaIOException e){
            sessionId = null;
            throw e;
        }
    }

    /**
     * Returns the raw response bytes; used for thumbnails and for commands whose reply is ignored.
     */
    private static byte[] post(Context context, String uri, CommandsRequestBody body)
            throws ThetaException, ThetaIOException {
        try {
            return ThetaConnector.request(context, ThetaConnector.HTTP_METHOD_POST, uri, body);
        } catch (ThetaException e) {
            if (ThetaException.STATUS_INVALID_PARAMETER_VALUE == e.getStatus()){
                throw new ThetaException(
                        e.getStatus(), e.getMessage(), getCameraErrors(ThetaController.context));
            } else if (ThetaException.STATUS_INVALID_SESSION_ID == e.getStatus()){
                sessionId = null;
                throw e;
            } else {
                throw e;
            }
        } catch (ThetaIOException e){
            sessionId = null;
            throw e;
        }
    }

    /**
     * May return null when the state lists no camera errors; checkErrorOnShooting checks for that.
     */
    private static String[] getCameraErrors(Context context) throws ThetaException, ThetaIOException {
        // Asked straight from the connector, so an error on this request cannot ask again.
        StateResponseBody srb = ThetaConnector.request(context, ThetaConnector.HTTP_METHOD_POST, OSC_STATE, null, StateResponseBody.class);
        return srb.getState().getCameraError();
    }

    /**
     * Scans each reported error against SHOOTING_ERROR_LIST, and the first match throws. For
     * example, errors ["HIGH_TEMPERATURE", "NO_MEMORY"] throw status 1006 with the command id as
     * the message and both names attached, while ["HIGH_TEMPERATURE"] alone returns the id
     * unchanged.
     */
    private static String checkErrorOnShooting(Context context, String response) throws ThetaException, ThetaIOException {
        String[] errors = getCameraErrors(context);
        if (errors != null) {
            for (String error : errors) {
                for (String shootingError : ThetaException.SHOOTING_ERROR_LIST) {
                    if (shootingError.equals(error)) {
                        throw new ThetaException(
                                ThetaException.STATUS_INVALID_PARAMETER_VALUE, response, errors);
                    }
                }
            }
        }
        return response;
    }
}
