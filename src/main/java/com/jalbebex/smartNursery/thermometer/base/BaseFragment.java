package com.jalbebex.smartNursery.thermometer.base;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalbebex.smartNursery.thermometer.util.PausableHandler;
import com.jalbebex.smartNursery.widgets.LoadingDialog;

/**
 * Base of the thermometer and calendar fragments: a title that the host shows while the fragment
 * is resumed, back handling, toasts for messages and errors, and a non-cancelable loading dialog.
 */
public class BaseFragment extends ActivityFragment {
    /**
     * Both hold the attached context; they are null outside onAttach and onDetach.
     */
    protected Context context;
    protected Context mContext;
    /**
     * The host activity while attached, null otherwise.
     */
    protected Activity hostActivity;
    /**
     * Holds the task, if any, that the fragment pauses and resumes with its own lifecycle.
     */
    protected final TaskController controller = new TaskController();

    private String title;
    private LoadingDialog loadingDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.mContext = context;
        this.hostActivity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        mContext = null;
        hostActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host shows the title of the fragment on top; an empty title leaves it unchanged.
        if (!TextUtils.isEmpty(title) && getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    @Override
    public void onDestroyView() {
        hideProgressDialog();
        super.onDestroyView();
    }

    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Called by the host on back. True means the fragment consumed the press.
     */
    public boolean handleBackPressed() {
        return onBackPressed();
    }

    /**
     * Subclasses override this to consume back; by default the host handles it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void showMessage(String message) {
        if (getActivity() != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showMessage(int messageId) {
        if (getActivity() != null) {
            showMessage(getString(messageId));
        }
    }

    public void showError(String message) {
        if (getActivity() != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    public void showError(int messageId) {
        if (getActivity() != null) {
            showError(getString(messageId));
        }
    }

    public void showErrorRes(int messageId) {
        showError(messageId);
    }

    public void showErrorMessage(String message) {
        showError(message);
    }

    /**
     * Shows the loading dialog with the given message, replacing the text of one already showing.
     * A message id of 0 shows no text.
     */
    protected void showProgressDialog(int messageId) {
        if (getActivity() == null) {
            return;
        }
        String message = messageId != 0 ? getString(messageId) : "";
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.setCancelable(false);
        }
        loadingDialog.showMessage(message);
    }

    protected void hideProgressDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void dismissProgressDialog() {
        hideProgressDialog();
    }

    protected void showLoading(int messageId) {
        showProgressDialog(messageId);
    }

    protected void hideLoading() {
        hideProgressDialog();
    }

    /**
     * Tells the user what the ongoing work is doing now, in the loading dialog.
     */
    protected void showStatusMessage(int messageId) {
        showProgressDialog(messageId);
    }

    /**
     * Keeps the active pausable task of a fragment, e.g. its message handler once registered.
     */
    public static class TaskController {
        private PausableHandler activeTask;

        public PausableHandler getActiveTask() {
            return activeTask;
        }

        public void setActiveTask(PausableHandler activeTask) {
            this.activeTask = activeTask;
        }
    }
}
