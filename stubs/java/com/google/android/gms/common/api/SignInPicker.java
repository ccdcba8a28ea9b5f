// Stand-in for Google Play services (common.api): the sign-in screen that a failed GoogleApiClient
// connection offers as its resolution. It lists the device's "com.google" accounts; picking one
// makes it the app's signed-in account and answers RESULT_OK, backing out answers RESULT_CANCELED.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class SignInPicker extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] names = GoogleApiClient.googleAccounts(this);
        new AlertDialog.Builder(this)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GoogleApiClient.pick(SignInPicker.this, names[which]);
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }
}
