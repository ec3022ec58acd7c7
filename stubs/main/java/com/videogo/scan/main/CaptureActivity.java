// Stand-in for the EZVIZ camera cloud SDK (com.videogo, not served by any registry here): an account of cameras held in memory.
// The add-camera screen: the serial typed in joins the account; then it finishes with RESULT_OK (failures are shown).
package com.videogo.scan.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.videogo.exception.BaseException;
import com.videogo.openapi.OpenSDK;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText serial = new EditText(this);
        serial.setHint("Device serial");
        final TextView error = new TextView(this);
        Button add = new Button(this);
        add.setText("Add");
        add.setOnClickListener(v -> {
            try {
                OpenSDK.getInstance().addDevice(serial.getText().toString().trim());
                setResult(RESULT_OK);
                finish();
            } catch (BaseException e) {
                error.setText(e.getMessage() + " (" + e.getErrorCode() + ")");
            }
        });
        layout.addView(serial);
        layout.addView(add);
        layout.addView(error);
        setContentView(layout);
    }
}
