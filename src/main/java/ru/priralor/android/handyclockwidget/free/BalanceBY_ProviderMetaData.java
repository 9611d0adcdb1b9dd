package ru.priralor.android.handyclockwidget.free;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names for querying a content provider under AUTHORITY or AUTHORITY_PRO. Every string here goes
 * to that provider unchanged, so it must match the provider's own names exactly.
 */
public final class BalanceBY_ProviderMetaData 
{
	// Authority провайдера
	public final static String AUTHORITY = "com.vladyud.balance.BalanceProvider";
	/**
	 * Each constant with a _PRO suffix mirrors the plain one for this second authority. Every URI
	 * below is built once from each.
	 */
	public final static String AUTHORITY_PRO = "com.vladyud.balancepro.BalanceProvider";
	// Подстрока с названием пакета
	public final static String PACKAGE_CONST = "vladyud.balance.";
	/**
	 * Package substring for the second variant, alongside PACKAGE_CONST.
	 */
	public final static String PACKAGE_CONST_PRO = "vladyud.balancepro.";
    
	// URI пути провайдера
	public static final Uri CONTENT_URI = new Uri.Builder().scheme( "content" ).authority( AUTHORITY ).build();
	/**
	 * Root URIs carry only scheme and authority. The table classes append their PATH_SEGMENT to
	 * them.
	 */
	public static final Uri CONTENT_URI_PRO = new Uri.Builder().scheme( "content" ).authority( AUTHORITY_PRO ).build();
    
    // Таблица аккаунтов
    public static final class Accounts implements BaseColumns
    {
    	// path segment таблицы аккаунтов
    	public static final String PATH_SEGMENT = "accounts";
    	// URI таблицы аккаунтов
    	public static final Uri CONTENT_URI = Uri.withAppendedPath(BalanceBY_ProviderMetaData.CONTENT_URI, PATH_SEGMENT );
    	public static final Uri CONTENT_URI_PRO = Uri.withAppendedPath(BalanceBY_ProviderMetaData.CONTENT_URI_PRO, PATH_SEGMENT );
    	
    	// Статусы аккаунтов
    	// Новый аккаунт
    	public static final int STATUS_NEW = 0;
    	// Обновлённый аккаунт
    	public static final int STATUS_UPDATED = 1;
    	// Аккаунт, ожидающий обновления
    	public static final int STATUS_TO_UPDATE = 2;
    	// Аккаунт в процессе обновления
    	public static final int STATUS_UPDATING = 3;
    	// Обновление по внешней команде
    	public static final int STATUS_EXTERNAL_COMMAND = 4;
    	
    	// Ошибочный аккаунт
    	public static final int STATUS_ERROR = 100;
    	// Фатальная ошибка аккаунта
    	public static final int STATUS_FATAL_ERROR = 101;
    	// Удалённый аккаунт
    	public static final int STATUS_DELETED = 102;
    	// Провайдер не найден
    	public static final int STATUS_PROVIDER_NOT_FOUND = 103;
    	// Виртуальный аккаунт
    	public static final int STATUS_VIRTUAL_ACCOUNT = 104;
    	
    	// Настраиваемое автоматическое обновление:
    	// При наличии сети 3G
    	public static final int NETWORK_STATUS_3G = 1;
    	// При наличии сети WI-FI
    	public static final int NETWORK_STATUS_WIFI = 2;
    	
    	// ид родительского аккаунта
    	public static final String COLUMN_PARENT_ACCOUNT_ID = "account_parent_account_id";
		// ид дочернего аккаунта
		public static final String COLUMN_SUB_ACCOUNT_ID = "account_sub_account_id";
		
		// Аналогичное одиннадцатое поле списка
		public static final String COLUMN_BALANCE_10 ="account_balance_10";
		
		// Индекс упорядочивания
		public static final String COLUMN_ORDER_INDEX = "account_order_index";
    	
		// Группа аккаунтов
		public static final String COLUMN_GROUP ="account_group";
		
