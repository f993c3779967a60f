package ru.valvaza.serviceutils;

/**
 * Holds the string keys and numeric codes exchanged with the payment service. The string values
 * are what both sides match on, so a constant can be renamed freely, but changing a value breaks
 * the exchange unless the other side changes too.
 */
public class CAPS_SERVICE_CONSTANTS {
    /**
     * Fully qualified class name of the service. It has to match the service class exactly, so it
     * must change with any rename or move of that class.
     */
    public static final String PAYMENT_SERVICE_NAME = "ru.valvaza.capsservice.CAPSService";

    /**
     * Keys prefixed "operationData." describe the request sent to the service.
     */
    public static final String REQ_AMOUNT = "operationData.amount"; //long  сумма в для выполнения операции в копейках
    public static final String REQ_CURRENCY = "operationData.currency"; //int Валюта операция Например	"RUBLE"
    public static final String REQ_RRN = "operationData.rrn"; //String  RRN транзакции
    public static final String REQ_MESSAGE = "operationData.showMessage"; //String Сообщение показываемое при совершении операции
    public static final String REQ_RECEIPT_NUMBER = "operationData.receipt"; //String Номер чек
    /**
     * The key string is "fiscal" and does not follow the constant name. The string is what gets
     * sent, so code on the other side must look for "operationData.fiscal".
     */
    public static final String REQ_AUTO_REVERSAL = "operationData.fiscal"; //bool Автоматическое сторнирование при невозможности нормального завершения
    public static final String REQ_COMMAND = "operationData.type"; //String  Операция которая выполняется Например PUR REF и т.д
    public static final String REQ_CAPS_TYPE_COMMAND = "operationData.capsType"; //String  Операция которая выполняется Например PUR REF и т.д
    public static final String REQ_TARGET_COMMAND = "operationData.targetType"; // String транслированный тип операции который сервис передал ядру.
    public static final String REQ_TARGET_CAPS_TYPE_COMMAND = "operationData.capsTargetType"; // String транслированный тип CAPS операции которую сервис передал ядру.
    public static final String REQ_VENDOR_API = "operationData.apiVendor"; //String  Vendor API версия DEF для новой версии В противном случае старая версия CAPS API пусто

    /**
     * Keys prefixed "operationResult." are read from the service's reply.
     */
    public static final String RES_COMMAND = "operationResult.OperType"; //String Операция которая была передана ядру
    public static final String RES_COMMAND_CAPS = "operationResult.CAPSCommandType"; //String CAPS версия операции передачи ядру
    /**
     * For example, "00000123-05" splits at the hyphen into the eight-digit error code 00000123 and
     * the two-digit register number 05.
     */
    public static final String RES_ERROR_CODE = "operationResult.ErrCode";//String Код ошибки формата DDDDDDDD-KK  DDDDDDDD код ошибки KK – номер кассы
    public static final String RES_REPORT_NUM = "operationResult.ReportNum"; //String Номер отчета
    public static final String RES_RECEIPT_NUMBER = "operationResult.RcptNum"; //String Номер чека по ФНС
    public static final String RES_ENTRY_MODE = "operationResult.EntryMode"; //String Режим ввода
    public static final String RES_RRN = "operationResult.RRN"; //String RRN транзакции
    public static final String RES_AUTH_CODE = "operationResult.AuthCode"; //String Код авторизации
    public static final String RES_MASKED_PAN = "operationResult.MPan"; //String Маскированный номер карты
    public static final String RES_CVM = "operationResult.CVM"; //String Метод PTRC
    public static final String RES_AMOUNT = "operationResult.AMNT"; //long Сумма операции
    public static final String RES_CARD_TYPE = "operationResult.CardType"; //String Brand карты
    public static final String RES_CURRENCY = "operationResult.Curr"; //int Enum Валюта транзакции
    public static final String RES_SERVER_DATE = "operationResult.ServDT"; //String Дата на хосте
    public static final String RES_BANK_NAME = "operationResult.Bank"; //String Имя Банка
    public static final String RES_MERCHANT_NAME = "operationResult.Merchant"; //String Имя мерчанта на хосте
    public static final String RES_RECEIPT_BITMAP = "operationResult.prnReceipt"; //bytes  Чек принтера в виде битовой последовательности преобразованный из MonoBitmap.
    public static final String RES_RECEIPT_64 = "operationResult.slip64"; //string  Чек принтера в base64 последовательности
    public static final String RES_TAX_NUM = "operationResult.TaxNum"; //String НДС для чека
    public static final String RES_AID = "operationResult.AID"; //String AID за транзакцию
    public static final String RES_TRANSACTION_COMMAND = "operationResult.transactionOperType"; //enum or Enum:  передается ядру в транзакционной команде
    public static final String RES_TRANSACTION_STATUS = "operationResult.operStatus"; //bool признак выполнения операции
    public static final String RES_EMV_INFO_TLV = "operationResult.EmvInfo"; //string  строка с сконкатенированными TLV(tag 2-байта, length 2-байта, value 2+length байта ) существующие в транзакции.

