package app.dialog;

import androidx.fragment.app.Fragment;

/**
 * Subclasses must implement onSearchQueryChanged; title stays null when built with the no-arg
 * constructor.
 */
public abstract class TitledFragment extends Fragment {
    public String title;

    public TitledFragment() {
    }

    public TitledFragment(String title) {
        this.title = title;
    }

    public abstract void onSearchQueryChanged(String query);

    public String getTitle() {
        return this.title;
    }
}
