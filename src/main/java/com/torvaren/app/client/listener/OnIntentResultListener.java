/*
 * Single callback carrying a request code, result intent, result code and extras Bundle.
 */
package com.torvaren.app.client.listener;

import android.content.Intent;
import android.os.Bundle;

public interface OnIntentResultListener {
    public void onIntentResult(int requestCode, Intent intent, int resultCode, Bundle extras);
}
