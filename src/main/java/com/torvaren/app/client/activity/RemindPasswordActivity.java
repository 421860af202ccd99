/*
 * Lets the user request a password reminder for a login, shows a progress dialog while the request
 * runs, then reports the outcome. The click handler starts the request through the service helper
 * and keeps its id in pendingRequestId. onIntentResult matches incoming results against that id.
 * onCreate checks a saved id again after recreation, in case the request finished while no
 * activity was listening. showRequestResult reads the status bundle held by the application
 * object, not the one passed to the callback, so both paths show the same outcome.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.rto.R;

public class RemindPasswordActivity extends BaseActivity 
{
	/**
	 * Id of the reminder request in flight, or 0 when there is none. It is reset to 0 as soon as a
	 * result is handled, so a repeated callback with the same id is ignored.
	 */
	private int pendingRequestId;
	private ProgressDialog progressDialog;
	
	@Override
	public void onIntentResult (int requestId, Intent data, int resultCode, Bundle dataStatus)
	{
		// Callbacks for any other request are ignored; only the id returned by remindPassword
		// counts.
		if (requestId == pendingRequestId)
		{
			pendingRequestId = 0;
			// Скрываем диалог прогресса и анализируем результат запроса
			showRequestResult();
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
    	
		// Настраиваем контекст приложения на текущую локаль
        RutaxiOnlineApplication.getInstance().applyLocale(this);
        // Устанавлмваем разметку экрана
        setContentView(R.layout.activity_remind_password_rutaxi);

        // Установка акшн бар
        ActionBar actionBar = getActionBar();
        if (actionBar != null) 
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_remind_password);
        }

        // The tag matches the one used when the dialog is shown in the click handler. This
        // assignment comes before the pending-request check below because that check may call
        // showRequestResult, which dismisses progressDialog.
        progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_dialog");

        // Кнопка "Напомнить пароль"
        View button = findViewById(R.id.button_remind);
        button.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// Получаем логин
            	EditText editLogin = (EditText) findViewById(R.id.edit_login);
            	// Trimming makes a login of only spaces count as empty, so it shows the error
            	// dialog instead of sending a request.
            	String sLogin = editLogin.getText().toString().trim();
            	// Если логин не пуст
            	if (!TextUtils.isEmpty(sLogin))
            	{
                    // The id is stored before the dialog is shown, and onSaveInstanceState keeps
                    // it if the activity is recreated while waiting.
                    pendingRequestId = getServiceHelper().requestPasswordBySms(null, sLogin);
                    progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_07));
                    ProgressDialog.showDialog(RemindPasswordActivity.this, progressDialog, "progress_dialog");
            	}
            	else
            	{
                    MessageDialog.newInstance(getString(R.string.message_dialog_title_01),getString(R.string.message_dialog_text_04)).show(getSupportFragmentManager(), 
                        	"error_dialog_fragment");            		
            	}
            }
        });

        // Восстаналиваем сохраненное значение
		if (savedInstanceState != null) 
		{
			// Restores the id of a request started before recreation; it stays 0 when none was
			// running.
			pendingRequestId = savedInstanceState.getInt("REMIND_PASSWORD_REQUEST_ID", 0);
		}
		// Если ранее был запущен запрос
		if (pendingRequestId != 0) 
		{
			// Запрашиваем состояние его выполнения
			if (!getServiceHelper().hasPendingRequest(pendingRequestId)) 
			{
				// The request has already finished, so its result would never reach onIntentResult
				// for this instance; it is handled here instead.
				pendingRequestId = 0;
				// Скрываем диалог прогресса и анализируем результат запроса
				showRequestResult();
			}
		}
		// Если это первое создание активити
		if (savedInstanceState == null)
		{
			// Получаем интент с данными
			Intent intent = getIntent();
			// Если интент не пустой
			if (intent != null)
			{
				// Получаес данные для заполнения логина
				String sLogin = intent.getStringExtra("login");
				// Заполняем данные
				EditText edit_login = (EditText) findViewById(R.id.edit_login);
				// The login from the "login" extra is copied in only on first creation, so a
				// recreated activity does not overwrite what the user has typed since.
				edit_login.setText(sLogin);
			}
		}        
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case android.R.id.home:
                // Up in the action bar just closes the screen with no result.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    protected final void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
    	// Saved so onCreate can resume waiting for this request, or report its result, after
    	// recreation.
    	outState.putInt("REMIND_PASSWORD_REQUEST_ID", pendingRequestId);
    }
    
    private void showRequestResult()
    {
    	// Скрываем диалог прогресса
        ProgressDialog.dismissDialog(progressDialog);
		// Получаем статус выполнения запроса
		Bundle dataStatus = RutaxiOnlineApplication.getInstance().getSmsResult();
		// A null status means there is nothing to report; the progress dialog has still been
		// dismissed above.
		if (dataStatus != null)
		{
			// Запрос выполнен успешно?
			boolean isOk = dataStatus.getBoolean("is_ok", false);
			// Текст ошибки
			String error = dataStatus.getString("error");
			// On both branches the text shown comes from the "error" entry of the status bundle.
			if (isOk)
			{
				// Сообщаем пользователю, что все нормально
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Выводим сообщение об ошибке
				MessageDialog.newInstance(getString(R.string.message_dialog_title_01),error).show(getSupportFragmentManager(), 
					"error_dialog_fragment");				
			}
		}        
    }
    
}
