/*
 * Connects a client app to the service at component ru.valvaza.capsservice.CAPSService through
 * Messengers, sends it request Bundles and passes its replies to an IServiceAPI callback. The
 * single instance built by getInstance starts an updater thread, which may install a service APK
 * bundled in assets, then start the service and connect. It also starts a binder thread, which
 * waits while the updater runs and then binds. A request made before the binding is ready goes to
 * a retry thread that polls the bound flag and sends an error response if the wait runs out. One
 * pending command can be kept in the properties file "trans.delay", read back or deleted, with
 * file access serialized on the object lock.
 */
package ru.valvaza.capsapi;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.CAPSVersionInfo;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.capsutils.constants.ERRORS;
import ru.valvaza.capsutils.filesystem.FS;
import ru.valvaza.capsutils.thread_manager.ThreadGroupEx;
import ru.valvaza.devices.DeviceAPI;
import ru.valvaza.serviceutils.IDMessages;
import ru.valvaza.serviceutils.ServiceManagement;

/*
 * Класс взаимодействия с PS
 */
public class CAPSServiceAPI {
    /**
     * Selectors for accessCommandFile; any other value makes it do nothing.
     */
    private final int ACCESS_DELETE = 0;
    private final int ACCESS_WRITE = 1;
    private final int ACCESS_READ = 2;

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * object.
     */
    private static volatile CAPSServiceAPI instance = null;
    private final Context context;
    private final String vendorID;
    private final long objID;
    /**
     * Set from replies that carry commandInfo.payment_service_unavailable, and reset to false on
     * disconnect. While true, sendRequest answers with error -106 without contacting the service.
     */
    private boolean blockPaymentService;
    private ServiceConnection serviceConnection;
    private IServiceAPI callBack;
    private final ThreadGroupEx threadGroupManager;
    private final ComponentName componentName;
    private Messenger senderMessenger;
    /**
     * Volatile because service-connection callbacks write it while retry and binder threads poll
     * it.
     */
    private volatile boolean isBoundService;
    /**
     * Only ever set to true, by clear(), so a cleared object never binds again.
     */
    private boolean isCleared;
    private final Messenger receiverMessenger;
    private final File commandFile;
    /**
     * Merged into by setDelayCommandData and returned by reference from getDelayCommandData, so
     * every caller works on this same Bundle.
     */
    private final Bundle delayCommand;
    private final DeviceAPI deviceAPI;
    private final ServiceManagement serviceResolver;
    /**
     * Starts empty and is overwritten with the app label by getClientApplicationVersion; it stays
     * empty if that lookup fails before the label is read.
     */
    private String bindName;
    private final String clientAppVersionInfo;
    private Intent intentPaymentService;
    /**
     * One id is shared by showNotification and hideNotification, so each new message replaces the
     * last one and a single cancel removes it.
     */
    private final int notificationId = 606066;
    /**
     * Thread name that isInstalling looks up to tell whether the updater thread is still running.
     */
    private final String updaterName = "PS_Updater";

    /**
     * Конструктор
     *
     * @param context  - Android context
     * @param vendorID - идентификатор производителя устройства
     * @param idObj    - уникальный идентификатор процесса/бизнес-логики
     * @param callback - callback
     */
    private CAPSServiceAPI(final Context context, final String vendorID, final long idObj, final IServiceAPI callback) {
        CAPSLog.i(CAPSServiceAPI.class, "Builder id:[" + idObj + "]");
        blockPaymentService = false;
        this.context = context;
        this.objID = idObj;
        this.vendorID = vendorID;
        callBack = callback;

        CAPSLog.setLogTag("API");
        this.deviceAPI = new DeviceAPI(context);
        serviceConnection = null;
        commandFile = new File(this.deviceAPI.getInfoDir(), "trans.delay");
        delayCommand = new Bundle();

        threadGroupManager = new ThreadGroupEx("PS_API");
        componentName = new ComponentName("ru.valvaza.capsservice", "ru.valvaza.capsservice.CAPSService");
        isBoundService = false;
        receiverMessenger = new Messenger(new ServiceHandler(getContext().getMainLooper(), this));

        // Must come before getClientApplicationVersion on the next line, which overwrites it with
        // the app label; in the other order the label would be lost.
        bindName = "";
        serviceResolver = new ServiceManagement(context);
        clientAppVersionInfo = getClientApplicationVersion();

        /* подготовка параметров запуска PS */
        try {
            // Built after clientAppVersionInfo and bindName are known, so the start and bind
            // intent carries the same identity that handShake later sends.
            intentPaymentService = new Intent().setComponent(componentName)
                    .putExtra("ru.valvaza.capsapi.idObj", objID)
                    .putExtra("ru.valvaza.capsapi.idvendor", this.vendorID)
                    .putExtra("ru.valvaza.capsapi.mainversion", this.clientAppVersionInfo)
                    .putExtra("ru.valvaza.capsapi.appName", this.bindName);
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
        }

        // The updater is started before connectToPaymentService, so the binder thread started next
        // can see it through isInstalling and wait for it.
        threadGroupManager.startNewThread(updatePaymentService(), updaterName, false);
        connectToPaymentService();
    }

