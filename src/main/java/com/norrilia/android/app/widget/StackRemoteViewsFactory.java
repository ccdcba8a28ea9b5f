package com.norrilia.android.app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.models.Task;

/**
 * Supplies the rows for one widget's collection view. Each row is a subtask of the parent task
 * held by this widget's data provider.
 */
class StackRemoteViewsFactory implements
        RemoteViewsService.RemoteViewsFactory {

    private Context mContext;
    private Task parentTask;
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    ChecklistWidgetDataProvider dataProvider;

    public StackRemoteViewsFactory( Context context, Intent intent ) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID,
                                           AppWidgetManager.INVALID_APPWIDGET_ID );
        dataProvider = ChecklistWidgetDataProvider.getInstance( context, mAppWidgetId );
        if( AppConfig.isDebug() )
            Log.d( "StackRemoteViewsFactory", "ctor:" + mAppWidgetId );
    }

    public void onCreate() {
        if( AppConfig.isDebug() )
            Log.d( "StackRemoteViewsFactory", "onCreate:" + mAppWidgetId );
        // The host asks for the rows right after this, without onDataSetChanged first.
        parentTask = dataProvider.loadTask( true, mAppWidgetId );
    }

    public void onDestroy() {
        if( AppConfig.isDebug() )
            Log.d( "StackRemoteViewsFactory", "onDestroy:" + mAppWidgetId );
    }

    public int getCount() {
        return( parentTask != null ? parentTask.getSubTasksSize() : 0 );
    }

    public RemoteViews getViewAt( int position ) {
        RemoteViews rv = new RemoteViews( mContext.getPackageName(),
                                          R.layout.row_widget_list_item );

        // parentTask can be swapped by onDataSetChanged between getCount and getViewAt. A null
        // task or an out-of-range position returns the bare row layout instead of throwing.
        if( parentTask != null && position >= 0
            && position < parentTask.getSubTasksSize() ) {
            // position will always range from 0 to getCount() - 1.
            Task item = parentTask.getSubTasks().get( position );

            rv.setTextViewText( R.id.title, item.getName() );
            rv.setTextViewText( R.id.notes, item.getNotes() );
            if( item.isImportant() )
                rv.setViewVisibility( R.id.important, View.VISIBLE );
            else
                rv.setViewVisibility( R.id.important, View.GONE );

            if( item.hasReminder() )
                rv.setViewVisibility( R.id.reminderIcon, View.VISIBLE );
            else
                rv.setViewVisibility( R.id.reminderIcon, View.GONE );

            // Next, we set a fill-intent which will be used to fill-in the
            // pending intent template
            // which is set on the collection view in ChecklistWidgetProvider.
            Intent fillInIntentForRowClick = new Intent();
            // Both fill-ins carry the row position. Only the checkbox one also sets EXTRA_CHECK to
            // true, which lets the shared template tell a checkbox tap from a row tap.
            fillInIntentForRowClick.putExtra( ChecklistWidgetProvider.EXTRA_POSITION,
                                              position );
            rv.setOnClickFillInIntent( R.id.row, fillInIntentForRowClick );

            // we set a fill-intent which will be used to fill-in the pending
            // intent template
            // which is set on the collection view in ChecklistWidgetProvider.
            Intent fillInIntentforCheckClick = new Intent();
            fillInIntentforCheckClick.putExtra( ChecklistWidgetProvider.EXTRA_POSITION,
                                                position );
            fillInIntentforCheckClick.putExtra( ChecklistWidgetProvider.EXTRA_CHECK,
                                                true );
            rv.setOnClickFillInIntent( R.id.check, fillInIntentforCheckClick );
        }

        return rv;
    }

    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view.
        return( null );
    }

    public int getViewTypeCount() {
        return( 1 );
    }

    /**
     * The id is the position itself. After a reorder, the same id refers to whatever subtask now
     * sits at that index, so the ids are not stable.
     */
    public long getItemId( int position ) {
        return( position );
    }

    public boolean hasStableIds() {
        return( false );
    }

    public void onDataSetChanged() {
        if( AppConfig.isDebug() )
            Log.d( "StackRemoteViewsFactory", "onDataSetChanged:" + mAppWidgetId );
        // After onCreate, this is where parentTask is refreshed. It runs when
        // notifyAppWidgetViewDataChanged is called for this widget's list.
        parentTask = dataProvider.getParentTask();
    }

}
