/*
 * Stand-in for the CAPS payment service app (a payment server; another app on the terminal): a plain
 * Messenger service. It registers each client on its hello and drops it on its goodbye, answers each
 * command with a result built from the request, sends one MSG_UICAPS before a transaction's result,
 * and reports its own state to the service manager.
 */
package ru.valvaza.capsservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.serviceutils.CAPS_SERVICE_CONSTANTS;
import ru.valvaza.serviceutils.ClientDispatcher;
import ru.valvaza.serviceutils.IDMessages;
import ru.valvaza.serviceutils.ServiceManagement;

public class CAPSService extends Service {
    private static volatile boolean paymentServiceUnavailable = false;
    private final ClientDispatcher clients = new ClientDispatcher();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));
    private ServiceManagement serviceManagement;

    /**
     * Makes the following replies say whether the payment core is unavailable.
     */
    public static void setPaymentServiceUnavailable(boolean value) {
        paymentServiceUnavailable = value;
    }

    @Override
    public void onCreate() {
        serviceManagement = new ServiceManagement(this);
        serviceManagement.updateStatusService(CAPS_SERVICE_CONSTANTS.PAYMENT_SERVICE_NAME, true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Remote(messenger.getBinder());
    }

    @Override
    public void onDestroy() {
        clients.Clear();
        serviceManagement.updateStatusService(CAPS_SERVICE_CONSTANTS.PAYMENT_SERVICE_NAME, false);
    }

    public ClientDispatcher getClients() {
        return clients;
    }

    private boolean handleMessage(Message message) {
        final Bundle data = message.getData();
        if (message.what == IDMessages.MSG_HELLO) {
            clients.add(data, message.replyTo == null ? null : new Messenger(new Remote(message.replyTo.getBinder())));
        } else if (message.what == IDMessages.MSG_GOODBYE) {
            clients.delete(data.getLong(CAPS_SERVICE_CONSTANTS.OBJECT_ID, -1L));
        } else if (message.what == IDMessages.MSG_COMMAND) {
            answer(data);
        } else {
            CAPSLog.e(CAPSService.class, "Unknown message:" + message.what);
        }
        return true;
    }

    private void answer(Bundle request) {
        final Messenger client = clients.getMessenger(request.getLong(CAPS_SERVICE_CONSTANTS.INFO_OBJECT_ID, -1L));
        if (client == null) {
            CAPSLog.e(CAPSService.class, "Command of an unknown client");
            return;
        }

        final String command = request.getString(CAPS_SERVICE_CONSTANTS.REQ_COMMAND);
        final Bundle result = new Bundle();
        result.putString(CAPS_SERVICE_CONSTANTS.RES_COMMAND, command);
        result.putInt(CAPS_SERVICE_CONSTANTS.RES_ERROR_CODE, CAPS_SERVICE_CONSTANTS.ERR_OK);
        result.putInt(CAPS_SERVICE_CONSTANTS.INFO_OLD_STYLE_RESPONSE, request.getInt(CAPS_SERVICE_CONSTANTS.INFO_OLD_STYLE_RESPONSE, 0));
        result.putBoolean(CAPS_SERVICE_CONSTANTS.INFO_SERVICE_UNAVAILABLE, paymentServiceUnavailable);

        if (request.containsKey(CAPS_SERVICE_CONSTANTS.REQ_AMOUNT)) {
            final Bundle display = new Bundle();
            display.putInt(CAPS_SERVICE_CONSTANTS.INFO_DISPLAY, 1);
            send(client, IDMessages.MSG_UICAPS, display);

            result.putString(CAPS_SERVICE_CONSTANTS.RES_TRANSACTION_COMMAND, command);
            result.putString(CAPS_SERVICE_CONSTANTS.RES_AMOUNT, request.getString(CAPS_SERVICE_CONSTANTS.REQ_AMOUNT));
            result.putString(CAPS_SERVICE_CONSTANTS.RES_CURRENCY, request.getString(CAPS_SERVICE_CONSTANTS.REQ_CURRENCY, ""));
            result.putString(CAPS_SERVICE_CONSTANTS.RES_RRN, request.getString(CAPS_SERVICE_CONSTANTS.REQ_RRN, ""));
        }
        send(client, IDMessages.MSG_RESULT_COMMAND, result);
    }

    private void send(Messenger client, int what, Bundle data) {
        final Message message = Message.obtain(null, what);
        message.setData(data);
        try {
            client.send(message);
        } catch (RemoteException e) {
            CAPSLog.e(CAPSService.class, "RemoteException:" + e.getMessage());
        }
    }

    /**
     * A binder that makes its callers go through the proxy, so that each Message is parcelled as
     * between two apps.
     */
    private static class Remote extends Binder {
        private final IBinder target;

        Remote(IBinder target) {
            this.target = target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return target.transact(code, data, reply, flags);
        }
    }
}