    /**
     * Метод получения ссылки на объект
     *
     * @param context  - Android context
     * @param vendorID - идентификатор производителя устройства
     * @param callback - callback
     * @return ссылка на объект
     */
    static public CAPSServiceAPI getInstance(final Context context, final String vendorID, final IServiceAPI callback) {
        // Only the first call builds the object, and its objID is the current time in
        // milliseconds. Later calls ignore their arguments, including the callback; setCallBack
        // replaces the callback.
        if (instance == null) {
            synchronized (CAPSServiceAPI.class) {
                if (instance == null) {
                    instance = new CAPSServiceAPI(context, vendorID, System.currentTimeMillis(), callback);
                }
            }
        }
        return instance;
    }

    /**
     * Says goodbye only while bound. unbindService throws if this connection was never bound, so
     * that error is caught and logged. Resetting instance lets getInstance build a new object, and
     * isCleared keeps a binder thread still waiting from binding this one.
     */
    public synchronized void clear() {
        isCleared = true;
        CAPSLog.i(CAPSServiceAPI.class, "Is bound payment service:[" + isBoundService + "], id:[" + this.objID + "]");
        if (isBoundService) {
            goodBye();
        }

        CAPSLog.i(CAPSServiceAPI.class, "Call UnBind service id:[" + this.objID + "]");
        try {
            getContext().unbindService(getServiceConnection());
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "UnBind exception:" + exception.getMessage());
        }
        instance = null;
    }

    /**
     * Геттер application context
     *
     * @return application context
     */
    Context getContext() {
        return context;
    }

    private void updateBlockPaymentService(final boolean value) {
        CAPSLog.i(CAPSServiceAPI.class, "value:" + value);
        blockPaymentService = value;
    }

    private void updateStatusPaymentService(final Bundle response) {
        // A null reply or one without the key leaves the block flag as it was.
        if (response == null) {
            return;
        }

        if (response.containsKey("commandInfo.payment_service_unavailable")) {
            updateBlockPaymentService(response.getBoolean("commandInfo.payment_service_unavailable"));
        }
    }

    /**
     * Echoes the request's operation type and oldstyle value so the callback can match the error
     * to its request. Missing keys give the Bundle defaults (null and 0), and any exception, such
     * as a null callback, is only logged.
     */
    private void sendErrorResponse(final Bundle request, final int errorCode) {
        try {
            final Bundle response = new Bundle();
            response.putString("operationResult.OperType", request.getString("operationData.type"));
            response.putInt("operationData.oldstyle", request.getInt("operationData.oldstyle"));
            response.putInt("operationResult.ErrCode", errorCode);
            callBack.processResponse(response);
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
        }
    }

    /**
     * Метод отправки запроса на PS
     *
     * @param request - параметры запроса
     * @return код выполнения
     */
    int sendRequest(Bundle request) {
        // Returns 0 when the request is sent, deferred or rejected; a rejection or a failed retry
        // is reported only through the callback. Only a failed Messenger send returns -1.
        if (blockPaymentService) {
            CAPSLog.i(CAPSServiceAPI.class, "Service block");
            sendErrorResponse(request, -106);
            return 0;
        }

        // Not bound yet: a binder thread is requested and the request is handed to a retry thread,
        // so the caller gets 0 at once.
        if (!isBoundService) {
            connectToPaymentService();
            repeatRequest(request);
            return 0;
        }

        // These keys are written into the caller's own Bundle, so the caller sees them after the
        // call.
        request.putString("operationData.apiVendor", vendorID);
        request.putLong("operationData.idObj", objID);

        Message message = new Message();
        message.what = IDMessages.MSG_COMMAND;
        message.setData(request);
        return sendCommand(message);
    }

    /**
     * Logs one line summarizing a reply. Successful results list the transaction fields and
     * failures list the error description. Exceptions are caught so logging can never stop
     * delivery to the callback.
     */
    private void viewReceiveData(final int responseType, final Bundle response) {
        try {
            if (response == null) {
                CAPSLog.i(CAPSServiceAPI.class, "Message:[" + responseType + "], data null");
                return;
            }

            StringBuilder message = new StringBuilder();
            message.append("Message type [");

            if (responseType == IDMessages.MSG_RESULT_COMMAND) {
                message.append("MSG_RESULT_COMMAND], command:[");
                message.append(response.getString("operationResult.OperType"));
                message.append("], errCode:[");
                message.append(response.getInt("operationResult.ErrCode"));

                if (response.getInt("operationResult.ErrCode") == 0) {
                    message.append("], transactionType:[");
                    message.append(response.getString("operationResult.transactionOperType"));

                    message.append("], operationStatus:[");
                    message.append(response.getString("operationResult.operStatus"));

                    message.append("], amount:[");
                    message.append(response.getString("operationResult.AMNT"));

                    message.append("], currency:[");
                    message.append(response.getString("operationResult.Curr"));

                    message.append("], RRN:[");
                    message.append(response.getString("operationResult.RRN"));

                    message.append("], rcHost:[");
                    message.append(response.getString("operationResult.RcHost"));

                    message.append("], receiptNumber:[");
                    message.append(response.getString("operationResult.RcptNum"));

                    message.append("], receiptNumberFull:[");
                    message.append(response.getString("operationResult.RcptNumFull"));

                    message.append("], reportNumber:[");
                    message.append(response.getString("operationResult.ReportNum"));
                } else {
                    message.append("], errorDescription:[");
                    message.append(ERRORS.getDescription(response.getInt("operationResult.ErrCode")));
                }
            } else if (responseType == IDMessages.MSG_UICAPS) {
                message.append("MSG_UICAPS], num:[]");
            } else if (responseType == IDMessages.MSG_STANDALONE) {
                message.append("MSG_STANDALONE");
            } else {
                message.append("Unknown message, id:[");
                message.append(responseType);
            }

            // Closes the last bracket opened, giving for example "Message type [MSG_STANDALONE]".
            message.append(']');

            CAPSLog.i(CAPSServiceAPI.class, message.toString());
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
        }
    }

    /**
     * Метод обработки сообщений от CAPS-сервиса
     *
     * @param inbox - параметры ответа от сервиса
     */
    void receiveMessage(final Message inbox) {
        viewReceiveData(inbox.what, inbox.getData());

        // The block flag is updated before the callback runs, so a request sent from inside
        // processResponse already sees the new state.
        if (inbox.what == IDMessages.MSG_RESULT_COMMAND) {
            updateStatusPaymentService(inbox.getData());
            callBack.processResponse(inbox.getData());
        } else if (inbox.what == IDMessages.MSG_UICAPS) {
            callBack.uiDisplay(inbox.getData());
        } else if (inbox.what == IDMessages.MSG_STANDALONE) {
            callBack.standaloneMode();
        } else {
            CAPSLog.e(CAPSServiceAPI.class, "Unknown message:" + inbox.what);
        }
    }

    public void setCallBack(final IServiceAPI callback) {
        callBack = callback;
    }

    /**
     * Fills output from the pending-command file if it exists, and expects an empty Bundle. If
     * output is still empty after the read, because the type was missing or reading failed, the
     * file is logged line by line and deleted on another thread.
     */
    protected void getPendingCommand(final Bundle output) {
        try {
            if (!commandFile.exists()) {
                return;
            }

            CAPSLog.i(CAPSServiceAPI.class, "Detect pending command");
            accessCommandFile(output, ACCESS_READ);

            if (output.isEmpty()) {
                printCommandFile();
            }
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
        }
    }

    protected void savePendingCommand(final Bundle input) {
        // Only a Bundle with an operation type is stored.
        if (!input.containsKey("operationData.type")) {
            CAPSLog.e(CAPSServiceAPI.class, "Key command not found");
            return;
        }

        // Only one pending command is kept; a second save is refused until deletePendingCommand
        // removes the first.
        if (commandFile.exists()) {
            CAPSLog.e(CAPSServiceAPI.class, "Delay file already exist");
            return;
        }

        accessCommandFile(input, ACCESS_WRITE);
    }

    protected void deletePendingCommand() {
        accessCommandFile(null, ACCESS_DELETE);
    }

    protected void setDelayCommandData(final Bundle data) {
        // Existing data is only logged. putAll overwrites keys that appear in the new data and
        // keeps the others.
        if (!delayCommand.isEmpty()) {
            CAPSLog.i(CAPSServiceAPI.class, "Delay data already exist, command:[" + delayCommand.getString("operationData.type") + "]");
        }

        delayCommand.putAll(data);
    }

    protected Bundle getDelayCommandData() {
        return delayCommand;
    }

    /**
     * Synchronized so reads, writes and deletes of the file never interleave. It shares the object
     * lock with clear(), connectToPaymentService() and the binder's bind step.
     */
    private synchronized void accessCommandFile(final Bundle parameters, final int accessType) {
        if (accessType == ACCESS_DELETE) {
            deleteCommandFile();
        } else if (accessType == ACCESS_READ) {
            readCommandFile(parameters);
        } else if (accessType == ACCESS_WRITE) {
            writeCommandFile(parameters);
        }
    }

    private void deleteCommandFile() {
        // A missing file means nothing to do; a failed delete is only logged.
        if (commandFile.exists()) {
            if (!commandFile.delete()) {
                CAPSLog.e(CAPSServiceAPI.class, "Error delete file pending command");
            }
        }
    }

    @SuppressWarnings("all")
    private void writeCommandFile(final Bundle parameters) {
        // FileOutputStream truncates any earlier content. Only the listed keys are stored, and
        // oldstyle is stored as text, defaulting to "0".
        try (OutputStream outputStream = new FileOutputStream(commandFile)) {
            final Properties properties = new Properties();
            properties.put("operationData.type", parameters.getString("operationData.type"));

            if (parameters.containsKey("operationData.amount")) {
                properties.put("operationData.amount", parameters.getString("operationData.amount"));
            }

            if (parameters.containsKey("operationData.currency")) {
                properties.put("operationData.currency", parameters.getString("operationData.currency"));
            }

            if (parameters.containsKey("operationData.rrn")) {
                properties.put("operationData.rrn", parameters.getString("operationData.rrn"));
            }

            if (parameters.containsKey("operationData.receipt")) {
                properties.put("operationData.receipt", parameters.getString("operationData.receipt"));
            }

            if (parameters.containsKey("operationData.fiscal")) {
                properties.put("operationData.fiscal", parameters.getString("operationData.fiscal"));
            }

            properties.put("operationData.oldstyle", String.valueOf(parameters.getInt("operationData.oldstyle", 0)));
            properties.store(outputStream, "Delay[" + parameters.getString("operationData.type") + "]");
        } catch (IOException exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Error:" + exception.getMessage());
        }
    }

    @SuppressWarnings("all")
    private void readCommandFile(final Bundle parameters) {
        try (InputStreamReader stream = new InputStreamReader(new FileInputStream(commandFile), StandardCharsets.UTF_8)) {
            final Properties properties = new Properties();
            properties.load(stream);

            // A missing or empty type leaves parameters untouched, which getPendingCommand takes
            // as an unreadable file.
            if (properties.getProperty("operationData.type", "").isEmpty()) {
                CAPSLog.e(CAPSServiceAPI.class, "Bad command name:[" + properties.getProperty("operationData.type") + "]");
                return;
            }

            parameters.putString("operationData.type", properties.getProperty("operationData.type"));
            // Absent optional fields become "" except fiscal, which stays null. A non-numeric
            // oldstyle throws NumberFormatException, which is not caught here but in
            // getPendingCommand's handler.
            parameters.putString("operationData.amount", properties.getProperty("operationData.amount", ""));
            parameters.putString("operationData.currency", properties.getProperty("operationData.currency", ""));
            parameters.putString("operationData.rrn", properties.getProperty("operationData.rrn", ""));
            parameters.putString("operationData.receipt", properties.getProperty("operationData.receipt", ""));
            parameters.putString("operationData.fiscal", properties.getProperty("operationData.fiscal"));
            parameters.putInt("operationData.oldstyle", Integer.parseInt(properties.getProperty("operationData.oldstyle", "0")));
        } catch (IOException exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Read file:[" + commandFile.getPath() + "], exception:" + exception.getMessage());
        }
    }

    /**
     * Runs on its own thread: it logs the file size and each line numbered from 1, then deletes
     * the file even if reading failed. A bad command therefore is not found again by the next
     * getPendingCommand.
     */
    private void printCommandFile() {
        Runnable runnable = () -> {
            try {
                CAPSLog.i(CAPSServiceAPI.class, "Command file size:" + commandFile.length());

                try (BufferedReader stream = new BufferedReader(new FileReader(commandFile))) {
                    String textLine = stream.readLine();
                    int num = 1;

                    while (textLine != null) {
                        CAPSLog.i(CAPSServiceAPI.class, "Line(" + num + "): [" + textLine + "]");
                        textLine = stream.readLine();
                        ++num;
                    }
                } catch (IOException exception) {
                    CAPSLog.e(CAPSServiceAPI.class, "Read file:[" + commandFile.getPath() + "], exception:" + exception.getMessage());
                }

                deleteCommandFile();
            } catch (Exception exception) {
                CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
            }
        };

        threadGroupManager.startNewThread(runnable, "printCommandFile");
    }

    /**
     * After a 100 ms start delay, waits for the binding. While the updater runs it sleeps 100 ms
     * without counting. Otherwise it counts up to 500 sleeps of 10 ms, about 5 s, and logs every
     * tenth, e.g. "Wait binding:100(ms)" at i=10.
     */
    private void repeatRequest(Bundle request) {
        Runnable runnable = () -> {
            Sleep.set(100);

            int i = 0;
            while (!isBoundService) {
                if (isInstalling()) {
                    Sleep.set(100);
                    continue;
                }

                // The test uses the value before the increment: at i=500 it breaks with i=501,
                // after 500 sleeps, so the log below shows "i:501".
                if (i++ >= 500) {
                    break;
                }
                Sleep.set(10);

                if (i % 10 == 0) {
                    CAPSLog.i(CAPSServiceAPI.class, "Wait binding:" + i * 10 + "(ms)");
                }
            }

            CAPSLog.i(CAPSServiceAPI.class, "i:" + i + ", isBound:" + isBoundService);

            if (isBoundService) {
                CAPSLog.i(CAPSServiceAPI.class, "Call repeat request");
                // Goes back through sendRequest, so the block flag is checked again before
                // sending.
                sendRequest(request);
            } else {
                CAPSLog.i(CAPSServiceAPI.class, "Service not bound, return error");
                // Error -108 tells the callback the request was dropped because no binding came in
                // time.
                sendErrorResponse(request, -108);
            }
        };

        threadGroupManager.startNewThread(runnable, "repeatRequest");
    }

    /**
     * senderMessenger is null before the first connection and after a disconnect. The resulting
     * exception, like a failed remote send, is caught and turned into -1.
     */
    private int sendCommand(final Message message) {
        int returnValue = 0;

        try {
            senderMessenger.send(message);
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
            returnValue = -1;
        }

        return returnValue;
    }

    /**
     * replyTo points the service at receiverMessenger, the only route by which replies reach
     * receiveMessage. The identity sent matches the intent extras.
     */
    private void handShake() {
        final Bundle handShakeData = new Bundle();
        handShakeData.putString("ru.valvaza.capsapi.idvendor", vendorID);
        handShakeData.putLong("ru.valvaza.capsapi.idObj", objID);
        handShakeData.putString("ru.valvaza.capsapi.mainversion", clientAppVersionInfo);
        handShakeData.putString("ru.valvaza.capsapi.appName", bindName);

        CAPSLog.i(CAPSServiceAPI.class, "Send hello id:[" + objID + "]");
        final Message message = new Message();
        message.what = IDMessages.MSG_HELLO;
        message.replyTo = receiverMessenger;
        message.setData(handShakeData);

        if (sendCommand(message) == -1) {
            CAPSLog.e(CAPSServiceAPI.class, "Error send hello id:[" + objID + "]");
        }
    }

    /**
     * Carries no replyTo and no vendor id, and ignores the send result, since this runs only while
     * the instance is being cleared.
     */
    private void goodBye() {
        if (!isBoundService) {
            return;
        }

        Bundle handShakeData = new Bundle();
        handShakeData.putLong("ru.valvaza.capsapi.idObj", objID);
        handShakeData.putString("ru.valvaza.capsapi.mainversion", clientAppVersionInfo);
        handShakeData.putString("ru.valvaza.capsapi.appName", bindName);

        final Message message = new Message();
        message.what = IDMessages.MSG_GOODBYE;
        message.setData(handShakeData);
        sendCommand(message);
    }

    /**
     * Builds "label-versionName(versionCode)", e.g. label "Shop", version "1.2", code 7 give
     * "Shop-1.2(7)". Any failure gives "", though bindName keeps the label if it was already read.
     */
    private String getClientApplicationVersion() {
        String caption;

        try {
            final PackageInfo packageInfo = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            bindName = getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString();
            caption = bindName + "-" + packageInfo.versionName + "(" + packageInfo.versionCode + ")";
            CAPSLog.i(CAPSServiceAPI.class, "client -> [" + caption + "], id:[" + objID + "]");
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
            caption = "";
        }

        return caption;
    }

    /**
     * Read is set for all users (ownerOnly false), for the device's installer; write and execute
     * only for this app, so no other app can change the package before it is installed. A failure
     * is logged, and the update continues.
     */
    private void modifyFilePermission(final File fileName) {
        if (!fileName.setReadable(true, false)) {
            CAPSLog.e(CAPSServiceAPI.class, "Error set readable:" + fileName.getPath());
        }

        if (!fileName.setWritable(true, true)) {
            CAPSLog.e(CAPSServiceAPI.class, "Error set writable:" + fileName.getPath());
        }

        if (!fileName.setExecutable(true, true)) {
            CAPSLog.e(CAPSServiceAPI.class, "Error set executable:" + fileName.getPath());
        }
    }

    /**
     * Deletes the pending command only when the service package is not installed yet, so a fresh
     * install starts without one. When the package is already installed, the file is kept. Called
     * just before installApplication.
     */
    private void clearOldData() {
        try {
            if (isInstalled()) {
                return;
            }

            deletePendingCommand();
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
        }
    }

    /**
     * Created once and reused, because unbindService in clear() must receive the same
     * ServiceConnection object that bindService registered.
     */
    private ServiceConnection getServiceConnection() {
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {

                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    CAPSLog.i(CAPSServiceAPI.class, "componentName:" + componentName.getClassName());

                    senderMessenger = new Messenger(iBinder);
                    // The hello carries replyTo; the service has no way to answer this client
                    // before it, so it is sent before isBoundService lets requests through.
                    handShake();
                    isBoundService = true;
                }

                // Clears the bound state and the messenger, so later sends take the retry path or
                // fail with -1. The block flag is reset, so a restarted service starts unblocked.
                public void onServiceDisconnected(ComponentName componentName) {
                    CAPSLog.i(CAPSServiceAPI.class, "id:[" + objID + "]");
                    updateBlockPaymentService(false);
                    isBoundService = false;
                    senderMessenger = null;
                }
            };
        }

        return serviceConnection;
    }

    /**
     * Returns the first root asset whose name contains "capsservice_" and ends in ".apk". It
     * returns "" when there is none or the list is null, and "error" if listing throws.
     */
    private String getApkFileName() {
        String caption;

        try {
            String[] list = getContext().getAssets().list("");

            if (list == null) {
                return "";
            }

            caption = "";
            for (String assetName : list) {
                if (assetName.contains("capsservice_") && assetName.endsWith(".apk")) {
                    caption = assetName;
                    break;
                }
            }
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
            caption = "error";
        }

        return caption;
    }

    /**
     * Each failed step shows a numbered "Installing:-N" notification and ends the thread. If no
     * APK asset is bundled, the install steps are skipped and the thread only starts and connects
     * the service. A version check that fails deletes the copy and returns without starting,
     * leaving that to the binder thread.
     */
    private Runnable updatePaymentService() {
        return () -> {
            try {
                // Removes a notification left by an earlier failed run before this one starts.
                hideNotification();

                if (!deviceAPI.checkPermissions()) {
                    showNotification("Installing:-1", "Permission denied");
                    CAPSLog.e(CAPSServiceAPI.class, "Permission denied");
                    return;
                }

                final CAPSVersionInfo capsVersion = new CAPSVersionInfo(getContext().getAssets());
                CAPSLog.i(CAPSServiceAPI.class, "PaymentServiceAPI:" + capsVersion.getCAPSApiVersion() + ", UtilsVer:" + capsVersion.getCAPSUtilsVersion());

                if (!deviceAPI.initAPI()) {
                    showNotification("Installing:-2", "Error init vendor API");
                    CAPSLog.e(CAPSServiceAPI.class, "Error init vendor API");
                    return;
                }

                if (!FS.createDir(deviceAPI.getUpdateDir())) {
                    showNotification("Installing:-3", "Error create upd dir");
                    CAPSLog.e(CAPSServiceAPI.class, "Error create update dir:[" + deviceAPI.getUpdateDir() + "]");
                    return;
                }

                final String apkName = getApkFileName();
                // A non-empty name such as "error" still goes to the copy step, which then reports
                // -4 when no such asset exists.
                if (!apkName.isEmpty()) {
                    final File outputFile = new File(deviceAPI.getUpdateDir(), apkName);

                    if (!FS.copyAssetsFile(getContext(), outputFile.getName(), outputFile)) {
                        showNotification("Installing:-4", "Error copy apk");
                        CAPSLog.e(CAPSServiceAPI.class, "Error copy apk: assetFileName [" + outputFile.getName() + "], outPath [" + outputFile.getPath() + "]");
                        return;
                    }

                    modifyFilePermission(outputFile);

                    // The copy is checked before old data is cleared or anything is installed.
                    if (!deviceAPI.verifyCAPSVersion(outputFile)) {
                        CAPSLog.i(CAPSServiceAPI.class, "Exit update");

                        if (!outputFile.delete()) {
                            CAPSLog.e(CAPSServiceAPI.class, "Error delete file:" + outputFile.getPath());
                        }

                        return;
                    }

                    clearOldData();
                    if (!deviceAPI.installApplication(outputFile)) {
                        showNotification("Installing:-5", "Hw_Install error");
                        CAPSLog.e(CAPSServiceAPI.class, "Install error");
                        return;
                    }
                }

                if (!startPaymentService(intentPaymentService)) {
                    showNotification("Installing:-6", "Start error");
                    return;
                }

                connectToPaymentService();
            } catch (Exception exception) {
                CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
            }
        };
    }

    /**
     * Synchronized with clear() and file access. Each call made while unbound starts another
     * binder thread.
     */
    private synchronized void connectToPaymentService() {
        if (isBoundService) {
            return;
        }

        threadGroupManager.startNewThread(bindPaymentService(), "PS_Binder", false);
    }

    private Runnable bindPaymentService() {
        return () -> {
            try {
                // Polls every 300 ms while the updater thread runs, so binding waits for any
                // install in progress.
                while (isInstalling()) {
                    Sleep.set(300);
                }

                if (!isInstalled()) {
                    CAPSLog.e(CAPSServiceAPI.class, "Payment service not installed [" + objID + "]");
                    return;
                }

                if (!startPaymentService(intentPaymentService)) {
                    CAPSLog.e(CAPSServiceAPI.class, "Error start payment service [" + objID + "]");
                    return;
                }

                final boolean status;
                // clear() takes the same lock, so no bind can follow it and stay unbound.
                synchronized (CAPSServiceAPI.this) {
                    if (isCleared) {
                        CAPSLog.i(CAPSServiceAPI.class, "[" + objID + "] cleared, no binding");
                        return;
                    }
                    CAPSLog.i(CAPSServiceAPI.class, "[" + objID + "] binding...");
                    // Flags 0 means no BIND_AUTO_CREATE, so the binding depends on the service
                    // already started by startPaymentService.
                    status = getContext().bindService(intentPaymentService, getServiceConnection(), 0);
                }

                if (status) {
                    CAPSLog.i(CAPSServiceAPI.class, "[" + objID + "] connected");
                } else {
                    CAPSLog.e(CAPSServiceAPI.class, "[" + objID + "] NOT connected");
                }
            } catch (Exception exception) {
                CAPSLog.e(CAPSServiceAPI.class, "[" + objID + "] exception:" + exception.getMessage());
            }
        };
    }

    /**
     * Returns 1 if the service runs, 0 if not and -1 on error. On API 26 and above it asks
     * serviceResolver; below that it scans running services for the class name, ignoring case.
     */
    private synchronized int isRunningPaymentService() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return serviceResolver.service_IsRun("ru.valvaza.capsservice.CAPSService") ? 1 : 0;
            }

            final ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);

            for (final ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if ("ru.valvaza.capsservice.CAPSService".equalsIgnoreCase(service.service.getClassName())) {
                    CAPSLog.i(CAPSServiceAPI.class, "Service run");
                    return 1;
                }
            }

            return 0;
        } catch (Exception e) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + e.getMessage());
            return -1;
        }
    }

    /**
     * Returns true at once if the service already runs. Otherwise it asks for a start at most once
     * and polls every 500 ms for up to 30 s, with one last check after that. The method is not
     * synchronized, so clear(), connectToPaymentService() and pending-file access do not wait
     * while it polls.
     */
    private boolean startPaymentService(final Intent payServIntent) {
        try {
            if (!isInstalled()) {
                return false;
            }

            int runningServiceState = isRunningPaymentService();
            CAPSLog.e(CAPSServiceAPI.class, "running:" + runningServiceState);

            if (runningServiceState == 1) {
                return true;
            }

            boolean callStartService = false;
            // A start is requested only when the state is known to be 0. After -1, or after a
            // start call that threw, the loop below tries again on a later poll.
            if (runningServiceState == 0) {
                callStartService = startCAPSService(payServIntent);
            }

            final long start = SystemClock.elapsedRealtime();

            while (true) {
                // Polls every 500 ms for 30 s, about 60 checks. For example, a service that
                // appears on the third check ends the loop after about 1 s.
                if (SystemClock.elapsedRealtime() - start < 30000L) {
                    runningServiceState = isRunningPaymentService();
                    CAPSLog.e(CAPSServiceAPI.class, "while running:" + runningServiceState);
                    if (runningServiceState == 1) {
                        break;
                    }

                    if (runningServiceState == 0) {
                        if (!callStartService) {
                            callStartService = startCAPSService(payServIntent);
                        }
                    }

                    Thread.sleep(500L);
                    continue;
                }

                break;
            }

            return isRunningPaymentService() == 1;
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
        }

        return false;
    }

    /**
     * On API 26 and above Android requires startForegroundService for such a start. true only
     * means the request was accepted, not that the service runs.
     */
    private boolean startCAPSService(final Intent payServIntent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CAPSLog.i(CAPSServiceAPI.class, "Call start foreground");
                getContext().startForegroundService(payServIntent);
            } else {
                CAPSLog.i(CAPSServiceAPI.class, "Call start");
                getContext().startService(payServIntent);
            }
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
            return false;
        }

        return true;
    }

    /**
     * True while a thread named updaterName is running in threadGroupManager.
     */
    private boolean isInstalling() {
        return threadGroupManager.isRun(updaterName);
    }

    private boolean isInstalled() {
        try {
            // Looks up the package of componentName. Only NameNotFoundException is caught; any
            // other exception reaches the caller's handler.
            getContext().getPackageManager().getPackageInfo(componentName.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return false;
    }

    @SuppressWarnings("all")
    private void showNotification(final String caption, final String text) {
        try {
            final NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The same id replaces the previous notification. It plays the alarm sound,
            // setOnlyAlertOnce keeps an update of that id from sounding again, and setAutoCancel
            // removes it when tapped.
            notificationManager.notify(notificationId, new Notification.Builder(getContext())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                    .setContentTitle(caption)
                    .setContentText(text)
                    .setSmallIcon(ru.valvaza.capsutils.R.drawable.ic_stat_name)
                    .setColor(0xf0a41919)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build());
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
        }
    }

    private void hideNotification() {
        try {
            final NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels by the shared id; nothing happens if no such notification is shown.
            notificationManager.cancel(notificationId);
        } catch (Exception exception) {
            CAPSLog.e(CAPSServiceAPI.class, "Exception:" + exception.getMessage());
        }
    }
}
