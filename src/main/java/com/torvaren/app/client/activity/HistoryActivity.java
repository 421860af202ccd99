/*
 * Shows the history list cached by the application singleton and reacts to two adapter actions:
 * picking an entry returns its position to the caller, and deleting one opens a confirm dialog. A
 * confirmed delete sends a remove request. When that request's result arrives, refreshHistory
 * reads it and, on success, sends a history request whose result showHistory puts into the
 * adapter. The two request ids are kept in the instance-state Bundle, so the remove-then-reload
 * chain can continue after the activity is recreated.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.adapter.HistoryAdapter;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.other.Station;
import com.torvaren.app.client.dialog.ConfirmDialog;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.app.client.listener.OnBundleActionListener;
import com.torvaren.app.client.listener.OnRangeChangedListener;
import com.torvaren.rto.R;

import java.util.ArrayList;

/**
 * Screen showing the city's history list; picking an entry returns its position to the caller,
 * and deleting one asks for confirmation, removes it on the server, then reloads the list.
 */
public class HistoryActivity extends BaseActivity implements OnRangeChangedListener, OnBundleActionListener {
	
	// Хранимые в Bundle данные
	
	private int removeHistoryRequestId = 0;
	/**
	 * Ids of outstanding service requests, where 0 means none; onIntentResult compares incoming
	 * ids against them to decide which step runs next.
	 */
	private int getHistoryRequestId = 0;
	
	/* * * * * * * * * * Хранимые поля * * * * * * * * * */
	
	// Диалоги
	
	private ProgressDialog progressDialog;
	
	// Адаптеры и обработчики
	
	private HistoryAdapter historyAdapter;
	
	/* * * * * * * * * * Приватные методы (кроме системных) * * * * * * * * * */
	
