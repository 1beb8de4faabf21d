/*
 * Works through DataManager's download queue one file at a time while a non-cancelable progress
 * dialog is shown. Each downloadEnded callback from DownloadTask calls downloadNext, which takes
 * the next element, advances the counter and starts that download; once nothing is left, it
 * dismisses the dialog. The doWork and mDownloading flags let a stop pause the chain after the
 * current file, and let onStart resume it.
 */
package de.raldeza.fchwls.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.raldeza.fchwls.R;
import de.raldeza.fchwls.activity.ArticleActivity;
import de.raldeza.fchwls.data.DataManager;
import de.raldeza.fchwls.task.DownloadTask;
import de.raldeza.fchwls.util.PrefUtil;

import java.util.Queue;

import timber.log.Timber;

public class DownloadDialogFragment extends DialogFragment implements DownloadTask.DownloadListener {

    private Queue<DataManager.DownloadElement> mDownloadQueue;

    /**
     * size is the queue length at creation and is the progress maximum; progress counts files
     * started, not files finished.
     */
    private int size, progress = 0;

    /**
     * Set to false on cancel or stop. downloadNext then dismisses instead of starting another
     * file and leaves it queued, but the current download still runs to its end.
     */
    private boolean doWork = true;

    /**
     * True from the start of a file until downloadEnded; onStart uses it to avoid starting a
     * second download while one is running.
     */
    private boolean mDownloading = false;

    private ProgressDialog mDialog;

    public DownloadDialogFragment() {

    }

    public static DownloadDialogFragment newInstance() {
        DownloadDialogFragment fragment = new DownloadDialogFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Timber.d("created");
        super.onCreate(savedInstanceState);
        mDownloadQueue = DataManager.getInstance().getDownloadQueue();
        // Captured once, so files queued later are still downloaded, but the dialog's maximum and
        // message do not count them.
        size = mDownloadQueue.size();

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Timber.d("cancelled");
        Toast.makeText(getActivity(), R.string.download_abort_warning, Toast.LENGTH_LONG).show();
        PrefUtil.userForbadeDownload(getActivity());
        doWork = false;
        super.onCancel(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // After a stop the downloads go on: at once if none is running, else when it ends.
        boolean stopped = !doWork;
        doWork = true;
        if (stopped && !mDownloading)
            downloadNext();
    }

    @Override
    public void onStop() {
        Timber.d("stopped");
        doWork = false;
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Timber.d("create dialog");
        mDialog = new ProgressDialog(getActivity());
        mDialog.setTitle(getString(R.string.downloading));
        mDialog.setMessage(getString(R.string.downloaded_args, 0, size));
        mDialog.setMax(size);
        mDialog.setCancelable(false);

        return mDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("view created start downloading " + this);
        // The first download starts when the view is created; later ones are chained from
        // downloadEnded.
        downloadNext();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Timber.d("view created");
    }

    private void downloadNext() {
        // While paused, peek leaves the head in the queue, so it is still there on resume.
        DataManager.DownloadElement next = doWork ? mDownloadQueue.poll() : mDownloadQueue.peek();
        if (next == null && getActivity() != null)
            PrefUtil.userForbadeDownload(getActivity());
        if (next != null && doWork) {
            // Pre-increment: with three files, the first one shows 1 of 3 before it has finished.
            mDialog.setMessage(getString(R.string.downloaded_args, ++progress, size));
            mDialog.setProgress(progress);
            mDownloading = true;
            DownloadTask.downloadFile(next.from, next.to, this);
        } else if (isAdded() && !((ArticleActivity) getActivity()).isStateSaved()) {
                dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Timber.d("save instance state");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        Timber.d("attached");
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        Timber.d("detached");
        super.onDetach();
    }

    @Override
    public void downloadStarted(String downloadUrl) {

    }

    @Override
    public void downloadEnded(String downloadUrl) {
        // The flag is cleared before downloadNext, so onStart can resume if the chain stops here.
        mDownloading = false;
        downloadNext();
    }
}
