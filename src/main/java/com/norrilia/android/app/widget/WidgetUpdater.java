/*
 * Refreshes the app's checklist widgets only when a stored flag says they are stale. Callers mark
 * them stale through updateWidget, and updateWidgets clears the flag, reloads the data provider
 * for every widget id of ChecklistWidgetProvider, tells each list view its data changed, and then
 * broadcasts a standard widget update to ChecklistWidgetProvider for those ids.
 */
package com.norrilia.android.app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;

public class WidgetUpdater {

    public static void updateWidgets( Context context ) {
        // The boolean resource gates the whole refresh; when it is false nothing runs and the flag
        // stays set.
        final boolean widgetEnabled = context.getResources().getBoolean( R.bool.honeycombOrAbove );

        if( widgetEnabled && isWidgetUpdateRequired( context ) ) {

            // The flag is cleared before the reload, so a call to updateWidget(context) made while
            // the reload runs sets it again and is not lost.
            updateWidget( context, false );
            AppWidgetManager mgr = AppWidgetManager.getInstance( context );
            ComponentName cn = new ComponentName( context, ChecklistWidgetProvider.class );
            int[] widgetIds = mgr.getAppWidgetIds( cn );

            for( int i = 0; i < widgetIds.length; i++ ) {
                ChecklistWidgetDataProvider dataProvider = ChecklistWidgetDataProvider.getInstance( context, widgetIds[i] );
                // Each widget's provider drops its cached checklists before it loads its task.
                dataProvider.resetMyChecklists();
                dataProvider.loadTask( true, widgetIds[i] );
            }
            // Notifying only after all loads lets each list factory's onDataSetChanged, which
            // reads its provider's parent task instead of loading it, pick up the task loaded
            // above.
            mgr.notifyAppWidgetViewDataChanged( widgetIds, R.id.list );
            
            Intent intent = new Intent( context, ChecklistWidgetProvider.class );
            intent.setAction( AppWidgetManager.ACTION_APPWIDGET_UPDATE );
            intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds );
            context.sendBroadcast( intent );
        }
    }

    public static void updateWidget( Context mContext ) {
        Globals.saveBoolean( "UPDATE_WIDGET", true, mContext );
    }

    public static void updateWidget( Context mContext, boolean value ) {
        Globals.saveBoolean( "UPDATE_WIDGET", value, mContext );
    }

    public static boolean isWidgetUpdateRequired( Context mContext ) {
        return Globals.getBoolean( "UPDATE_WIDGET", false, mContext );
    }

}
