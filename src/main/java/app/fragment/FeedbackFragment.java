/*
 * Collects user feedback and hands it to a background sender, then reacts to the result. The view
 * is built in onCreateView, which fills a five-item option list, binds it to a vertical
 * RecyclerView and wires the submit button. On submit, the email is checked, a reason string is
 * built from the options list and the free-text field, and the network is checked before a
 * SendFeedbackTask starts. The task reports back through onValue, which either returns the host to
 * its first drawer item or shows an error.
 */
package app.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lock.ui.adapter.AppCardAdapter;
import app.callback.ValueCallback;
import app.data.Setting;
import app.feedback.SendFeedbackTask;
import app.util.AppUtils;
import app.util.ResultStatus;

import com.google.android.material.snackbar.Snackbar;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.ui.HomeActivity;

import java.util.ArrayList;

public class FeedbackFragment extends Fragment implements ValueCallback<ResultStatus> {


    public ArrayList<Setting> feedbackOptions;

    public EditText emailField;

    public TextView filePathView;

    public EditText reasonField;


    public CheckBox logCheckBox;

    public RecyclerView recyclerView;

    public Button submitButton;

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.feedback);
    }

    @Override
    public void onValue(ResultStatus result) {
        // The keyboard is hidden first so the toast or snackbar is not covered by the input
        // method.
        AppUtils.hideKeyboard(getActivity());
        switch (result) {
            case SUCCESS:
                Toast.makeText(getActivity(), getString(R.string.feedback_success), Toast.LENGTH_LONG).show();
                ((HomeActivity) getActivity()).selectDrawerItem(0);
                break;
            // Both failure values show the same short error; other statuses show nothing.
            case FALIURE:
            case FAILED:
                Snackbar.make(submitButton, getString(R.string.feedback_error), Snackbar.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu hides any items the activity added while this screen is shown; the
        // callback only runs because onCreateView calls setHasOptionsMenu(true).
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.feedback, container, false);
        setHasOptionsMenu(true);

        emailField = v.findViewById(R.id.email_edit);
        filePathView = v.findViewById(R.id.file_path);

        reasonField = v.findViewById(R.id.other_edit);
        logCheckBox = v.findViewById(R.id.log_chk);
        recyclerView = v.findViewById(R.id.recyclerview);
        submitButton = v.findViewById(R.id.submit);

        // Only the first option starts enabled. The same list object goes to the adapter, and
        // submit reads isEnabled from it, so its state at click time decides the reason.
        feedbackOptions = new ArrayList<>();
        feedbackOptions.add(new Setting(true, getString(R.string.first), null));
        feedbackOptions.add(new Setting(false, getString(R.string.second), null));
        feedbackOptions.add(new Setting(false, getString(R.string.third), null));
        feedbackOptions.add(new Setting(false, getString(R.string.fourth), null));
        feedbackOptions.add(new Setting(false, getString(R.string.fifth), null));

        AppCardAdapter adapter = new AppCardAdapter(feedbackOptions);
        recyclerView = v.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is checked twice in order: an empty or whitespace-only value is
                // reported first, then a value that fails AppUtils.isValidEmail; either one moves
                // focus to the field and stops the submit.
                if (TextUtils.isEmpty(emailField.getText().toString().trim())) {
                    emailField.requestFocus();
                    Snackbar.make(submitButton, getString(R.string.error_empty_email), Snackbar.LENGTH_SHORT).show();
                    return;
                } else if (!AppUtils.isValidEmail(emailField.getText().toString().trim())) {
                    emailField.requestFocus();
                    Snackbar.make(submitButton, getString(R.string.error_invalid_email), Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // The last checked option becomes the reason prefix
                String reason = "";
                // The loop overwrites reason each time, so the label of the highest-indexed
                // enabled option is used. For example, with options 0 and 2 enabled, reason
                // becomes the third label followed by " \n ".
                for (int i = 0; i < feedbackOptions.size(); i++) {
                    if (feedbackOptions.get(i).isEnabled()) {
                        reason = feedbackOptions.get(i).getLabel() + " \n ";
                    }
                }
                reason += reasonField.getText().toString();
                // This can only be empty when no option is enabled and the text field is empty,
                // because any chosen label adds at least " \n ".
                if (TextUtils.isEmpty(reason)) {
                    Snackbar.make(submitButton, getString(R.string.empty_reason), Snackbar.LENGTH_SHORT).show();
                    return;
                }
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    Snackbar.make(submitButton, getString(R.string.no_network_available), Snackbar.LENGTH_SHORT).show();
                } else
                    new SendFeedbackTask(getActivity(), logCheckBox.isChecked(), FeedbackFragment.this).execute(reason, filePathView.getText().toString(), emailField.getText().toString().trim());

            }
        });
        return v;
    }
}
