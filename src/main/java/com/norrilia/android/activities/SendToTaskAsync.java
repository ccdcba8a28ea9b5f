/*
 * Prepares a task's content off the main thread with PrepareSendToTask and then passes its body
 * and subject to the activity's sendTo. A progress dialog is stored in the activity's pd field
 * before the work starts, and it is dismissed and cleared when the work is done. Only the first
 * task passed to execute is used.
 */
package com.norrilia.android.activities;

import android.os.AsyncTask;

import com.norrilia.android.base.R;
import com.norrilia.android.models.SendToTask;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.PrepareSendToTask;

class SendToTaskAsync extends AsyncTask<Task, Void, Void> {
    private BaseActivity baseActivity;
    SendToTask sendToTask;

   public SendToTaskAsync(BaseActivity baseActivity) {
       this.baseActivity = baseActivity;
   }

   @Override
   protected void onPreExecute() {
       super.onPreExecute();
       baseActivity.pd = baseActivity.showProgressDialog( R.string.common_preparing);
   }

   @Override
   protected Void doInBackground(Task... param) {
       Task task = param[0];
       PrepareSendToTask prepareSendToTask = new PrepareSendToTask(baseActivity);
       sendToTask = prepareSendToTask.prepare(task);
       return null;
   }

   @Override
   protected void onPostExecute(Void result) {
       if (baseActivity.pd != null && baseActivity.pd.isShowing()) {
           baseActivity.pd.dismiss();
           baseActivity.pd = null;
       }
       // sendToTask is set in doInBackground, which runs before this method, so its result is
       // ready here.
       baseActivity.sendTo(sendToTask.getBody(), sendToTask.getSubject());
   }
}
