/*
 * Shows the tunnel's status and log, and offers one button that starts or stops SSHService.
 * onCreate wires the button, adds the LogFragment, and registers this activity with SSHService as
 * a StatusListener. After that, onStatus puts each status text on screen and onRefresh relabels
 * the button from SSHService.connected. The click handler reads the same flag to choose the
 * intent's action, so the label and the action come from one source.
 */
package galtedex.app.dev.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netplis.R;

import galtedex.app.dev.pro.logger.fragment.LogFragment;
import galtedex.app.dev.pro.service.SSHService;
import unnamed.StatusListener;

public class MainActivity extends Activity implements StatusListener {

    private TextView statusView;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusView = findViewById(R.id.status);
        button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is chosen at click time from the flag's current value: STOP while
                // connected, START otherwise.
                startService(new Intent(MainActivity.this, SSHService.class).setAction(SSHService.connected ? "STOP" : "START"));
            }
        });
        // A recreated activity gets its fragment back from the fragment manager, so adding one
        // again would stack a second log view.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.log, new LogFragment()).commit();
        }
        SSHService.addListener(this);
        // Sets the button's label at once instead of waiting for the service to call back.
        onRefresh();
    }

    @Override
    public void onStatus(String status) {
        statusView.setText(status);
    }

    @Override
    public void onRefresh() {
        button.setText(SSHService.connected ? R.string.stop : R.string.connect);
    }
}