    public static final String RES_TERMINAL_ID = "operationResult.TermId"; //String serial number from terminal index
    public static final String RES_RC_PTRC = "operationResult.RcPTRC"; //Код PTRC. Если не 0 OperType имеет актуальное значение. Эквивалентно полю PTRC в EV_ХХХХ_END
    public static final String RES_RC_HOST = "operationResult.RcHost"; //Код хоста. Эквивалентно полю PTHOST в EV_XXXX_END
    public static final String RES_RC_HOST_TEXT = "operationResult.HostText"; //Текст хоста. Эквивалентно полю PTHTXT в EV_XXXX_END
    public static final String RES_RECEIPT_NUMBER_FULL = "operationResult.RcptNumFull"; //String TRM номер чека
    public static final String RES_REAL_BIN = "operationResult.RB"; //String BIN за транзакцию. Возврат кода платежной системы при автоопределении.


    /**
     * Success is 0 and both failure codes are negative, so a check for below zero catches every
     * failure defined here.
     */
    public static final int ERR_OK = 0;
    public static final int ERR_LIB = -1;
    public static final int ERR_REINIT = -2;

    public static final String APPLICATION_NAME = "ru.valvaza.capsapi.appName";
    public static final String VENDOR_KEY = "ru.valvaza.capsapi.idvendor";
    public static final String OBJECT_ID = "ru.valvaza.capsapi.idObj";
    public static final String APPLICATION_VERSION_INFO = "ru.valvaza.capsapi.mainversion";

    /**
     * Each key mirrors the ru.valvaza key of the same suffix above, under the by.alfabank prefix
     * instead. A new suffix added to one set has no partner in the other until it is added there
     * too.
     */
    public static final String ALFA_APPLICATION_NAME = "by.alfabank.capsapi.appName";
    public static final String ALFA_VENDOR_KEY = "by.alfabank.capsapi.idvendor";
    public static final String ALFA_OBJECT_ID = "by.alfabank.capsapi.idObj";
    public static final String ALFA_APPLICATION_VERSION_INFO = "by.alfabank.capsapi.mainversion";

    public static final String MH_BIN = "multiHostData.BIN"; //String BIN карты (prefix карты, 6-11 знаков)
    public static final String MH_REQ = "multiHostData.mhReq"; //bool Спрашивает нужно ли разбирать мультихост транзакции
    public static final String MH_BANK = "multiHostData.bankName"; //String Название банка
    public static final String MH_ID = "multiHostData.mhId"; //bool  ID транзакции мультихоста
    public static final String MH_MERCHANT = "multiHostData.merchant"; //string  имя мерчанта, под которым осуществляется транзакция.
    public static final String MH_FEE = "multiHostData.bankFee"; //string  комиссия мультихостового провайдера.
    public static final String MH_TAX_NUM = "multiHostData.taxNum"; //string  номер НДС, по которому проходит транзакция.
    public static final String MH_READ_MODE = "multiHostData.readMode"; //Режим работы считывателя (0 или 1) для проверки карты
    public static final String MH_CTLS = "multiHostData.CTLS"; //Флаг NOT CTLS ставится в 1 режим работы считывателя 0
    public static final String MH_FALLBACK = "multiHostData.FallBack"; //bool разрешение на fallback
    public static final String MH_TRACK = "multiHostData.Track"; //int 1 или 2 при fallback указывается с какой дорожки считывать
    public static final String MH_DSP_PROPERTY = "multiHostData.display";  //Int Свойства дисплея. 1 бит – светофор, 2 бит – прогресс бар
    public static final String MH_BANKS_LIST = "multiHostData.listBanks";

    public static final String INFO_DISPLAY = "operationInfo.DisplayId";
    public static final String INFO_PRINT_MODE = "operationInfo.printMode";
    public static final String INFO_READY_STATE = "operationInfo.isReady";
    /**
     * This key carries the "commandInfo." prefix, not the "operationInfo." one used by its
     * neighbours, like the monitoring and reboot keys below.
     */
    public static final String INFO_SERVICE_UNAVAILABLE = "commandInfo.payment_service_unavailable";
    public static final String INFO_CURRENCY_SUPPORT = "operationInfo.currencySupport";
    public static final String INFO_U_MENU = "operationInfo.U_Menu";
    /**
     * These two keys carry the "operationData." prefix, the same one the request keys use, even
     * though they are grouped here with the info keys.
     */
    public static final String INFO_OBJECT_ID = "operationData.idObj";
    public static final String INFO_OLD_STYLE_RESPONSE = "operationData.oldstyle";
    public static final String INFO_ONLY_ADD_MONITORING = "commandInfo.onlyAddMonitoring";
    public static final String INFO_ADD_MONITORING = "commandInfo.addMonitoring";
    public static final String INFO_REBOOT_AFTER_SEND = "commandInfo.rebootAfterSend";


    /**
     * Unlike the dotted operation keys above, these names carry no group prefix.
     */
    public static final String CAPS_SERVICE_MANAGEMENT_URI = "CAPS.service.manager";
    public static final String KEY_SERVICE_STATE = "state";
    public static final String KEY_SERVICE_NAME = "serviceName";
    public static final String FUNC_NAME_SERVICE_STATE = "service_isRun";
    public static final String FUNC_NAME_UPDATE_SERVICE_STATE = "service_UpdateState";
}