    	// Первое поле списка
		public static final String COLUMN_BALANCE_0 ="account_balance_0";
		// Аналогичное второе поле списка
		public static final String COLUMN_BALANCE_1 ="account_balance_1";
		// Аналогичное третье поле списка
		public static final String COLUMN_BALANCE_2 ="account_balance_2";
		// Аналогичное четвёртое поле списка
		public static final String COLUMN_BALANCE_3 ="account_balance_3";
		// Аналогичное пятое поле списка
		public static final String COLUMN_BALANCE_4 ="account_balance_4";
		// Аналогичное шестое поле списка
		public static final String COLUMN_BALANCE_5 ="account_balance_5";
		// Аналогичное седьмое поле списка
		public static final String COLUMN_BALANCE_6 ="account_balance_6";
		// Аналогичное восьмое поле списка
		public static final String COLUMN_BALANCE_7 ="account_balance_7";
		// Аналогичное девятое поле списка
		public static final String COLUMN_BALANCE_8 ="account_balance_8";
		// Аналогичное десятое поле списка
		public static final String COLUMN_BALANCE_9 ="account_balance_9";
		
		// Индивидуальные интервалы автоматического обновления аккаунта
    	// Время последнего обновления
		public static final String COLUMN_UPDATE_TIME = "account_update_time";
    	// Индивидуальный интервал обновления автоматического обновления аккаунта
		public static final String COLUMN_REFRESH_INTERVAL_1 ="account_refresh_interval_1";
		// Индивидуальный интервал обновления автоматического обновления аккаунта
		public static final String COLUMN_REFRESH_INTERVAL_2 ="account_refresh_interval_2";
		// Индивидуальный интервал обновления автоматического обновления аккаунта
		public static final String COLUMN_REFRESH_INTERVAL_3 ="account_refresh_interval_3";
		// Индивидуальный интервал обновления автоматического обновления аккаунта
		public static final String COLUMN_REFRESH_INTERVAL_4 ="account_refresh_interval_4";
		// Настройка автоматического обновления:
		// 1: При наличии 3G
		// 2: При наличии Wi-Fi
		public static final String COLUMN_UPDATE_NETWORK_STATUS ="account_update_network_status";
			
		// Тариф аккаунта
		public static final String COLUMN_TARIF_PLAN ="account_tarif_plan";
		
		// Колонки таблицы аккаунтов
    	public static final String COLUMN_NAME ="account_name";
    	
    	public static final String COLUMN_ERROR_MESSAGE = "account_error_message";

    	/**
    	 * Holds an Accounts STATUS_* code. Codes 0 to 4 are ordinary states, and codes from 100 up
    	 * are error or special cases.
    	 */
    	public static final String COLUMN_STATUS = "account_status";
    	// Код провайдера
    	public static final String COLUMN_PROVIDER_TYPE = "account_provider_type";
        
    }
    
    // Таблица балансов
    public static final class Balances implements BaseColumns
    {
    	// path segment таблицы балансов
    	public static final String PATH_SEGMENT = "balances";
    	// URI всех записей таблицы балансов
    	public static final Uri CONTENT_URI = Uri.withAppendedPath(BalanceBY_ProviderMetaData.CONTENT_URI, PATH_SEGMENT );
    	public static final Uri CONTENT_URI_PRO = Uri.withAppendedPath(BalanceBY_ProviderMetaData.CONTENT_URI_PRO, PATH_SEGMENT );
    	
    	// Статусы балансов
    	// Новый
    	public static final int STATUS_NEW = 0;
    	// Обновилось значение
    	public static final int STATUS_UPDATED = 1;
    	// Значение ранее обновилось
    	public static final int STATUS_OLD = 2;
        
		// Возможные цвета
		public static final int COLOR_DEFAULT = 0;
    	public static final int COLOR_RED = 1;
    	public static final int COLOR_GREEN = 2;
    	public static final int COLOR_BLUE = 3;
    	public static final int COLOR_MAGENTA = 4;
    	
    	
		// Вариант форматирования
    	public static final String COLUMN_FORMAT = "balance_format";
    	// Расположение единиц измерения:
    	// 0: справа от значения
    	// 1: слева от значения
    	public static final int UNITS_ORIENTATION_RIGHT = 0;
    	public static final int UNITS_ORIENTATION_LEFT = 1;
    	
