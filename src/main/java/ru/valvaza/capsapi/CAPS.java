package ru.valvaza.capsapi;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.constants.ERRORS;
import ru.valvaza.serviceutils.IDMessages;

/**
 * Класс - строитель
 * Используется для обеспечения работы всех процессов CAPS Mono-Mode
 * Предоставляет интерфейс для работы с этим приложением и передачу результатов работы
 */
public class CAPS implements IServiceAPI
{
    /** Интерфейс работы с сервисом
     * Используется для передачи и получения данных
     */
    private final CAPSServiceAPI serviceAPI;
    /** Интерфейс событий
     * Используется для передачи результата
     */
    private CAPSEvent          clientCallBack;
    /** Назначение канала - передачи результата Messenger (устаревший способ)
     */
    private Messenger       clientMessenger;

    /**
     * Конструктор
     * @param context контекст приложения
     * @param applicationId идентификатор приложения в сервисе
     * @param clientEvent интерфейс обратной связки с сервисом
     */
    public CAPS(Context context, String applicationId, CAPSEvent clientEvent)
    {
        // Results go to clientEvent and the messenger stays null. If clientEvent is null, any
        // result goes to the messenger path, where the send throws and is only logged.
        CAPSLog.i(CAPS.class, "Builder");
        this.serviceAPI = CAPSServiceAPI.getInstance(context, applicationId, this);
        this.serviceAPI.setCallBack(this);
        this.clientCallBack = clientEvent;
        this.clientMessenger = null;
    }

    /**
     * Закрытие {@link ru.valvaza.capsapi.CAPS}
     * вызвать  перед уничтожением по
     */
    public void Close()
    {
        // After this, both result channels are null. Any later response reaches the messenger
        // path, throws there, and is only logged.
        CAPSLog.i(CAPS.class, "call");
        this.clientMessenger = null;
        this.clientCallBack = null;
        this.serviceAPI.clear();
    }

    /**
     * Выполнение команды
     * @param input команда {@link ru.valvaza.capsapi.CAPS.CommandRequest}
     * @return @result Код pesult = {@link ru.valvaza.capsutils.constants.ERRORS}
     */
    public synchronized int CAPSCommand(CommandRequest input)
    {
        // Returns the code from sendRequest, or -2 when anything in this method throws. It is
        // synchronized, so checking for a saved command and choosing what to send happen as one
        // step per instance.
        CAPSLog.i(CAPS.class, "Call CAPSCommand:[" + input.getCommand() + "]"+
                ", Amount:[" + input.getAmount() + "]"+
                ", Currency:[" + input.getCurrency() + "]"+
                ", RRN:[" + input.getRRN() + "]"+
                ", ReceiptNum:[" + input.getReceiptNum() + "]"+
                ", Result:[" + input.getFiscalResult() + "]"+
                ", Bank:[" + input.getBankName() + "]"+
                ", isOldStyle:[" + input.getOldStyle() + "]");
        try
        {
            Bundle sendData = new Bundle();
            // Only commands listed in isVerifyPendingCommand look for a saved command; sendData is
            // left empty for the others.
            if(isVerifyPendingCommand(input.getCommand()))
                serviceAPI.getPendingCommand(sendData);

            // If no command is saved, an END_TRANSACTION is saved first and the caller's request
            // is sent. Otherwise the saved command goes out first, and the caller's request is
            // held as delayed data until processResponse sees the reply.
            if(sendData.isEmpty())
            {
                createPendingCommand(input);
                sendData = input.getRequestData();
            }
            else
                serviceAPI.setDelayCommandData(input.getRequestData());

            return serviceAPI.sendRequest(sendData);
        }
        catch (Exception ex)
        {
            CAPSLog.e(CAPS.class, "serviceApi null:" + (serviceAPI == null));
            CAPSLog.e(CAPS.class, "Exception:" + ex.getMessage());
        }
        // -2 is the only code produced here; every other return value comes from sendRequest.
        return -2;
    }

    /**
     * Сохранение оключенной операции
     * Используется для завершения операции
     * @param source {@link ru.valvaza.capsapi.CAPS.CommandRequest}
     */
    private void createPendingCommand(final CommandRequest source)
    {
        // Only END_TRANSACTION is kept. It stays saved until a successful END_TRANSACTION reply
        // arrives in processResponse. Until then it is resent ahead of the next checked command.
        if(source.getCommand() != eOperType.END_TRANSACTION)
            return;
        serviceAPI.savePendingCommand(source.getRequestData());
    }

