/*
 * Gives the widget's list a StackRemoteViewsFactory built from the application context and the
 * binding intent, which carries the widget id.
 */
package com.norrilia.android.app.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ChecklistWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }


}
