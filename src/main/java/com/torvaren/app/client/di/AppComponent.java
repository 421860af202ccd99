package com.torvaren.app.client.di;

import com.torvaren.app.client.activity.FillDeliveryInfoActivity;
import com.torvaren.app.client.data.model.OrderInfo;

import javax.inject.Singleton;

import dagger.Component;

/** The application's object graph: the one OrderInfo of the order being built. */
@Singleton
@Component
public interface AppComponent {
    void inject(FillDeliveryInfoActivity activity);

    OrderInfo getOrderInfo();
}