    /**
     * Проверка типа отключенной операции, которая нуевждется в завершении
     * @param command {@link ru.valvaza.capsapi.CAPS.eOperType}
     * @return true - нуждается в завершении, иначе false
     */
    private boolean isVerifyPendingCommand(final eOperType command)
    {
        // Commands outside this list, such as IS_CONFIGURED or CAPSMENU_SHOW, are sent even while
        // an END_TRANSACTION is saved. The argument is never null, because getCommand falls back
        // to ERROR.
        return  (command.equals(eOperType.SALE)              ||
                command.equals(eOperType.CASH)              ||
                command.equals(eOperType.CREDIT)            ||
                command.equals(eOperType.BALANCE)           ||
                command.equals(eOperType.REVERSAL)          ||
                command.equals(eOperType.REFUND)            ||
                command.equals(eOperType.END_TRANSACTION)   ||
                command.equals(eOperType.SHIFT_OPEN)        ||
                command.equals(eOperType.SHIFT_CLOSE)       ||
                command.equals(eOperType.VIEWDB)            ||
                command.equals(eOperType.XREPORTSLIP)       ||
                command.equals(eOperType.AUTHORIZATION)     ||
                command.equals(eOperType.COMPLETION));
    }

    /**
     * Создание сообщения устарелнной версии, возможно
     * @param msg сообщение
     * @param result результат операции
     */
    private void createToOldStyleResponse(Message msg, CommandResult result)
    {
        CAPSLog.i(CAPS.class, "Old style message Id:" + result.getOldStyleId());

        // These ids come from ShiftOpen (2001), ShiftClose (2002), TransactionEnd (2004),
        // CAPSMenuShow (2005), CAPSIsConfigured (2006), PrintSlipCopy (2007) and VIEWDB through
        // CAPSOperation (2009). Their replies carry only the error code, in arg1.
        if( (result.getOldStyleId() == 2001) ||
                (result.getOldStyleId() == 2002)    ||
                (result.getOldStyleId() == 2004)    ||
                (result.getOldStyleId() == 2005)    ||
                (result.getOldStyleId() == 2009)    ||
                (result.getOldStyleId() == 2007)    ||
                (result.getOldStyleId() == 2006))
        {
            msg.arg1 = result.getErrCode();
            return;
        }

        // 2003 comes from TransactionStart; its reply carries TransactionData in obj, which is
        // null when the result type parsed as ERROR. Any other id leaves arg1 and obj at their
        // defaults.
        if(result.getOldStyleId() == 2003)
            msg.obj = result.getTransactionData();
    }

    /**
     * Отображение информации (результатов) текущей операции
     * @param obj результат операции {@link ru.valvaza.capsapi.CAPS.CommandResult}
     */
    private void viewSendingResultCommand(CommandResult obj)
    {
        // This method only logs. Failures are caught here, so sendResultCommand still delivers the
        // result.
        try
        {
            StringBuilder out = new StringBuilder("Send result command:[");
            out.append(obj.getCommandType().name());
            out.append("], errCode:[");
            out.append(obj.getErrCode());

            // Transaction fields are logged only on success and only if TransactionData exists; a
            // result whose type parsed as ERROR has none.
            if(obj.getErrCode() == 0)
            {
                if(obj.getTransactionData() != null)
                {
                    out.append("], transactionOperationType:[");
                    out.append(obj.getTransactionData().getTransactionOperType());
                    out.append("], amount:[");
                    out.append(obj.getTransactionData().getAmount());
                    out.append("], currency:[");
                    out.append(obj.getTransactionData().getCurrency());
                    out.append("], RRN:[");
                    out.append(obj.getTransactionData().getRRN());
                    out.append("], rcHost:[");
                    out.append(obj.getTransactionData().getRcHost());
                    out.append("], receiptNumber:[");
                    out.append(obj.getTransactionData().getReceiptNumber());
                    out.append("], receiptNumberFull:[");
                    out.append(obj.getTransactionData().getReceiptNumberFull());
                }
            }
            else
            {
                out.append("], errorDescription:[");
                out.append(obj.getErrDescription());
            }
            out.append(']');
            CAPSLog.i(CAPS.class, out.toString());
        }
        catch (Exception err)
        {
            CAPSLog.e(CAPS.class, "Exception:" + err.getMessage());
        }
    }

    /**
     * Отправка результата операции
     * @param obj результат операции
     */
    private void sendResultCommand(CommandResult obj)
    {
        viewSendingResultCommand(obj);
        // The callback takes priority; the messenger is used only when no callback is set.
        if (clientCallBack != null)
        {
            CAPSLog.i(CAPS.class, "Send result via client callback");
            this.clientCallBack.resultCommand(obj);
        }
        else
            sendResultCommandViaMessenger(obj);
    }