    	/**
    	 * Holds UNITS_ORIENTATION_RIGHT or UNITS_ORIENTATION_LEFT.
    	 */
    	public static final String COLUMN_UNITS_ORIENTATION = "balance_units_orientation";
    	
    	
    	// Индекс счёта
    	public static final String COLUMN_BALANCE_ID = "balance_id";

    	// Индекс принадлежности
    	public static final String COLUMN_ACCOUNT_ID = "balance_account_id";
    	
		/**
		 * Holds a Balances STATUS_* code. These reuse 0 and 1 from the Accounts codes with
		 * different meanings, so the two sets must not be mixed.
		 */
		public static final String COLUMN_STATUS = "balance_status";
    	// Заголовок счёта
		public static final String COLUMN_NAME ="balance_name";
    	
		// Дробная часть
		public static final String COLUMN_FRACTIONAL ="balance_fractional";
		
    	public static final String COLUMN_VALUE_DOUBLE = "balance_value_double";
    	
    	public static final String COLUMN_VALUE_STRING = "balance_value_string";
    	// Тип значения счёта
    	// 0: Дабл
    	// 1: Строка
    	// 2: Время
		public static final int TYPE_DOUBLE = 0;
    	public static final int TYPE_TEXT = 1;
    	public static final int TYPE_DATE = 2;
    	/**
    	 * Holds one of TYPE_DOUBLE, TYPE_TEXT or TYPE_DATE.
    	 */
    	public static final String COLUMN_TYPE = "balance_type";
    	
    	public static final String COLUMN_UNITS = "balance_units";
    	
    	public static final String COLUMN_UPDATE_TIME = "balance_update_time";
    	
    	/**
    	 * Holds one of the COLOR_* codes, where 0 means the default color.
    	 */
    	public static final String COLUMN_COLOR = "balance_color";
    	
    	// Плюсовые дельты балансов
    	public static final String COLUMN_DELTA_PLUS_ = "balance_delta_plus_";
    	
    	/**
    	 * Each plus-delta name is COLUMN_DELTA_PLUS_ with an index from 1 to 7 appended, so
    	 * COLUMN_DELTA_PLUS_ + 3 gives "balance_delta_plus_3". Keep the prefix and these
    	 * spelled-out names in sync.
    	 */
    	public static final String COLUMN_DELTA_PLUS_1 = "balance_delta_plus_1";
    	public static final String COLUMN_DELTA_PLUS_2 = "balance_delta_plus_2";
    	public static final String COLUMN_DELTA_PLUS_3 = "balance_delta_plus_3";
    	public static final String COLUMN_DELTA_PLUS_4 = "balance_delta_plus_4";
    	public static final String COLUMN_DELTA_PLUS_5 = "balance_delta_plus_5";
    	public static final String COLUMN_DELTA_PLUS_6 = "balance_delta_plus_6";
    	public static final String COLUMN_DELTA_PLUS_7 = "balance_delta_plus_7";
    	    	
    	// Минусовые дельты балансов
    	public static final String COLUMN_DELTA_MINUS_ = "balance_delta_minus_";
    	
    	/**
    	 * Same scheme as the plus deltas: COLUMN_DELTA_MINUS_ + 5 gives "balance_delta_minus_5".
    	 * Changing the prefix breaks names built from it, but not these constants.
    	 */
    	public static final String COLUMN_DELTA_MINUS_1 = "balance_delta_minus_1";
    	public static final String COLUMN_DELTA_MINUS_2 = "balance_delta_minus_2";
    	public static final String COLUMN_DELTA_MINUS_3 = "balance_delta_minus_3";
    	public static final String COLUMN_DELTA_MINUS_4 = "balance_delta_minus_4";
    	public static final String COLUMN_DELTA_MINUS_5 = "balance_delta_minus_5";
    	public static final String COLUMN_DELTA_MINUS_6 = "balance_delta_minus_6";
    	public static final String COLUMN_DELTA_MINUS_7 = "balance_delta_minus_7";
    	    	
    }
    
}
