/*
 * Lets the user choose an address for a route point or a favorite. The choice can come from a
 * history list headed by fixed shortcut rows, or from a typed query sent to the server once typing
 * pauses. Each keystroke resets SearchDelayTask, which a Timer ticks every 10 ms on a background
 * thread; when its countdown ends it posts runSearch to the UI thread, and the resulting request
 * id is matched in onIntentResult. Search results live in the application object and are shown by
 * refreshSearchList. A chosen address is either returned at once through setResult or passed
 * through FillAddressActivity, whose result onActivityResult forwards before finishing.
 */
package com.torvaren.app.client.activity;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.adapter.AddressObjectAdapter;
import com.torvaren.app.client.adapter.RoutePointAdapter;
import com.torvaren.app.client.application.AppConfig;
import com.torvaren.app.client.application.MapSettings;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.Place;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.rto.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends BaseActivity 
{
	/**
	 * Id of the outstanding address search, or 0 when there is none. Each new search overwrites
	 * it, so callbacks for older searches no longer match and are ignored.
	 */
	private int pendingRequestId = 0;
	/**
	 * Created in onCreate before the first call to refreshSearchList, which uses it
	 * unconditionally.
	 */
	private AddressObjectAdapter searchAdapter;
	private EditText searchEdit = null;
	
	// Задержка запуска поиска после ввода текста
	private class SearchDelayTask extends TimerTask
	{
		/**
		 * Debounce countdown. Each tick subtracts step, so with 400 and 10 the search fires on the
		 * 40th tick after the last reset. With the 10 ms period set in onCreate, that is about 400
		 * ms after the user stops typing.
		 */
		private final int initialDelay = 400;  // в милисекундах
		private final int step = 10;
		private int remaining = initialDelay;
		/**
		 * True from a reset until the countdown reaches zero. While it is false, run does nothing
		 * and the timer ticks idle.
		 */
		private boolean pending = false;
		private SearchDelayTask()
		{
			super();
		}
		/**
		 * Called for every text change that leaves more than two characters. It restarts the full
		 * delay, so only a pause in typing triggers a search.
		 */
		public synchronized void reset()
		{
			pending = true;
			remaining = initialDelay;
		}
        @Override
        public synchronized void run() 
        {
        	if (pending)
        	{
        		remaining -= step;
        		// After a reset, remaining goes 390, 380, … down to 0. pending is cleared before
        		// posting, so one reset yields exactly one search.
        		if (remaining <= 0)
        		{
        			pending = false;
                    runOnUiThread(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
            				// The text is read when the search fires, on the UI thread, so the
            				// query is whatever the field holds after the pause rather than at the
            				// last reset.
            				String sQuery = searchEdit.getText().toString();
            				// fromAround is false here, so the request goes out with an empty kind
            				// string.
            				runSearch(sQuery, false, 1);
                        }
                    });        			
        		}
        	}        	
        }   
	}
	/**
	 * One timer per activity instance; it is cancelled in onDestroy.
	 */
	private final Timer timer = new Timer();
	private final SearchDelayTask searchDelayTask = new SearchDelayTask();
	/**
	 * Decides whether a chosen address is returned directly or routed through FillAddressActivity.
	 * It is first read from the launch intent, then overwritten by "mode_edit" in results from
	 * child screens.
	 */
	private boolean editMode = false;
	
	// Запуск поиска адресов
	private void runSearch(String sQuery, boolean fromAround, int kind)
	{
		// Если запрос пустой
		if (TextUtils.isEmpty(sQuery))
		{
			// Берём строку из поля ввода
			sQuery = searchEdit.getText().toString();
		}
		// Получаем авторизационные данные
		AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
		// Получаем текущий маршрут
		Route city = RutaxiOnlineApplication.getInstance().getCity();
		// Если маршрута нет
		if (city == null)
		{
			// Without a city there is no city code, so nothing is sent and pendingRequestId keeps
			// its previous value.
			return;
		}
    	// Получаем код филиала
    	String sBranch = authInfo == null ? null : authInfo.getCode();
    	// Получаем логин
    	String sLogin = authInfo == null ? null : authInfo.getLogin();
    	// Получаем пароль
    	String sPsw = authInfo == null ? null : authInfo.getPassword();
    	// Получаем код города
		String sCity = (city == null) ? null : city.getUrl();
		// Если логин пуст
		if (TextUtils.isEmpty(sLogin))
		{
			// Each of these early returns drops the search silently; the user sees no message, and
			// the list keeps its current contents.
			return;
		}
		// Если пароль пуст
		if (TextUtils.isEmpty(sPsw))
		{
			return;
		}
		// Если код города пуст
		if (TextUtils.isEmpty(sCity))
		{
			return;
		}
		// Если строка поиска пуста или меньше разрешенной длины поискового запроса
		if (TextUtils.isEmpty(sQuery) || sQuery.length() < 3)
		{
			// Queries shorter than three characters are never sent. This matches onTextChanged,
			// which only resets the delay task at more than two characters.
			return;
		}
		// Кодируем строку поиска
		String sEncodeQuery = null;
		// The query is URL-encoded as UTF-8 (for example a space becomes "+"). If encoding throws,
		// sEncodeQuery stays null and the search is dropped by the check below.
		try
		{
			// Кодируем строку поиска
			sEncodeQuery = URLEncoder.encode(sQuery, "utf-8");
		} 
		catch (Exception e) {}
		// Если поисковая строка пуста
		if (TextUtils.isEmpty(sEncodeQuery))
		{
			return;
		}
		// Определяем код поиска
		String sKind = "";
		// "1" is sent only when fromAround is true; otherwise the kind string stays empty.
		if (fromAround)
		{
			sKind = "1";
		}
		// Поисковый запрос
        pendingRequestId = getServiceHelper().searchAddressObjects(sCity, sBranch, sLogin, sPsw, sEncodeQuery, sKind);
	}
	/**
	 * Runs when the tracked search has finished. It switches to the result panel only on success,
	 * and with any non-null status it refreshes the list, which empties it on failure. A null
	 * status leaves both the panels and the list unchanged.
	 */
	private void updateResultPanels()
	{
		// Получаем статус выполнения запроса
		Bundle dataStatus = RutaxiOnlineApplication.getInstance().getAddressObjectsStatus();
		if (dataStatus != null)
		{
			// Запрос выполнен успешно?
			boolean isOk = dataStatus.getBoolean("is_ok", false);
			if (isOk)
			{
				findViewById(R.id.panel_search_result).setVisibility(View.VISIBLE);
				findViewById(R.id.panel_hint).setVisibility(View.GONE);
				findViewById(R.id.panel_history).setVisibility(View.GONE);
			}
			refreshSearchList();
		}		
	}
	private void refreshSearchList()
	{
		// Получаем статус выполнения запроса
		Bundle dataStatus = RutaxiOnlineApplication.getInstance().getAddressObjectsStatus();
		// Defaults to false, so a missing status clears the list instead of leaving stale items
		// visible.
		boolean isOk = false;
		if (dataStatus != null)
		{
			// Запрос выполнен успешно?
			isOk = dataStatus.getBoolean("is_ok", false);
		}		
		if (isOk)
		{
			// Получаем список адресных обьектов
			ArrayList<Place> items = RutaxiOnlineApplication.getInstance().getAddressObjects();
			// Items are taken from the application object rather than the callback, so a recreated
			// activity can show results that arrived earlier without a new request.
			searchAdapter.setItems(items);
		}
		else
		{
			// Reached when there is no successful status, for example after the query is shortened
			// below three characters and the stored results are cleared.
			searchAdapter.setItems(null);
		}
		// Обновляем представление
		searchAdapter.notifyDataSetChanged();		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	}	
	
	@Override
	public void onIntentResult (int requestId, Intent data, int resultCode, Bundle dataStatus)
	{
		// Only the latest search's callback updates the panels; pendingRequestId is cleared first,
		// so it is handled once.
		if (requestId == pendingRequestId)
		{
			pendingRequestId = 0;
			updateResultPanels();
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes as launched in this class: 0 favorites, 1 FillAddressActivity, 2 airports
		// and stations, 3 map search. A result that is not OK, or an unknown code, returns without
		// finishing, so the user stays on this screen.
		switch (requestCode) 
		{
			case 0: 	
				{
					if (resultCode != RESULT_OK) 
					{
						return;
					}
					int nRoutePointId = data.getIntExtra("route_point_id", 0);
					String sId = data.getStringExtra("object_id");
					String sName = data.getStringExtra("object_name");
					String favoriteComment = data.getStringExtra("favorite_comment");
					editMode = data.getBooleanExtra("mode_edit", false);
					// В режиме редактирования или не для точки "откуда" сразу возвращаем результат
					if (editMode || nRoutePointId != 0)
					{
						// In edit mode, or for any point other than the first (id 0), the pick is
						// returned to the caller at once. Only the first point outside edit mode
						// goes on to FillAddressActivity.
						Intent intent = new Intent();
						intent.putExtra("route_point_id", nRoutePointId);		
						intent.putExtra("type_object", 1001);
						intent.putExtra("object_id", sId);
						intent.putExtra("object_name", sName);
						intent.putExtra("favorite_comment", favoriteComment);
						setResult(RESULT_OK, intent);
					}
					// Если вызвали не из режима редактирования
					else
					{
				        Intent intent = new Intent(this, FillAddressActivity.class);
				        intent.putExtra("type_edit", false);
						intent.putExtra("route_point_id", nRoutePointId);		
						intent.putExtra("type_object", 1001);
						intent.putExtra("object_id", sId);
						intent.putExtra("object_name", sName);
						intent.putExtra("favorite_comment", favoriteComment);
				        // Returning here skips finish, so this screen stays beneath
				        // FillAddressActivity and receives its answer under code 1.
				        startActivityForResult(intent, 1);
				        return;
					}
		    	}
		    	// The break leads to finish at the end, closing this screen now that a result has
		    	// been set.
		    	break;			
			case 1: 
			{
				if (resultCode == RESULT_OK) 
				{
					// Forwards FillAddressActivity's answer field for field, including house and
					// entrance, so the caller receives the completed address.
					int nRoutePointId = data.getIntExtra("route_point_id", 0);
					int nTypeObject = data.getIntExtra("type_object", 0);
					String sId = data.getStringExtra("object_id");
					String sName = data.getStringExtra("object_name");
					String sHouse = data.getStringExtra("object_house");
					String sEntrance = data.getStringExtra("object_entrance");
					
					Intent intent = new Intent();
					intent.putExtra("route_point_id", nRoutePointId);		
					intent.putExtra("type_object", nTypeObject);
					intent.putExtra("object_id", sId);
					intent.putExtra("object_name", sName);
					intent.putExtra("object_house", sHouse);
					intent.putExtra("object_entrance", sEntrance);
					setResult(RESULT_OK, intent);
				}
				else
				{
					return;
				}
		    	break;
			}
			case 2: 
				{
					if (resultCode != RESULT_OK) 
					{
						return;
					}
					// Same flow as code 0, but with type_object 3 and no favorite comment.
					int nRoutePointId = data.getIntExtra("route_point_id", 0);
					String sId = data.getStringExtra("object_id");
					String sName = data.getStringExtra("object_name");
					editMode = data.getBooleanExtra("mode_edit", false);
					// В режиме редактирования или не для точки "откуда" сразу возвращаем результат
					if (editMode || nRoutePointId != 0)
					{
						Intent intent = new Intent();
						intent.putExtra("route_point_id", nRoutePointId);		
						intent.putExtra("type_object", 3);
						intent.putExtra("object_id", sId);
						intent.putExtra("object_name", sName);
						setResult(RESULT_OK, intent);
					}
					// Если вызвали не из режима редактирования
					else
					{
				        Intent intent = new Intent(this, FillAddressActivity.class);
				        intent.putExtra("type_edit", false);
						intent.putExtra("route_point_id", nRoutePointId);		
						intent.putExtra("type_object", 3);
						intent.putExtra("object_id", sId);
						intent.putExtra("object_name", sName);
				        startActivityForResult(intent, 1);
				        return;
					}
		    	}
		    	break;
			case 3:
				{
				if (resultCode == RESULT_OK) 
				{
					int nRoutePointId = data.getIntExtra("route_point_id", 0);
					String sId = data.getStringExtra("object_id");
					String sName = data.getStringExtra("object_name");
					String sHouse = data.getStringExtra("object_house");
					// The map screen reports its object type under "object_type"; it is forwarded
					// under "type_object". Unlike codes 0 and 2, no distinction is made by point
					// here: outside edit mode every map pick goes through FillAddressActivity.
					int type_object = data.getIntExtra("object_type", 0);
					editMode = data.getBooleanExtra("mode_edit", false);
					// Если выбрали из списка и не в режиме редактирования
					if (!editMode)
					{
				        Intent intent = new Intent(this, FillAddressActivity.class);
				        intent.putExtra("type_edit", false);
						intent.putExtra("route_point_id", nRoutePointId);		
						intent.putExtra("type_object", type_object);
						intent.putExtra("object_id", sId);
						intent.putExtra("object_name", sName);
						intent.putExtra("object_house", sHouse);
				        startActivityForResult(intent, 1);
				        return;
					}
					// Если выбрали из списка в режиме редактирования
					else
					{
						Intent intent = new Intent();
						intent.putExtra("route_point_id", nRoutePointId);		
						intent.putExtra("type_object", type_object);
						intent.putExtra("object_id", sId);
						intent.putExtra("object_name", sName);
						intent.putExtra("object_house", sHouse);
						setResult(RESULT_OK, intent);
					}
				}
				else
				{
					return;
				}
		    	break;
				}
			default:
				return;
		}
		// Reached only after setResult in one of the cases, so the caller always gets data when
		// this screen closes from here.
		finish();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
    	
		// Настраиваем контекст приложения на текущую локаль
        RutaxiOnlineApplication.getInstance().applyLocale(this);
        // Устанавлмваем разметку экрана
        setContentView(R.layout.activity_search);

        // Установка акшн бар
        ActionBar actionBar = getActionBar();
        if (actionBar != null) 
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Параметры интента
        int nRoutePointNumber = -1;
		// Получаем интент с данными
		Intent intent = getIntent();
		// Если интент не пустой
		if (intent != null)
		{
			// Получаем номер точки маршрута
			nRoutePointNumber = intent.getIntExtra("route_point_number", -1);
			// Edit mode from the launch intent is forwarded to every child screen as "mode_edit".
			editMode = intent.getBooleanExtra("mode_edit", false);
		}       				

		// Код ввода адреса
		int addressKind = -1;  
		
		// Если окно поиска только создается
		if (savedInstanceState == null)
		{
			// The initial panel layout is set only on first creation; afterwards the text watcher
			// and updateResultPanels switch panels.
			findViewById(R.id.panel_search_result).setVisibility(View.GONE);
			findViewById(R.id.panel_hint).setVisibility(View.GONE);
			findViewById(R.id.panel_history).setVisibility(View.VISIBLE);
		}
		
		// Если это первая, откуда
		if (nRoutePointNumber == 0)
		{
			// Point 0 gives kind 0 (from), any positive point gives 1 (to), and -100 gives 2
			// (favorite); other negative numbers keep -1. For example, route_point_number 2 gives
			// addressKind 1 and the "to" title.
			addressKind = 0;
		}
		// Если это точка назначения
		else if (nRoutePointNumber > 0)
		{
			addressKind = 1;
		}
		// Если это избранное
		else if (nRoutePointNumber == -100)
		{
			addressKind = 2;
		}
		
		// Заголовок
		int nAddressKindResId = R.string.text_unknown_01;
		// Если откуда
		if (addressKind == 0)
		{
			nAddressKindResId = R.string.activity_actionbar_title_from;
		}
		// Если точка назначения
		else if (addressKind == 1)
		{
			nAddressKindResId = R.string.activity_actionbar_title_to;
		}
		// Если это избранное
		else if (addressKind == 2)
		{
			nAddressKindResId = R.string.activity_actionbar_title_favorite;
		}
        if (actionBar != null) 
        {
            actionBar.setTitle(nAddressKindResId);
        }		
		
		// Список истории заказов
		ArrayList<AddressItem> addressItems = RutaxiOnlineApplication.getInstance().getAddressHistory();
		// Формируем адаптер для списка истории заказов
	    final RoutePointAdapter routePointAdapter = new RoutePointAdapter(this, addressKind);
    	// Устанавливаем список адресов
	    routePointAdapter.setItems(addressItems);
	    
	    // Список истории
	    ListView listViewHistory = (ListView) findViewById(R.id.list_history);
	    // Устанавливаем адаптер для списока данных
	    listViewHistory.setAdapter(routePointAdapter);
	    // Обработчик щелчка по элементу списка истории
		final int nRoutePointNumber2 = nRoutePointNumber;
		listViewHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	   	{
	    	// Maps the tapped row to an action by position. For point 0 and for positive points,
	    	// rows 0, 1 and 2 are my location, favorites, and airports and stations; row 3 maps to
	    	// nothing; rows above 3 are history entries. For favorites (-100) there is no
	    	// favorites row: rows 0 and 1 are location and airports, row 2 maps to nothing, rows
	    	// above 2 are history. Any other point number leaves kindAction at -1, and the tap
	    	// does nothing.
	    	@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	        {
				// Тип действия
				int kindAction = -1;  // 0 - местоположение, 1 - избранное, 2 - аэропорты и вокзалы, 3 - адрес
				
				// Если из поля "откуда"
				if (nRoutePointNumber2 == 0)
				{
					// Моё местоположение
					if (position == 0)
					{
						kindAction = 0;
					}
					// Избранное
					else if (position == 1)
					{
						kindAction = 1;
					}
					// Аэропорты и вокзалы
					else if (position == 2)
					{
						kindAction = 2;
					}
					// Один из последних адресов
					else if (position > 3)
					{
						kindAction = 3;
					}
				}
				else
				{
					// Если из поля "куда"
					if (nRoutePointNumber2 > 0)
					{
						// Моё местоположение
						if (position == 0)
						{
							kindAction = 0;
						}
						// Избранное
						else if (position == 1)
						{
							kindAction = 1;
						}
						// Аэропорты и вокзалы
						else if (position == 2)
						{
							kindAction = 2;
						}						
						// Один из последних адресов
						else if (position > 3)
						{
							kindAction = 3;
						}
					}
					else
					{
						// Если из избранного
						if (nRoutePointNumber2 == -100)
						{
							// Моё местоположение
							if (position == 0)
							{
								kindAction = 0;
							}
							// Аэропорты и вокзалы
							else if (position == 1)
							{
								kindAction = 2;
							}
							// Один из последних адресов
							else if (position > 2)
							{
								kindAction = 3;
							}							
						}						
					}					
				}
				// Если выбрано "Моё местоположение"
				if (kindAction == 0)
				{					
					// On Android 6.0 and above, the coarse location permission is checked before
					// the map opens; older versions take the else branch and open the map
					// directly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
					{
						// Если не предоставлен доступ
						boolean requestMyLocationAccess = 
							ContextCompat.checkSelfPermission(SearchActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
				         
						// Проверяем необходимость показа обоснования необходимости
			            boolean isAddRequestMyLocationRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
		            
			            // When the permission is missing and was never refused (the rationale flag is
			            // false), the system permission request (code 1) is made and the map is not
			            // opened. Once refused, an error dialog is shown instead. Only a granted
			            // permission reaches the map below.
			            if (requestMyLocationAccess && !isAddRequestMyLocationRationale) 
			            {
				            ActivityCompat.requestPermissions(SearchActivity.this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
			            	return;
			            }
			            else if (requestMyLocationAccess && isAddRequestMyLocationRationale) 
			            {
							MessageDialog.newInstance(getString(R.string.message_dialog_title_01),
									getString(R.string.dialog_message_permission_error_text_03)).show(getSupportFragmentManager(),
									"error_dialog_fragment");
			            	return;
			            }
						
						
						// Если нужно открыть карту для определения точки
						Intent intentMapSearch = null;
						// Если ипользуем общую карту
						if (AppConfig.mapType == MapSettings.MapType.GoogleMaps)
						{
							// Интент для карты
							intentMapSearch = new Intent(SearchActivity.this, MapOsm2GisSearchActivity.class);
						}
						// Или используем веб карту города
						else if (AppConfig.mapType == MapSettings.MapType.CITY_DEPENDS)
						{
							// Интент для карты
							intentMapSearch = new Intent(SearchActivity.this, MapOsm2GisSearchActivity.class);
						}
						// Если интент не задан
						if (intentMapSearch == null)
						{
							// A map type other than GoogleMaps or CITY_DEPENDS opens nothing, and
							// the tap is ignored.
							return;
						}
						// Параметры интента
						intentMapSearch.putExtra("route_point_id", nRoutePointNumber2);
						// The map's answer comes back to onActivityResult under code 3.
						intentMapSearch.putExtra("mode_edit", editMode);
						// Запускаем выполнение интента
						startActivityForResult(intentMapSearch, 3);						
					}
					else
					{
						// Если нужно открыть карту для определения точки
						Intent intentMapSearch = null;
						// Если ипользуем общую карту
						if (AppConfig.mapType == MapSettings.MapType.GoogleMaps)
						{
							// Интент для карты
							intentMapSearch = new Intent(SearchActivity.this, MapOsm2GisSearchActivity.class);
						}
						// Или используем веб карту города
						else if (AppConfig.mapType == MapSettings.MapType.CITY_DEPENDS)
						{
							// Интент для карты
							intentMapSearch = new Intent(SearchActivity.this, MapOsm2GisSearchActivity.class);
						}
						// Если интент не задан
						if (intentMapSearch == null)
						{
							return;
						}
						// Параметры интента
						intentMapSearch.putExtra("route_point_id", nRoutePointNumber2);
						intentMapSearch.putExtra("mode_edit", editMode);
						// Запускаем выполнение интента
						startActivityForResult(intentMapSearch, 3);						
					}
				}
				// Если выбрано "Избранное"
				else if (kindAction == 1)
				{
					// Переход на окно избранного
			        Intent intent2 = new Intent(SearchActivity.this, FavoritesActivity.class);
			        // Opens favorites in "select" mode; the pick returns under code 0.
			        intent2.putExtra("mode", "select");
					intent2.putExtra("route_point_id", nRoutePointNumber2);
					intent2.putExtra("mode_edit", editMode);
			        startActivityForResult(intent2, 0);
				}
				// Если выбраны аэропорты и вокзалы
				else if (kindAction == 2)
				{
					// Переход на окно аэропортов и вокзалов
			        Intent intent2 = new Intent(SearchActivity.this, AirportsAndStationsActivity.class);
					intent2.putExtra("route_point_id", nRoutePointNumber2);
					intent2.putExtra("mode_edit", editMode);
			        // The pick from airports and stations returns under code 2.
			        startActivityForResult(intent2, 2);
				}
				// Если выбран один из реанее введенных адресов
				else if (kindAction == 3)
				{
					// Журнал приложения
					if ((nRoutePointNumber2 == 0))
					{
						// Flurry event names separate the first route point from all others.
						FlurryAgent.logEvent("SelectAddress_LastHistory_Point_1");
					}
					else
					{
						FlurryAgent.logEvent("SelectAddress_LastHistory_Point_N");
					}									
					
					// Получаем адрес
		    		AddressItem adressItem = (AddressItem) routePointAdapter.getItem(position);
		    	
		    		// Same rule as onActivityResult: only the first point outside edit mode goes
		    		// through FillAddressActivity, and anything else is returned at once. The
		    		// item's title is sent as object_id and its label as object_name.
		    		if (nRoutePointNumber2 == 0 && !editMode)
		    		{
		    	        Intent intent2 = new Intent(SearchActivity.this, FillAddressActivity.class);
		    	        intent2.putExtra("type_edit", false);		    	        
						intent2.putExtra("route_point_id", nRoutePointNumber2);		
						intent2.putExtra("type_object", adressItem.getKind());
						intent2.putExtra("object_id", adressItem.getObjectId());
						intent2.putExtra("object_name", adressItem.getName());
						intent2.putExtra("object_house", adressItem.getHouse());
						intent2.putExtra("object_entrance", adressItem.getEntrance());
		    	        SearchActivity.this.startActivityForResult(intent2, 1);
		    		}
		    		else
		    		{
		    			Intent intent2 = new Intent();
						intent2.putExtra("route_point_id", nRoutePointNumber2);		
						intent2.putExtra("type_object", adressItem.getKind());
						intent2.putExtra("object_id", adressItem.getObjectId());
						intent2.putExtra("object_name", adressItem.getName());
						intent2.putExtra("object_house", adressItem.getHouse());
						intent2.putExtra("object_entrance", adressItem.getEntrance());
						setResult(RESULT_OK, intent2);
						SearchActivity.this.finish();
		    		}
				}					
	        }
		 });         

		// Поисковый запрос
		searchEdit = (EditText) findViewById(R.id.edit_abc);
		// Обработчик события изменения текста
		searchEdit.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s) 
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) 
            {
            }

            // Drives the panels by text length. Empty shows history and the plain search icon. One
            // or two characters show the hint panel and clear the stored results and the list.
            // Three or more show the result panel and restart the debounce. For example, "ab"
            // shows the hint, and "abc" schedules a search about 400 ms later.
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
            	View panelAroundEdit = findViewById(R.id.panel_around_edit);
            	if (s.length() > 0)
            	{
            		panelAroundEdit.setBackgroundColor(Color.parseColor("#f2f2f2"));
            		// The right-hand drawable acts as the clear button that the touch listener
            		// below looks for.
            		searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_gray, 0, R.drawable.btn_delete, 0);
            		if (s.length() > 2)
                	{
                		findViewById(R.id.panel_search_result).setVisibility(View.VISIBLE);
                		findViewById(R.id.panel_hint).setVisibility(View.GONE);
                		findViewById(R.id.panel_history).setVisibility(View.GONE);
                		
                		searchDelayTask.reset();
                	}            			
                	else
                	{
                		findViewById(R.id.panel_search_result).setVisibility(View.GONE);
                		findViewById(R.id.panel_hint).setVisibility(View.VISIBLE);
                		findViewById(R.id.panel_history).setVisibility(View.GONE);
                		
                		// Clearing the stored results, and forgetting the search under way, keeps
                		// results for a longer query from reappearing after the user deletes back
                		// below three characters.
                		pendingRequestId = 0;
                		RutaxiOnlineApplication.getInstance().setAddressObjects(null, null);
                		refreshSearchList();
                	}
            	}
            	else
            	{
            		findViewById(R.id.panel_search_result).setVisibility(View.GONE);
            		findViewById(R.id.panel_hint).setVisibility(View.GONE);
            		findViewById(R.id.panel_history).setVisibility(View.VISIBLE);
            		pendingRequestId = 0;
            		panelAroundEdit.setBackgroundColor(Color.parseColor("#FFC000"));
            		searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
            	}
            }
        });
		// Обработчик событий MotionEvent для строки ввода поискового запроса
		searchEdit.setOnTouchListener(new View.OnTouchListener() 
		{
        	@Override
            public boolean onTouch(View v, MotionEvent event) 
        	{
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the clear
                // button.
                final int DRAWABLE_RIGHT = 2;
 
                if (event.getAction() == MotionEvent.ACTION_UP) 
                {
                    // Кнопка очистки справа от текста
                    Drawable drawableRight = searchEdit.getCompoundDrawables()[DRAWABLE_RIGHT];
                    if (drawableRight != null)
                    {
                        // A release counts as a tap on the clear button when its x lies within the
                        // drawable's width plus the right padding of the field's right edge.
                        // Setting null text fires onTextChanged with length 0, which restores the
                        // history panel.
                        if (event.getRawX() >= (searchEdit.getRight() - drawableRight.getBounds().width() - v.getPaddingRight())) 
                        {
                            searchEdit.setText(null);
                            return true;
                        }
                    }
                }
                // Any other touch returns false, so the EditText handles it normally.
                return false;
            }
        });

		// Список найденых адресов
		ListView listViewAddress = (ListView) findViewById(R.id.list_search_result);
		// Формируем адаптер для списка найденых адресов
		searchAdapter = new AddressObjectAdapter(this);
		// Связываем адаптер с данными
		listViewAddress.setAdapter(searchAdapter);
		// Обработчик выбора адреса
		listViewAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	// Получаем информацию о адресе
            	Place object = searchAdapter.getObject(position);
            	// Если не удалось получить информация о адресе
            	if (object == null)
            	{
            		// A position with no Place is ignored.
            		return;
            	}
            	
            	// Журнал приложения
				if ((nRoutePointNumber2 == 0))
				{
					FlurryAgent.logEvent("SelectAddress_Search_Point_1");
				}
				else
				{
					FlurryAgent.logEvent("SelectAddress_Search_Point_N");
				}
				
            	// Если не в режиме редактирования
            	if (!editMode)
            	{
            		Intent intent = new Intent(SearchActivity.this, FillAddressActivity.class);
                    intent.putExtra("type_edit", false);
                    intent.putExtra("route_point_id", nRoutePointNumber2);
                    intent.putExtra("type_object", object.getKind());
                    intent.putExtra("object_id", object.getId());
                    intent.putExtra("object_name", object.getName());
                    SearchActivity.this.startActivityForResult(intent, 1);            		
            	}
            	else
            	{
					Intent intent = new Intent();
					intent.putExtra("route_point_id", nRoutePointNumber2);		
					intent.putExtra("type_object", object.getKind());
					intent.putExtra("object_id", object.getId());
					intent.putExtra("object_name", object.getName());
					setResult(RESULT_OK, intent);
					finish();
            	}
            }
        });          
		
		// Если это первое создание активити
		if (savedInstanceState == null)
		{
			// First creation clears results left by an earlier search screen, so the list starts
			// empty. After recreation the stored results are kept and shown by the
			// refreshSearchList call below.
			RutaxiOnlineApplication.getInstance().setAddressObjects(null, null);
		}
		
		// Обновляем список найденых адресов
		refreshSearchList();

		// Если есть сохраненное состояние
		if (savedInstanceState != null) 
		{
			// Resumes tracking a search started before recreation.
			pendingRequestId = savedInstanceState.getInt("GET_ADDRESS_OBJECTS_REQUEST_ID", 0);
		}
		// Если есть запрос
		if (pendingRequestId != 0) 
		{
			// Запрашиваем состояние его выполнения
			if (!getServiceHelper().hasPendingRequest(pendingRequestId)) 
			{
				// The search ended while no activity was listening, so its result is applied now
				// instead of in onIntentResult.
				pendingRequestId = 0;
				updateResultPanels();
			}
		}
		
		// Планируем таймер задержки при поисковом запросе
		timer.schedule(searchDelayTask, 0, 10);
		
		// Журнал приложения
		if (savedInstanceState == null)
		{
			// Logged only on first creation, so recreation does not count as a new opening.
			FlurryAgent.logEvent("Open_SearchActivity");
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		// The timer is cancelled after super.onDestroy so SearchDelayTask no longer posts searches
		// to this activity.
		super.onDestroy();
		// Останавливаем таймер задержки поиска
		timer.cancel();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case android.R.id.home:
            {
                // Up closes the screen without setting a result.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
	@Override
    protected final void onSaveInstanceState(Bundle outState) 
    {
		super.onSaveInstanceState(outState);
    	// Saved so onCreate can resume tracking the outstanding search after recreation.
    	outState.putInt("GET_ADDRESS_OBJECTS_REQUEST_ID", pendingRequestId);
    }	
}
