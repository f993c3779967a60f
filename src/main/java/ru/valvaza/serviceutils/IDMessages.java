package ru.valvaza.serviceutils;

public class IDMessages {
	//сервис
	public static final int MSG_HELLO          = 2100;// Клиент хочет связь
	public static final int MSG_GOODBYE        = 2101;// Клиент закрывает связь
	public static final int MSG_COMMAND        = 2102;// Клиент выполняет команду
	public static final int MSG_RESULT_COMMAND = 2103;// Результат команды
	public static final int MSG_UICAPS         = 2104;
	//standalone
	public static final int MSG_STANDALONE     = 2000;
}