	private void refreshHistory() {
		// Reached only once the remove request has finished, so the progress dialog shown for it
		// is closed first.
		ProgressDialog.dismissDialog(progressDialog);
		
		// The remove request's result is kept by the application; if it is null, nothing happens
		// and the list is not reloaded.
		Bundle loadHistoryResult =  RutaxiOnlineApplication.getInstance().getRemoveHistoryResult();
		
		if (loadHistoryResult != null) {
			boolean isOk = loadHistoryResult.getBoolean("is_ok", false);
			
			if (isOk) {
				
				Route city = RutaxiOnlineApplication.getInstance().getCity();
				AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
				
				// Both the remove and the history request need a city and complete credentials;
				// without them no request is sent and no progress dialog is shown.
				if ((city != null) && (!authInfo.isIncomplete())) {
	                // The new request id replaces the old one; its result comes back through
	                // onIntentResult and ends in showHistory.
	                getHistoryRequestId = getServiceHelper().requestHistory(city.getUrl(),
	                        authInfo.getCode(), authInfo.getLogin(), authInfo.getPassword(), false);
					
					progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_01));
					ProgressDialog.showDialog(this, progressDialog, "progress_dialog");
				}
				
			} else {
				// On failure the server's error text is shown, and the list on screen stays as it
				// was before the delete.
				String error = loadHistoryResult.getString("error");
				MessageDialog dialog = MessageDialog.newInstance(getString(R.string.message_dialog_title_01), error);
				dialog.show(getSupportFragmentManager(), "message_dialog");
			}
			
		}
	}
	
	private void showHistory() {
		ProgressDialog.dismissDialog(progressDialog);
		
    	// The adapter's items are replaced with whatever list the application holds once the
    	// history request has completed.
    	ArrayList<Station> historyList = RutaxiOnlineApplication.getInstance().getHistory();

    	// Отображаем список на экране
    	historyAdapter.setItems(historyList);
    	historyAdapter.notifyDataSetChanged();
	}
	
	/* * * * * * * * * * Обработчики адаптера * * * * * * * * * */

	@Override public void onRangeChanged(int action, int position) {
		// Action codes come from HistoryAdapter: 0 picks an entry and 1 deletes one; any other
		// value is ignored.
		if (action == 0) {
			// Выбор элемента истории
			Intent intent = new Intent();
			intent.putExtra("position", position);
			// The caller gets the entry's index in the history list together with the fixed action
			// string "retry".
			intent.putExtra("action", "retry");
			setResult(RESULT_OK, intent);
			finish();
		} else if (action == 1) {
			// Удаление элемента истории
			Bundle args = new Bundle();
			// The position travels in the dialog's arguments so that onFirstAction knows which
			// entry was confirmed.
			args.putInt("position", position);
	        // Tag 3 is the value onFirstAction checks for; changing one without the other breaks
	        // deletion.
	        ConfirmDialog dialog = ConfirmDialog.newInstance(3,
	        		getString(R.string.yes_no_dialog_title_01), getString(R.string.yes_no_dialog_text_02),
	        		args);
	        dialog.show(this.getSupportFragmentManager(), "yes_no_remove_all_history");
		}
	}
	
	/* * * * * * * * * * Обработчики бизнес-логики * * * * * * * * * */
	
	@Override public void onIntentResult(int requestId, Intent intent,
			int resultCode, Bundle result) {
		if (requestId == removeHistoryRequestId) {
			
			removeHistoryRequestId = 0;
			
			// Загружаем список заново с сервера
			refreshHistory();
			
		} else if (requestId == getHistoryRequestId) {
			
			getHistoryRequestId = 0;
			showHistory();
			
		}
	}

	/**
	 * The positive answer of the delete confirm dialog; tag 3 is the only tag this screen sends.
	 */
	@Override public void onFirstAction(int tag, Bundle args) {
		
        if (tag == 3) {
        	
            // Получаем адрес, который надо удалить
			Route city = RutaxiOnlineApplication.getInstance().getCity();
			AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
			
			if ((city != null) && (!authInfo.isIncomplete())) {
	            int position = args.getInt("position");
	            // The position is resolved against the application's current history list at the
	            // moment the user confirms.
	            String orderId = RutaxiOnlineApplication.getInstance().getHistory().get(position).getId();
	            
	            // Отправляем запрос на сервер
	            removeHistoryRequestId = getServiceHelper().removeHistory(city.getUrl(),
	            		authInfo.getCode(), authInfo.getLogin(), authInfo.getPassword(), orderId);
				
				progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_06));
				ProgressDialog.showDialog(this, progressDialog, "progress_dialog");
			}
            
        }
        
	}

	/**
	 * A negative answer does nothing, so the entry stays in the list.
	 */
	@Override public void onSecondAction(int tag, Bundle args) {} 
	
	/* * * * * * * * * * Системные обрабочики * * * * * * * * * */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Регистрируемся у глобального приложения
		RutaxiOnlineApplication.getInstance().applyLocale(this);
		
		setContentView(R.layout.activity_history);
		
		final ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(R.string.title_activity_history);
		}
		
		// Если экран был перерисован, то восстанавливаем диалог прогресса
		progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_dialog");
		
		// Связываем адаптер списка
		historyAdapter = new HistoryAdapter(this, this);
    	ListView historyListView = (ListView) findViewById(R.id.listView_history);
    	historyListView.setAdapter(historyAdapter);
    	
    	// Отображаем употребленные адреса приложения
    	ArrayList<Station> historyList = RutaxiOnlineApplication.getInstance().getHistory();
    	// The cached list is shown at once, before any request completes.
    	historyAdapter.setItems(historyList);
    	
    	// Проверка ранее инициированных запросов
		if (savedInstanceState != null) {
			removeHistoryRequestId = savedInstanceState.getInt("REMOVE_HISTORY_REQUEST_ID", 0);
			getHistoryRequestId = savedInstanceState.getInt("GET_HISTORY_REQUEST_ID", 0);
		}
		
		if (removeHistoryRequestId != 0) {
			// A request that is no longer pending is handled here as if its result had just
			// arrived, so the chain continues after recreation.
			if (!getServiceHelper().hasPendingRequest(removeHistoryRequestId)) {
				removeHistoryRequestId = 0;
				// Загружаем список заново с сервера
				refreshHistory();
			}
		}
		
		if (getHistoryRequestId != 0) {
			if (!getServiceHelper().hasPendingRequest(getHistoryRequestId)) {
				getHistoryRequestId = 0;
				showHistory();
			}
		}
		
		// The open event is logged only on a fresh start, not when the activity is recreated.
		if (savedInstanceState == null) {
			FlurryAgent.logEvent("Open_HistoryActivity");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up button simply closes the screen without setting a result.
		if (item.getItemId() == android.R.id.home) {
	        finish();
	        return true;
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);	
		
		outState.putInt("REMOVE_HISTORY_REQUEST_ID", removeHistoryRequestId);
		outState.putInt("GET_HISTORY_REQUEST_ID", getHistoryRequestId);
	}
	
}