    /**
     * Отправка результата операции через канал передачи данных
     * Deprecated
     * @param obj результат операции
     */
    private void sendResultCommandViaMessenger(CommandResult obj)
    {
        CAPSLog.i(CAPS.class, "Send result via client messenger");
        try
        {
            Message msg = new Message();
            // A nonzero operationData.oldstyle selects the old format: what takes the old id, and
            // arg1 or obj is filled according to that id.
            if(obj.isOldStyle())
            {
                msg.what = obj.getOldStyleId();
                createToOldStyleResponse(msg, obj);
            }
            else
            {
                // New-style replies always use what 2103, with the whole CommandResult in obj.
                msg.what = IDMessages.MSG_RESULT_COMMAND;
                msg.obj = obj;
            }
            this.clientMessenger.send(msg);
        }
        catch (RemoteException err)
        {
            CAPSLog.e(CAPS.class, "RemoteException:" + err.getMessage());
        }
        catch (Exception err)
        {
            CAPSLog.e(CAPS.class, "Exception:" + err.getMessage());
        }
    }

    /** Ответ от сервиса
     * @param obj response data
     */
    @Override
    public void processResponse(Bundle obj)
    {
        try
        {
            CommandResult curResult = new CommandResult(obj);

            // A successful END_TRANSACTION removes the saved command, whether it was the caller's
            // own request or a saved one sent ahead of it.
            if(curResult.getErrCode() == 0 &&
               curResult.getCommandType() == eOperType.END_TRANSACTION)
                serviceAPI.deletePendingCommand();

            // Non-empty delayed data means this reply belongs to a saved command that was sent
            // ahead of the caller's request.
            if(!serviceAPI.getDelayCommandData().isEmpty())
            {
                // On success, the held request is sent now and this intermediate result is not
                // reported, so the client sees only the result of its own request. The data is
                // cleared after sending, so the next reply is treated as a direct one.
                if(curResult.getErrCode() == 0)
                {
                    CAPSLog.i(CAPS.class, "Send delay command");
                    serviceAPI.sendRequest(serviceAPI.getDelayCommandData());
                    serviceAPI.getDelayCommandData().clear();
                    return;
                }
                else
                {
                    // On failure, the held request is dropped and the error is reported under its
                    // command type and old-style id. A deprecated caller therefore gets the reply
                    // format it expects. Whether TransactionData exists was decided at
                    // construction, before this relabelling.
                    curResult.updateCommandType(serviceAPI.getDelayCommandData().getString("operationData.type"));

                    // An id of 0 means new style, so the id is copied only when nonzero; otherwise
                    // the result keeps its own id.
                    int oldStyle = serviceAPI.getDelayCommandData().getInt("operationData.oldstyle", 0);
                    if(oldStyle != 0)
                        curResult.updateOldStyle(oldStyle);
                    serviceAPI.getDelayCommandData().clear();
                }
            }
            sendResultCommand(curResult);
        }
        catch (Exception ex)
        {
            CAPSLog.e(CAPS.class, "Exception:" + ex.getMessage());
        }
    }

