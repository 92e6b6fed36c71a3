/*
 * Keeps one process-wide list of log lines that addLog appends to from any thread. The list is
 * mirrored into a scrolling TextView of whichever fragment instance currently has a view. addLog
 * posts a redraw to the main thread. onCreateView and onDestroyView set and clear the static shown
 * reference, so redraws posted after the view is gone do nothing.
 */
package galtedex.app.dev.pro.logger.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The tunnel's log: lines with simple HTML, kept from any thread and shown on the main thread. */
public class LogFragment extends Fragment {

    /**
     * Static, so the lines outlive any fragment instance. It is guarded by its own monitor because
     * worker threads add lines while render reads on the main thread. Nothing here ever removes a
     * line.
     */
    private static final List<String> lines = new ArrayList<>();
    private static LogFragment shown;
    private TextView logView;

    public static void addLog(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        // Every added line posts a full re-render of all the lines so far.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // shown is only read and written on the main thread, here and in the lifecycle
                // methods, so it needs no lock.
                if (shown != null) shown.render();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logView = new TextView(getActivity());
        logView.setMovementMethod(new ScrollingMovementMethod());
        shown = this;
        render();
        return logView;
    }

    @Override
    public void onDestroyView() {
        // The check keeps an older instance being destroyed from clearing a newer instance's
        // registration.
        if (shown == this) shown = null;
        super.onDestroyView();
    }

    private void render() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        synchronized (lines) {
            for (String line : lines) {
                // Each line is parsed as HTML, so tags format it, and a literal '<' or '&' may not
                // show as typed.
                text.append(Html.fromHtml(line)).append('\n');
            }
        }
        logView.setText(text);
    }
}
