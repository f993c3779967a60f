/*
 * Passes each message that arrives on the given Looper's thread to CAPSServiceAPI.receiveMessage
 * and skips null ones. Any exception thrown while handling a message is logged and swallowed, so
 * it never reaches the looper.
 */
package ru.valvaza.capsapi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ru.valvaza.capsutils.CAPSLog;

/**
 * Класс обработки сообщений
 */
class ServiceHandler extends Handler
{
    private final CAPSServiceAPI serviceAPI;

    /**
     * Конструктор
     * @param applicationLooper обработчик сообщений
     * @param service контекст обработки сообщений
     */
    ServiceHandler(Looper applicationLooper, CAPSServiceAPI service)
    {
        // The looper passed in here decides which thread runs handleMessage, and so receiveMessage
        // as well.
        super(applicationLooper);
        this.serviceAPI = service;
    }

    @Override
    public void handleMessage(Message message)
    {
        try
        {
            super.handleMessage(message);
            if(message == null)
            {
                CAPSLog.e(ServiceHandler.class, "Message null");
                return;
            }

            serviceAPI.receiveMessage(message);
        }
        catch(Exception ex)
        {
            CAPSLog.e(ServiceHandler.class, "Exception:" + ex.getMessage());
        }
    }
}