    /** Отображение информации текущем действии
     * @param obj response data
     */
    @Override
    public void uiDisplay(Bundle obj)
    {
        try
        {
            // A missing DisplayId arrives as 0 and is still passed on. Without a callback, only
            // the log remains.
            int dspId = obj.getInt("operationInfo.DisplayId", 0);
            CAPSLog.i(CAPS.class, "DSP_ID:" + dspId);
            if(this.clientCallBack != null)
                this.clientCallBack.displayMessage(dspId);
        }
        catch (Exception ex)
        {
            CAPSLog.e(CAPS.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * Не поддерживается
     */
    @Override
    public void standaloneMode()
    {
        // The call is only logged; nothing is forwarded to the client.
        CAPSLog.e(CAPS.class, "Call");
    }

    /**
     * Конструктор
     * Совместимость с устарелыми версиями
     * @param context контекст приложения
     * @param applicationId  идентификатор приложения
     * @param receiveData устаревший канал получения
     * use Deprecated start
     */
    @Deprecated
    public CAPS(Context context, Messenger receiveData, String applicationId) throws Exception
    {
        // The callback is null here, so results go only through receiveData. getInstance and
        // setCallBack have already run when the null check throws.
        CAPSLog.i(CAPS.class, "Builder(deprecated api)");
        this.serviceAPI = CAPSServiceAPI.getInstance(context, applicationId, this);
        this.serviceAPI.setCallBack(this);
        if(receiveData == null)
            throw new Exception("Input Messenger null");
        this.clientMessenger = receiveData;
        this.clientCallBack = null;
    }

    /**
     * Выполнение действия
     * use Deprecated start
     * @param operType действие {@link ru.valvaza.capsapi.CAPS.eOperType}
     * @param amount сумма операции
     * @param currency валюта операции
     * @param RRN идентифкатор транзакции
     * @param ReceiptNum номер чека
     * @param Result фискализация результата
     * @return результат {@link ru.valvaza.capsutils.constants.ERRORS}
     */
    @Deprecated
    public int CAPSCommand(eOperType operType, String amount, String currency, String RRN, String ReceiptNum, boolean Result)
    {
        // No old-style id is set, so results come back in the new format (what 2103), even through
        // a messenger. The fiscal flag is kept only when operType is END_TRANSACTION.
        return CAPSCommand(new CommandRequest(operType)
                .setAmount(amount)
                .setCurrency(currency)
                .setRRN(RRN)
                .setReceiptNum(ReceiptNum)
                .setFiscalResult(Result));
    }

    /**
     * Выполнение открытия смены
     * use Deprecated start
     * @return результат {@link ru.valvaza.capsutils.constants.ERRORS}
     */
    @Deprecated
    public int ShiftOpen()
    {
        CAPSLog.i(CAPS.class, "Call deprecated ShiftOpen");
        return CAPSCommand(new CommandRequest(eOperType.SHIFT_OPEN)
            .setOldStyle(2001));
    }

    /**
     * Выполнить закрытие смены
     * use Deprecated start
     * @return результат {@link ru.valvaza.capsutils.constants.ERRORS}
     */
    @Deprecated
    public int ShiftClose()
    {
        CAPSLog.i(CAPS.class, "Call deprecated ShiftClose");
        return CAPSCommand(new CommandRequest(eOperType.SHIFT_CLOSE)
            .setOldStyle(2002));
    }

    /**
     * Выполнение начала транзакции
     * use Deprecated start
     * @param operType действие {@link ru.valvaza.capsapi.CAPS.eOperType}
     * @param amount сумма операции
     * @param currency валюта операции
     * @param RRN идентифкатор транзакции
     * @return результат {@link ru.valvaza.capsutils.constants.ERRORS}
     */
    @Deprecated
    public int TransactionStart(eOperType operType, String amount, String currency, String RRN)
    {
        CAPSLog.i(CAPS.class, "Call deprecated TransactionStart, operation:" + operType +
                ", amount:" + amount +
                ", curr:" + currency +
                ", rrn:" + RRN);
        // Id 2003 makes the messenger reply carry TransactionData instead of an error code.
        return CAPSCommand(new CommandRequest(operType)
                .setAmount(amount)
                .setCurrency(currency)
                .setRRN(RRN)
                .setOldStyle(2003));
    }

    /**
     * Выполнение завершения транзакции
     * use Deprecated start
     * @param printRc фискализация результата (0 - фискализировать)
     * @return результат {@link ru.valvaza.capsutils.constants.ERRORS}
     */
    @Deprecated
    public int TransactionEnd(int printRc)
    {
        CAPSLog.i(CAPS.class, "Call deprecated TransactionEnd, printRc:" + printRc);
        // printRc 0 sends fiscal "1"; any other value sends "0".
        return CAPSCommand(new CommandRequest(eOperType.END_TRANSACTION)
                .setFiscalResult(printRc == 0)
                .setOldStyle(2004));
    }

    /**
     * Выполнение действия
     * use Deprecated start
     * @param operType действие {@link ru.valvaza.capsapi.CAPS.eOperType}
     * @return результат {@link ru.valvaza.capsutils.constants.ERRORS}
     */
    @Deprecated
    public int CAPSOperation(eOperType operType)
    {
        CAPSLog.i(CAPS.class, "Call deprecated CAPSOperation, oper:" + operType);
        CommandRequest instCommand = new CommandRequest(operType);
        // Only VIEWDB gets an old-style id; replies for every other type arrive in the new format.
        if(instCommand.getCommand() == eOperType.VIEWDB)
            instCommand.setOldStyle(2009);
        return CAPSCommand(instCommand);
    }

    /**
     * Обновить служебное меню
     * use Deprecated start
     * @return результат {@link ru.valvaza.capsutils.constants.ERRORS}
     */
    @Deprecated
    public int CAPSMenuShow()
    {
        CAPSLog.i(CAPS.class, "Call deprecated CAPSMenuShow");
        return CAPSCommand(new CommandRequest(eOperType.CAPSMENU_SHOW)
               .setOldStyle(2005));
    }

    /**
     * Выполнение включение службы для работы в Mono-Mode
     * @return результат {@link ru.valvaza.capsutils.constants.ERRORS}
     */
    @Deprecated
    public int CAPSIsConfigured()
    {
        CAPSLog.i(CAPS.class, "Call deprecated CAPSIsConfigured");
        return CAPSCommand(new CommandRequest(eOperType.IS_CONFIGURED)
                .setOldStyle(2006));
    }

    /**
     * Выполнение печать слип-чека
     * use Deprecated start
     * @param operType действие {@link ru.valvaza.capsapi.CAPS.eOperType}
     * @return результат {@link ru.valvaza.capsutils.constants.ERRORS}
     */
    @Deprecated
    public int PrintSlipCopy(eOperType operType)
    {
        CAPSLog.i(CAPS.class, "Call deprecated PrintSlipCopy, oper:" + operType);
        // operType is passed on as given; nothing limits it to the slip-copy types.
        return CAPSCommand(new CommandRequest(operType)
                .setOldStyle(2007));
    }

    /**
     * Класс результата запроса настроек платежного сервиса
     */
    public static class PaymentServiceSettings
    {
        /**
         * This reads the same Bundle as the owning CommandResult, so changes made there show up
         * here.
         */
        private final Bundle settingData;
        PaymentServiceSettings(Bundle input)
        {
            this.settingData = input;
        }

        /**
         * Получение обновлления меню платежного сервиса
         * @return Список доступных пунктов меню
         */
        public ArrayList<HashMap<String, String>> getUMenu()
        {
            // The cast is unchecked: a value of another type under this key throws
            // ClassCastException to the caller. A missing key gives a new empty list on each call,
            // which is not stored.
            ArrayList<HashMap<String, String>> retVal =
                    (ArrayList<HashMap<String, String>>)settingData.getSerializable("operationInfo.U_Menu");
            return retVal == null ? (new ArrayList<HashMap<String, String>>()) : retVal;
        }

        /**
         * Получение списка набора валют, поддерживаемых платежным сервисом
         * @return Список поддерживаемых валют
         */
        public String[] getCurrency()
        {
            // A missing value comes back as an empty array or an empty string, never null.
            String[] retVal = settingData.getStringArray("operationInfo.currencySupport");
            return retVal == null ? (new String[] {}) : retVal;
        }

        /**
         * Получение названия платежного сервиса
         * @return Название платежного сервиса
         */
        public String getMerchantName()
        {
            return settingData.getString("operationResult.Merchant", "");
        }
    }

    /**
     * Класс результата запроса действия банка
     */
    public static class TransactionData
    {
        private final Bundle resultTransactionData;
        @Deprecated
        public static final int errCode_Ok = 0;
        @Deprecated
        public static final int errCode_IsRunning = -101;
        @Deprecated
        public static final int errCode_TradeNotInit = -102;
        @Deprecated
        public static final int errCode_InputDataErr = -103;
        @Deprecated
        public static final int errCode_CAPSNotConfig = -104;
        @Deprecated
        public static final int errCode_OutputDataErr = -105;
        @Deprecated
        public static final int errCode_CAPSNotReady = -106;
        @Deprecated
        public static final int errCode_FatalErrorCAPS = -107;
        @Deprecated
        public static final int errCode_ServiceNotBound = -108;

        @Deprecated
        public static String getErrDescription(int value)
        {
            return ERRORS.getDescription(value);
        }
        @Deprecated
        public String getErrDescription()
        {
            // -100 is used when the response carries no error code.
            return ERRORS.getDescription(resultTransactionData.getInt("operationResult.ErrCode", -100));
        }
        @Deprecated
        public int getErrCode()
        {
            return resultTransactionData.getInt("operationResult.ErrCode", -100);
        }

        /**
         * This shares the CommandResult Bundle, so later updates made through CommandResult show
         * through these getters.
         */
        TransactionData(Bundle input)
        {
            this.resultTransactionData = input;
        }

        /**
         * Идентификатор host'а
         * @return идентификатор host'а
         */
        public String getRcHost()
        {
            // All string getters here return "" rather than null when the key is absent.
            return resultTransactionData.getString("operationResult.RcHost", "");
        }

        /**
         * Сообщение от banka
         * @return сообщение от банка
         */
        public String getRcHostText()
        {
            return resultTransactionData.getString("operationResult.HostText", "");
        }

        /**
         * Получение ссылочного номера
         * @return ссылочный номер RRN
         */
        public String getRRN()
        {
            return resultTransactionData.getString("operationResult.RRN", "");
        }

        /**
         * Получение кода авторизации
         * @return код авторизации
         */
        public String getAuthCode()
        {
            return resultTransactionData.getString("operationResult.AuthCode", "");
        }

        /**
         * Дата и время сервера
         * @return дата и время сервера, на котором обрабатывалась транзакция
         */
        public String getServerDateTime()
        {
            return resultTransactionData.getString("operationResult.ServDT", "");
        }

        /**
         * Номер терминала в системе банка
         * @return номер терминала в системе банка
         */
        public String getTerminalId()
        {
            return resultTransactionData.getString("operationResult.TermId", "");
        }

        /**
         * Идентификатора карты
         * @return идентификатор карты
         */
        public String getAid()
        {
            return resultTransactionData.getString("operationResult.AID", "");
        }

        /**
         * Номер карты
         * @return номер картыPAN, появляющийся на чеке ККТ
         */
        public String getMaskedPan()
        {
            return resultTransactionData.getString("operationResult.MPan", "");
        }

        /**
         * Номер чека ТА
         * @return номер чека ТА, сформированный банковским автоматом
         */
        public String getReceiptNumber()
        {
            return resultTransactionData.getString("operationResult.RcptNum", "");
        }

        /**
         * Полный номер чека ТА
         * @return полный номер чека ТА, сформированный банковским автоматом
         */
        public String getReceiptNumberFull()
        {
            return resultTransactionData.getString("operationResult.RcptNumFull", "");
        }

        /**
         * Сумма операции
         * @return сумма в минимальных единицах (копейках)
         */
        public String getAmount()
        {
            return resultTransactionData.getString("operationResult.AMNT", "");
        }

        /**
         * Номер валюты определено ISO 4217
         * @return валюта операции
         */
        public String getCurrency()
        {
            return resultTransactionData.getString("operationResult.Curr", "");
        }

        /**
         * Способ чтения карты
         * @return способ чтения карты на ТА: ICC, Msr, ...
         */
        public String getCardEntryMode()
        {
            return resultTransactionData.getString("operationResult.EntryMode", "");
        }

        /**
         * Метод проверки держателя карты
         * @return метод проверки подлинности карты
         */
        public String getCardHolderVerificationMethod()
        {
            return resultTransactionData.getString("operationResult.CVM", "");
        }

        /**
         * Название платежной системы
         * @return название платежной системы взятое из CAPS
         */
        public String getCardPaymentSystemName()
        {
            return resultTransactionData.getString("operationResult.CardType", "");
        }

        /**
         * Получение имени(названия) банка
         * @return имя(названиие) банка
         */
        public String getBankName()
        {
            return resultTransactionData.getString("operationResult.Bank", "");
        }

        /**
         * Получение типы действия
         * @return тип действия блока {@link ru.valvaza.capsapi.CAPS.eOperType}
         */
        public eOperType getTransactionOperType()
        {
            try
            {
                // The fallback "TransactionData" is not a constant name, so a missing key, like an
                // unknown name, ends in ERROR.
                return eOperType.valueOf(resultTransactionData.getString("operationResult.transactionOperType", "TransactionData"));
            }
            catch (Exception err)
            {
                CAPSLog.e(TransactionData.class, "Exception:" + err.getMessage());
            }
            return eOperType.ERROR;
        }
    }

    /**
     * Класс результата запроса
     */
    public static class CommandResult
    {
        private final Bundle resultData;
        private TransactionData transactionData;
        private final PaymentServiceSettings psSettings;

        /**
         * The input Bundle is kept and written to later (error code, old-style id, operation
         * type), so the caller's own Bundle shows those changes.
         */
        public CommandResult(Bundle input)
        {
            this.resultData = input;
            this.psSettings = new PaymentServiceSettings(input);
            // resultData must be assigned before this check, because getCommandType reads it. An
            // unparseable type forces error code -105 and leaves TransactionData null.
            if(getCommandType() == eOperType.ERROR)
                setOutDataError();
            else
                this.transactionData = new TransactionData(resultData);
        }

        /** Получение результата действия - операция через блок банка
         * @return {@link ru.valvaza.capsapi.CAPS.TransactionData}
         */
        public TransactionData getTransactionData()
        {
            return this.transactionData;
        }

        /** Получение результата запроса - Конфигурация платежного сервиса
         * @return {@link ru.valvaza.capsapi.CAPS.PaymentServiceSettings}
         */
        public PaymentServiceSettings getCardPaymentServiceSettings() { return this.psSettings; }

        /** Проверка устарелоного формата
         * @return true - это устарелый формат, иначе false
         */
        private boolean isOldStyle()
        {
            return getOldStyleId() != 0;
        }

        /** Получение идентификатора устарелого формата сообщения
         * @return идентификатор сообщения
         */
        private int getOldStyleId()
        {
            return this.resultData.getInt("operationData.oldstyle", 0);
        }

        /** Обновдение данных для определения устарелого формата
         * @param id идентификатор устарелого формата
         */
        private void updateOldStyle(int id)
        {
            this.resultData.putInt("operationData.oldstyle", id);
        }

        /** Обновдение данных типа операции
         * @param value операция {@link ru.valvaza.capsapi.CAPS.eOperType}
         */
        private void updateCommandType(String value)
        {
            // The value is stored as given; a string that is not a constant name makes
            // getCommandType return ERROR.
            CAPSLog.i(CommandResult.class, "new command:[" + value + "], current:[" + this.resultData.getString("operationResult.OperType", "default") +"]");
            this.resultData.putString("operationResult.OperType", value);
        }

        /**
         * @return тип операции блока {@link ru.valvaza.capsapi.CAPS.eOperType}
         */
        public eOperType getCommandType()
        {
            try
            {
                return eOperType.valueOf(this.resultData.getString("operationResult.OperType", "CommandResult"));
            }
            catch (Exception err)
            {
                CAPSLog.e(CommandResult.class, "Exception:" + err.getMessage());
            }
            return eOperType.ERROR;
        }

        /**
         * Установка ошибки
         */
        private void setOutDataError()
        {
            this.resultData.putInt("operationResult.ErrCode", -105);
        }

        /**
         * Получение кода ошибки
         * @return код ошибки
         * {@link ru.valvaza.capsutils.constants.ERRORS}
         */
        public int getErrCode()
        {
            // -100 means no code is present; 0 is success everywhere in this file.
            return this.resultData.getInt("operationResult.ErrCode", -100);
        }

        /**
         * Получение результирующего сообщения
         * @return результирующие сообщения
         */
        public String getErrDescription()
        {
            return ERRORS.getDescription(getErrCode());
        }

        /**
         * Получения вызываемой при обработке операции CAPS
         * @return команда входных данных
         */
        public String getCAPSTypeCommand()
        {
            return this.resultData.getString("operationData.capsType", "");
        }
    }

    /**
     * Класс отправки запроса
     */
    public static class CommandRequest
    {
        /**
         * Входные данные
         */
        private final Bundle requestData;

        /**
         * Конструктор
         * @param operType команда {@link ru.valvaza.capsapi.CAPS.eOperType}
         */
        public CommandRequest(eOperType operType)
        {
            // The type is stored by constant name, not by the numeric code in eOperType, so
            // renaming a constant changes what is sent.
            this.requestData = new Bundle();
            requestData.putString("operationData.type", operType.name());
        }

        /**
         * @return входные данные
         */
        private Bundle getRequestData()
        {
            return this.requestData;
        }

        /**
         * @return тип операции
         */
        public eOperType getCommand()
        {
            try
            {
                // A missing or overwritten type (possible through setAddData) makes valueOf throw,
                // and the result is ERROR.
                return eOperType.valueOf(this.requestData.getString("operationData.type"));
            }
            catch (Exception err)
            {
                CAPSLog.e(CommandRequest.class, "Exception:" + err.getMessage());
            }
            return eOperType.ERROR;
        }

        /** Получение идентификатора устарелого формата
         * @return идентификатор сообщения
         */
        private int getOldStyle()
        {
            return this.requestData.getInt("operationData.oldstyle", 0);
        }

        /** Обновдение данных для определения устарелого формата
         * @param id идентификатор сообщения
         */
        private CommandRequest setOldStyle(int id)
        {
            // Only the deprecated entry points set this id; 0 means new style.
            this.requestData.putInt("operationData.oldstyle", id);
            return this;
        }

        /**
         * @return сумма в минимальных единицах (центы/копейки)
         */
        public String getAmount()
        {
            return this.requestData.getString("operationData.amount", "");
        }

        /**
         * Установка суммы транзакции в минимальных единицах (центы/копейки)
         * @param value сумма в минимальных единицах (центы/копейки)
         * @return текущий объект
         */
        public CommandRequest setAmount(String value)
        {
            // Null or empty input leaves the key unchanged, so getAmount returns "" or an earlier
            // value. setCurrency, setRRN and setReceiptNum behave the same way.
            if(value != null && !value.isEmpty())
                this.requestData.putString("operationData.amount", value);
            return this;
        }

        /**
         * Валюта операции
         * @return валюта операции в цифровом коде
         */
        public String getCurrency()
        {
            return this.requestData.getString("operationData.currency", "");
        }

        /**
         * Установка валюты операции в цифровом коде, определенном в ISO 4217
         * @param value валюта операции в цифровом коде, определенном в ISO 4217
         * @return текущий объект
         */
        public CommandRequest setCurrency(String value)
        {
            if(value != null && !value.isEmpty())
                this.requestData.putString("operationData.currency", value);
            return this;
        }

        /**
         * Идентификатор транзакции
         * @return идентификатор транзакции
         */
        public String getRRN()
        {
            return this.requestData.getString("operationData.rrn", "");
        }

        /**
         * Установка идентификатор транзакции
         * @param value идентификатор транзакции
         * @return текущий объект
         */
        public CommandRequest setRRN(String value)
        {
            if(value != null && !value.isEmpty())
                this.requestData.putString("operationData.rrn", value);
            return this;
        }

        /**
         * Номер операции
         * @return уникальный номер
         */
        public String getReceiptNum()
        {
            return this.requestData.getString("operationData.receipt", "");
        }

        /**
         * Установка номер операции
         * @param value уникальный номера
         * @return текущий объект
         */
        public CommandRequest setReceiptNum(String value)
        {
            if(value != null && !value.isEmpty())
                this.requestData.putString("operationData.receipt", value);
            return this;
        }

        /**
         * Добавление дополнительных данных
         * @param dbName наименование данных
         * @param dbValue значение данных
         * @return текущий объект
         */
        public CommandRequest setAddData(String dbName, String dbValue)
        {
            // Both arguments must be non-null, and empty ones are ignored. Any key is accepted, so
            // a name such as operationData.type or operationData.amount replaces that field.
            if(!dbName.isEmpty() && !dbValue.isEmpty())
                this.requestData.putString(dbName, dbValue);
            return this;
        }

        /**
         * Фискализация транзакции
         * @return true - необходимо использование ККТ
         */
        public boolean getFiscalResult()
        {
            // Only "1" counts as true; a missing flag reads as false.
            return "1".equals(this.requestData.getString("operationData.fiscal"));
        }

        /**
         * Установка фискализация транзакции
         * @param value true - необходимо использование ККТ
         * @return текущий объект
         */
        public CommandRequest setFiscalResult(boolean value)
        {
            // This is ignored for every type except END_TRANSACTION, so getFiscalResult stays
            // false on other requests.
            if(getCommand() == eOperType.END_TRANSACTION)
                this.requestData.putString("operationData.fiscal", (value ? "1" : "0"));
            return this;
        }

        /**
         * Используемый банк
         * @return имя(название) банка
         */
        public String getBankName()
        {
            return this.requestData.getString("multiHostData.bankName", "");
        }

        /**
         * Установка используем банка
         * @param value имя(название) банка
         * @return текущий объект
         */
        public CommandRequest setBankName(String value)
        {
            // value must be non-null; an empty value is ignored.
            if(!value.isEmpty())
                this.requestData.putString("multiHostData.bankName", value);
            return this;
        }
    }

    /**
     * Интерфейс обработки результатов методов блока
     */
    public interface CAPSEvent
    {
        /**
         * Результат работы запроса
         * @param instData результат
         */
        void resultCommand(CommandResult instData);

        /** Подсказки во время выполнения
         * @param displayId код подсказки
         */
        void displayMessage(final int displayId);
    }

    /**
     * Перечисление поддерживаемых операций
     */
    public enum eOperType
    {
        GET_CONFIG_INFO("-4"),
        GETDB_PREV("-31"),
        GET_DB("-3"), //запрос конфигурации
        CAPSMENU_SHOW("-2"), //запрос обновления служебного меню
        IS_CONFIGURED("-1"), //проверка сконфигурирован ли блок
        /**
         * ERROR is returned wherever a type fails to parse. Its code is empty.
         */
        ERROR(""),
        BREAK("0"),
        SALE("1"), //оплата услуг
        CASH("2"),//выдача наличных
        CREDIT("3"),//прием на счет
        BALANCE("4"), //запрос баланса по карте
        REVERSAL("5"), //отмена операции покупки
        REFUND("6"), //возврат средств
        SHIFT_OPEN("7"), //открытие смены
        SHIFT_CLOSE("8"), //закрытие смены
        END_TRANSACTION("9"), //завершение транзацкии с перемемным параметром, напечатать чек
        TRANSSLIPCOPY("10"), //напечатать копию слип-чека для транзакции(последней?)
        REPORTSLIPCOPY("11"), //напечатать копию сводного отчета
        ADMINMENU_SHOW("12"), //запросить меню настроечных функций
        XREPORTSLIP("13"),
        VIEWDB("14"), //просмотр чека/ов
        SEARCH_BY_RECEIPT_NO("15"), //поиск транзакции по номеру чека
        PRINT_BY_RECEIPT_NO("16"), //распечатать дубликат слипа по номеру чека
        GET_TOTALS("17"), //запросить тотал сумм по смене
        GETTOTALS_PREV("171"),
        SEARCH_BY_RRN("18"), //поиск транзакции по RRN
        LINK_TEST("19"), //тестирование связи
        AUTHORIZATION("21"),
        COMPLETION("22"),
        STANDALONE_CAPS("1000");

        /**
         * Codes are exposed only through the deprecated getters; requests carry name() instead.
         */
        private String operType;

        private eOperType(String val)
        {
            this.operType = val;
        }

        @Deprecated
        public String getEOperType()
        {
            return this.operType;
        }

        @Deprecated
        public String getCodeEOperType()
        {
            return this.operType;
        }
    }
}
