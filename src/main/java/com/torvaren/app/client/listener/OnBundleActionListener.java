/*
 * Two callbacks for two distinct actions, each passing an id and a Bundle.
 */
package com.torvaren.app.client.listener;

import android.os.Bundle;

public interface OnBundleActionListener {
    public void onFirstAction(int id, Bundle bundle);
    public void onSecondAction(int id, Bundle bundle);
}
